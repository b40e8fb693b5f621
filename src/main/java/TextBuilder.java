/**
 * One reusable buffer for the texts built each frame.
 */
public final class TextBuilder {

    private final StringBuffer buffer = new StringBuffer();

    public StringBuffer reset() {
        // Each call returns the same buffer, valid only until the next reset.
        buffer.setLength(0);
        return buffer;
    }
}
