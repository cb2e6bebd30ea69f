import javax.microedition.lcdui.Display;

/**
 * Plays vibration feedback on the display.
 */
public final class FeedbackPlayer {

    private Display display;

    private FeedbackPlayer(Display display) {
        this.display = display;
    }

    public static FeedbackPlayer create(Display display) {
        return new FeedbackPlayer(display);
    }

    public final void vibrateFor(int ms) {
        display.vibrate(ms);
    }

    // Each row is {level, ms}: a non-zero level vibrates for ms, 0 pauses for ms
    public final void play(int[][] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i][0] != 0) {
                display.vibrate(pattern[i][1]);
            }
            try {
                Thread.sleep(pattern[i][1]);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }
}
