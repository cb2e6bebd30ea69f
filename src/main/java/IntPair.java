/**
 * A pair of integers, such as an event and its value.
 */
public final class IntPair {

    /**
     * Both fields are public and can be changed; the constructor stores them without any check.
     */
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
