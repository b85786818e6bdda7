// Stand-in for Gluon Connect's RestListDataReader (not served by any registry): only what this program calls.
package com.gluonhq.impl.connect.provider;

import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.provider.RestDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Sends the request and converts the answer into a list. */
public class RestListDataReader<E> {

    private final RestDataSource dataSource;
    private final InputStreamIterableInputConverter<E> converter;

    public RestListDataReader(RestDataSource dataSource, InputStreamIterableInputConverter<E> converter) {
        this.dataSource = dataSource;
        this.converter = converter;
    }

    public RestDataSource getRestDataSource() {
        return dataSource;
    }

    /** Blocking: does the request and converts the body. */
    public List<E> readList() throws IOException {
        try (InputStream in = dataSource.getInputStream()) {
            converter.setInputStream(in);
            return converter.read();
        }
    }
}
