package app.io.output;

import java.io.Writer;

/**
 * A Writer that collects what is written in a StringBuilder; toString gives the text so far.
 */
public class TextBufferWriter extends Writer {

    private final StringBuilder builder;

    public TextBufferWriter(int initialSize) {
        this.builder = new StringBuilder(initialSize);
    }

    @Override
    public void write(char[] buffer, int offset, int length) {
        builder.append(buffer, offset, length);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
