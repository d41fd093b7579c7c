/*
 * Stand-in for the file server that remote drafts are downloaded from (DraftMeta.remotePath,
 * fetched by DraftProvider.DownloadDraftTask), which can't be had. A JDK HTTP server on 127.0.0.1 serving the files
 * under a root folder (src/main/assets/drafts by default); GET /<name>.zip of a folder <name>
 * answers that folder zipped, which is the form DraftProvider.DownloadDraftTask unpacks. The app is pointed at it
 * by the system property "animator.drafts.url", against which relative remote paths resolve.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DraftServer extends StandInServer {
    public static final String DEFAULT_ROOT = "src/main/assets/drafts";

    private final File root;

    private DraftServer(int port, File root) throws IOException {
        super(port);
        this.root = root;
        serve("/", this::answer);
        server.start();
    }

    /** Starts the server; port 0 picks a free port. */
    public static DraftServer start(int port, File root) throws IOException {
        return new DraftServer(port, root);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(root, name);
        byte[] body = null;
        if (!"GET".equals(exchange.getRequestMethod()) || name.contains("..")) {
            // not served
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else if (name.endsWith(".zip") && new File(root, name.substring(0, name.length() - 4)).isDirectory()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip(zip, new File(root, name.substring(0, name.length() - 4)), "");
            zip.close();
            body = bytes.toByteArray();
        }
        if (body == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/octet-stream", body);
    }

    private static void zip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                zip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** usage: DraftServer [port [root]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File root = new File(args.length > 1 ? args[1] : DEFAULT_ROOT);
        System.out.println(start(port, root).getUrl());
    }
}
