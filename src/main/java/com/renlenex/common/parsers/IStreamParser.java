/*
 * Turns an input stream's content into a value of type T.
 */
package com.renlenex.common.parsers;

import java.io.InputStream;

public interface IStreamParser<T> {
	T parse(InputStream inputStream) throws Exception;
}
