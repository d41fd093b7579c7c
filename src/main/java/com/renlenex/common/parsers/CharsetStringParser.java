/*
 * Reads an entire input stream into memory and decodes the bytes as UTF-8 text. Callers share one
 * parser, created lazily by getInstance.
 */
package com.renlenex.common.parsers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class CharsetStringParser implements IStreamParser<String>
{
	private static final String defaultCharsetName = Charset.forName("UTF-8").name();
	private static CharsetStringParser instance;

	private final String charset;

	@Override
	public String parse(InputStream inputStream) throws Exception
	{

		ByteArrayOutputStream result = new ByteArrayOutputStream();

		byte[] buf = new byte[8 * 1024];

		// read returns -1 at end of stream; each chunk of up to 8 KB is appended, so a 20 KB
		// stream takes at least three reads.
		for (int length = 0; (length = inputStream.read(buf, 0, buf.length)) != -1;)
		{
			result.write(buf, 0, length);
		}

		byte[] byteData = result.toByteArray();

		// Decoding after collecting every byte keeps multi-byte characters split across chunks
		// intact.
		return new String(byteData, charset);

	}

	private CharsetStringParser(final String charset)
	{
		this.charset = charset;
	}

	/**
	 * Synchronized so concurrent first calls create just one instance.
	 */
	public static synchronized CharsetStringParser getInstance()
	{
		if (instance == null)
		{
			instance = new CharsetStringParser(defaultCharsetName);
		}
		return instance;
	}
}
