/*
 * Contract for turning an InputStream into a value of type T; parse may throw any Exception.
 */
package garteto.parser;

import java.io.InputStream;

public interface StreamParser<T> {
    T parse(InputStream inputStream) throws Exception;
}
