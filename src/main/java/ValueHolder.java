/**
 * Mutable holder for an int value and a byte reported field that starts at 0.
 */
public final class ValueHolder {

    public int value = 4;

    public byte reported = 0;

    public ValueHolder(int value) {
        this.value = value;
    }
}
