/*
 * Decodes a whole response body as UTF-8 text, normalising its line breaks.
 */
package app.rest;

import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.StringInputConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * [InputStreamInputConverter] to turn an input stream into an String object.
 */
public final class TextInputConverter extends InputStreamInputConverter<String> {

    private static final Logger LOGGER = Logger.getLogger(StringInputConverter.class.getName());

    /**
     * Joins lines with the platform line separator and adds none after the last, so "a\r\nb\n"
     * becomes a, separator, b; a read error is logged and null is returned.
     */
    @Override
    public String read() {
        String text = null;
        try (StringWriter writer = new StringWriter(); BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(), "UTF-8"))) {
            boolean first = true;
            String line;
            try (BufferedWriter bufWriter = new BufferedWriter(writer)) {
                while ((line = reader.readLine()) != null) {
                    // The first flag keeps a separator from being written before the first line.
                    if (first) {
                        first = false;
                    } else {
                        bufWriter.newLine();
                    }
                    bufWriter.write(line);
                }
            }
            // The buffered writer has been closed by now, flushing its content into writer before
            // toString reads it.
            text = writer.toString();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Something went wrong while reading string from InputStream.", ex);
        }
        return text;
    }
}
