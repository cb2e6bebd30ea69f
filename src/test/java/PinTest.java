/*
 * Checks PIN entry with a reader stub on port 7550 whose PIN is 1234. Tests run in name order, so
 * the one that reads with the right PIN runs before the one that blocks the PIN; the stub keeps
 * its mismatch count across tests and never resets it once it reaches three. The PIN box is
 * answered through the controller's own okCommand and backCommand.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Reading the chip when its PIN is on. The PIN is blocked last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PinTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        // No reference is kept; the stub keeps serving on its own thread.
        new ReaderStub(7550, "1234");
        startMidlet();
        waitForCover();
    }

    @Test
    public void wrongPinAsksAgainAndTheRightOneReads() throws Exception {
        MifareController controller = (MifareController) field(midlet, "ticketClient");
        choose("selectCommand", "menuItems", 0);
        TextBox box = (TextBox) waitFor("Please enter PIN.", null);
        // Back on the PIN box returns to the main menu without reading.
        controller.commandAction((Command) field(controller, "backCommand"), box);
        waitFor(midlet.mainForm);
        choose("selectCommand", "menuItems", 0);
        enterPin(controller, (TextBox) waitFor("Please enter PIN.", null), "0000");
        // After a mismatch the box comes back with the mismatch text joined to the prompt in its
        // title.
        enterPin(controller, (TextBox) waitFor("PIN mismatchPlease enter PIN.", null), "1234");
        waitFor("Current ticket", "No ticket");
    }

    // The third mismatch blocks the PIN: an error, and the PIN is not taken as verified
    @Test
    public void wrongPinsBlockThePin() throws Exception {
        MifareController controller = (MifareController) field(midlet, "ticketClient");
        // Cleared so the controller asks for the PIN again after the previous test verified it.
        controller.pinVerified = false;
        showMainMenu();
        choose("selectCommand", "menuItems", 1);
        enterPin(controller, (TextBox) waitFor("Please enter PIN.", null), "0000");
        enterPin(controller, (TextBox) waitFor("PIN mismatchPlease enter PIN.", null), "0000");
        // The third mismatch in a row makes the stub answer 3 to every later PIN, the right one
        // included.
        enterPin(controller, (TextBox) waitFor("PIN mismatchPlease enter PIN.", null), "0000");
        waitFor("Error", "An error occurred.");
        assertFalse(controller.pinVerified);
    }

    private static void enterPin(MifareController controller, TextBox box, String pin) throws Exception {
        box.setString(pin);
        controller.commandAction((Command) field(controller, "okCommand"), box);
    }
}
