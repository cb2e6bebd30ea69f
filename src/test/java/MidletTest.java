/*
 * Runs the MIDlet against a reader stub on port 7550 with no PIN and a ticket server stub on 7551,
 * all started once before the class, and waits for the cover before any test. Each test returns to
 * the main menu, runs one job through the MIDlet's commands, a datagram or the cover directly, and
 * checks the screen, error form, trace or chip memory. The chip, server and MIDlet are shared, so
 * a test that relies on or changes them sets or restores them itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the running MIDlet against the stand-ins, the chip's PIN off.
 */
public class MidletTest extends MidletHarness {

    static ReaderStub chip;
    static TicketServerStub server;

    @BeforeClass
    public static void start() throws Exception {
        chip = new ReaderStub(7550, null);
        server = new TicketServerStub(7551);
        startMidlet();
        waitForCover();
    }

    @Before
    public void backToMainMenu() throws Exception {
        showMainMenu();
    }

    @Test
    public void currentTicketOnAnEmptyChip() throws Exception {
        // A zeroed chip has no FF marker at offset 0, so the decoder counts no record.
        chip.memory = new byte[256];
        choose("selectCommand", "menuItems", 0);
        waitFor("Current ticket", "No ticket");
        assertTrue(formHas(midlet.errorForm, "Mode change :", "Successful"));
    }

    @Test
    public void currentTicketAndLastPurchase() throws Exception {
        chip.memory = new byte[256];
        // Records FF 00 C8 and FF 00 64, newest first: last purchase 200 kr., ticket 200 + 100 =
        // 300 kr.
        System.arraycopy(new byte[] {(byte) 0xff, 0, (byte) 0xc8, (byte) 0xff, 0, 0x64}, 0, chip.memory, 0, 6);
        choose("selectCommand", "menuItems", 0);
        waitFor("Current ticket", "300,- kr.");
        showMainMenu();
        choose("selectCommand", "menuItems", 1);
        waitFor("Last purchase", "200,- kr.");
    }

    @Test
    public void chipErrorStatusIsAProtocolException() throws Exception {
        CardUtil cover = ((MifareController) field(midlet, "ticketClient")).cover;
        try {
            // The reader stub does not handle INS CA and answers 6D 00, which the test expects
            // transmit to throw as a ProtocolException.
            cover.transmit(new ApduCommand(0, 0xca, 0, 0, 0, null, 0, 0));
            fail();
        } catch (ProtocolException e) {
            assertEquals("0x6d 0x0", e.getMessage());
        }
    }

    @Test
    public void ticketSmsIsWrittenToTheChip() throws Exception {
        // First byte 0 marks it binary; the ticket FF 00 64 (100 kr.) should appear at the chip's
        // start.
        sendSms(new byte[] {0, (byte) 0xff, 0, 0x64});
        waitForChip(chip, new byte[] {(byte) 0xff, 0, 0x64});
        waitFor("Ticket", "Ticket saved.");
        assertTrue(formHas(midlet.errorForm, "Data", "ff 00 64"));
    }

    @Test
    public void binarySmsThatIsNotATicket() throws Exception {
        // Binary, but its data 01 02 03 lacks the FF record marker.
        sendSms(new byte[] {0, 1, 2, 3});
        waitFor(midlet.errorForm);
        assertTrue(formHas(midlet.errorForm, "SMS :", "Not a ticket"));
    }

    @Test
    public void textSmsIsRefusedAndTheTraceShown() throws Exception {
        sendSms(new byte[] {1, 'h', 'i'});
        Displayable alert = waitFor("Error", "error");
        ((CommandListener) alert).commandAction(null, alert);
        waitFor(midlet.errorForm);
        assertTrue(midlet.traceItem.getText().indexOf("Error SMS coded as text") >= 0);
    }

    @Test
    public void orderTicket() throws Exception {
        choose("selectCommand", "menuItems", 2);
        waitFor("Purchase", null);
        // The test expects 200 here; the server stub sends the ticket FF 00 C8 about 2 s after
        // answering, hence the wait on the chip.
        choose("purchaseSelectCommand", "amountItems", 1);
        waitFor("Purchase", "200");
        waitForChip(chip, new byte[] {(byte) 0xff, 0, (byte) 0xc8});
    }

    @Test
    public void orderWithTheServerDown() throws Exception {
        // Stopping frees port 7551; the finally block starts a new server stub there so later
        // tests still reach one.
        server.stop();
        try {
            choose("selectCommand", "menuItems", 2);
            waitFor("Purchase", null);
            choose("purchaseSelectCommand", "amountItems", 0);
            waitFor("Error", "error");
            assertTrue(midlet.traceItem.getText().indexOf("Exception HS") >= 0);
        } finally {
            server = new TicketServerStub(7551);
        }
    }
}
