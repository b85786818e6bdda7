// Stand-in for Gluon Connect's InputStreamInputConverter (not served by any registry): only what this program calls.
package com.gluonhq.connect.converter;

import java.io.InputStream;

/** Turns the input stream it is given into one object. */
public abstract class InputStreamInputConverter<T> {

    private InputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public abstract T read();
}
