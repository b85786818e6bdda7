/*
 * Buffers the whole of a response body in memory as one byte array.
 */
package app.rest;

import com.gluonhq.connect.converter.InputStreamInputConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * [InputStreamInputConverter] to turn an input stream into a byte array.
 */
public class BytesInputConverter extends InputStreamInputConverter<byte[]> {

    private static final Logger LOGGER = Logger.getLogger(BytesInputConverter.class.getName());

    /**
     * Copies in 4096-byte chunks until end of stream; an empty stream yields a zero-length array,
     * while a read error is logged and null is returned.
     */
    @Override
    public byte[] read() {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try (InputStream is = getInputStream()) {
                byte[] b = new byte[4096];
                int l;
                // read returns -1 only at end of stream; the count l may be below 4096, so only
                // that many bytes are written.
                while ((l = is.read(b, 0, 4096)) != -1) {
                    os.write(b, 0, l);
                }
                bytes = os.toByteArray();
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Something went wrong while reading data from InputStream.", ex);
        }
        return bytes;
    }
}
