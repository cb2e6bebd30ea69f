/**
 * Card mode of the secure chip.
 */
public final class CardMode {

    /** The chip is accessed by the phone */
    public static final CardMode INTERNAL = new CardMode(1);

    public final int value;

    private CardMode(int value) {
        this.value = value;
    }
}
