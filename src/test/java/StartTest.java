/*
 * Starts the MIDlet with no stubs and checks its first screen and its exit. The menu test reads
 * shownAtStart, the screen captured during startMidlet, rather than whatever is current when it
 * runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet();
    }

    @Test
    public void startsWithTheMainMenu() {
        assertSame(midlet.mainForm, shownAtStart);
        assertEquals("Main Menu", shownAtStart.getTitle());
        assertNotNull(((ImageItem) midlet.mainForm.get(0)).getImage());
        // Items 1 to 3 hold the menu texts, each ending in a newline; item 0 is an image.
        assertEquals("Current ticket\n", ((StringItem) midlet.mainForm.get(1)).getText());
        assertEquals("Last purchase\n", ((StringItem) midlet.mainForm.get(2)).getText());
        assertEquals("Order ticket\n", ((StringItem) midlet.mainForm.get(3)).getText());
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        choose("exitCommand", "menuItems", 0);
        // After exit the bridge no longer returns this MIDlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
