package com.renlenex.privateapi.parsers;

import com.google.gson.Gson;
import com.renlenex.common.parsers.CharsetStringParser;
import com.renlenex.common.parsers.IStreamParser;

import java.io.InputStream;

/**
 * Parsers for API answers.
 */
public final class ResponseParserFactory {

    private ResponseParserFactory() {
    }

    /**
     * Reads the answer as text and maps the JSON onto the given class.
     */
    public static <T> IStreamParser<T> createSimpleResponseParser(final Class<T> type) {
        return new IStreamParser<T>() {
            @Override
            public T parse(InputStream inputStream) throws Exception {
                return new Gson().fromJson(CharsetStringParser.getInstance().parse(inputStream), type);
            }
        };
    }
}
