package com.renlenex.animator.project;

import android.os.AsyncTask;

import com.renlenex.animator.activities.EditorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a remote draft (a zip of its project folder, from remotePath) into the projects folder,
 * then gives the draft that local path. The listener is told either way. A relative remotePath is
 * resolved against the system property "animator.drafts.url".
 */
public final class DraftProvider$5 extends AsyncTask<Void, Void, Boolean> {
    private static final int TIMEOUT_MS = 15000;

    final DraftProvider provider;
    final DraftMeta draftMeta;
    final DraftProvider.DraftListener listener;

    public DraftProvider$5(DraftProvider provider, DraftMeta draftMeta, DraftProvider.DraftListener listener) {
        this.provider = provider;
        this.draftMeta = draftMeta;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String base = System.getProperty("animator.drafts.url");
            URL url = base != null ? new URL(new URL(base), this.draftMeta.getRemotePath()) : new URL(this.draftMeta.getRemotePath());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                unzip(connection.getInputStream(), new File(EditorActivity.projectsDirPath, this.draftMeta.getName()));
            } finally {
                connection.disconnect();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (downloaded) {
            this.draftMeta.setLocalPath(this.draftMeta.getName());
        }
        this.listener.onDraftUpdated(this.draftMeta);
    }

    private static void unzip(InputStream stream, File dest) throws IOException {
        String root = dest.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(stream);
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the draft: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
