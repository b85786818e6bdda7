// Stand-in for Gluon Connect's RestObjectDataReader (not served by any registry): only what this program calls.
package com.gluonhq.impl.connect.provider;

import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.provider.RestDataSource;

import java.io.IOException;
import java.io.InputStream;

/** Sends the request and converts the answer into one object. */
public class RestObjectDataReader<T> {

    private final RestDataSource dataSource;
    private final InputStreamInputConverter<T> converter;

    public RestObjectDataReader(RestDataSource dataSource, InputStreamInputConverter<T> converter) {
        this.dataSource = dataSource;
        this.converter = converter;
    }

    public RestDataSource getRestDataSource() {
        return dataSource;
    }

    /** Blocking: does the request and converts the body. */
    public T readObject() throws IOException {
        try (InputStream in = dataSource.getInputStream()) {
            converter.setInputStream(in);
            return converter.read();
        }
    }
}
