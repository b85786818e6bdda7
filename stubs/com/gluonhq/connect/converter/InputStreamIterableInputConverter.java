// Stand-in for Gluon Connect's InputStreamIterableInputConverter (not served by any registry): only what this program calls.
package com.gluonhq.connect.converter;

import java.io.InputStream;
import java.util.List;

/** Turns the input stream it is given into a list of elements. */
public abstract class InputStreamIterableInputConverter<E> {

    private InputStream inputStream;

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /** Reads all elements of the stream. */
    public abstract List<E> read();
}
