import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reading the chip when its PIN is on.
 */
public class PinTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        new ReaderStub(7550, "1234");
        startMidlet();
        waitForCover();
    }

    @Test
    public void wrongPinAsksAgainAndTheRightOneReads() throws Exception {
        MifareController controller = (MifareController) field(midlet, "ticketClient");
        choose("selectCommand", "menuItems", 0);
        enterPin(controller, (TextBox) waitFor("Please enter PIN.", null), "0000");
        enterPin(controller, (TextBox) waitFor("PIN mismatchPlease enter PIN.", null), "1234");
        waitFor("Current ticket", "No ticket");
    }

    private static void enterPin(MifareController controller, TextBox box, String pin) throws Exception {
        box.setString(pin);
        controller.commandAction((Command) field(controller, "okCommand"), box);
    }
}
