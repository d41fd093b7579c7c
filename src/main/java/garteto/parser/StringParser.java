/*
 * Lazily creates one shared parser that reads a stream to its end and decodes the bytes as UTF-8,
 * whose canonical name is resolved once in the static initializer. It implements the raw
 * StreamParser, so parse returns Object and callers cast the result to String. The stream is read
 * but not closed, so the caller keeps ownership of it.
 */
package garteto.parser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class StringParser implements StreamParser {
    private static final String defaultCharset;
    private static StringParser instance = null;
    private final String charset;

    static {
        defaultCharset = Charset.forName("UTF-8").name();
    }

    private StringParser(String encoding) {
        this.charset = encoding;
    }

    // Reads the whole stream and decodes it with the configured charset.
    @Override
    public Object parse(InputStream inputStream) throws Exception {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        while (true) {
            // read may return fewer than 8192 bytes, so only count bytes are copied; -1 marks the
            // end of the stream.
            int count = inputStream.read(bytes, 0, 8192);
            if (count == -1) {
                break;
            }
            byteArray.write(bytes, 0, count);
        }
        // Decoding once, after all bytes are gathered, keeps intact a multi-byte character that
        // was split across two reads.
        return new String(byteArray.toByteArray(), this.charset);
    }

    public static synchronized StringParser getInstance() {
        StringParser stringParser;
        synchronized (StringParser.class) {
            if (instance == null) {
                instance = new StringParser(defaultCharset);
            }
            stringParser = instance;
        }
        return stringParser;
    }
}
