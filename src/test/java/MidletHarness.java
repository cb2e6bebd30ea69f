/*
 * Gives the MIDlet tests one running MIDlet and helpers to drive and watch it. startMidlet must
 * run first: it starts MicroEmulator headless with the JAD's properties and stores the MIDlet and
 * its first screen in static fields that every other helper reads. Helpers reach private fields by
 * reflection, run the MIDlet's own commands, and poll every 50 ms, failing through JUnit when a
 * wait runs out.
 */
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless from the JAD, as MicroEmulator does, and drives
 * it through its own command handlers.
 */
public abstract class MidletHarness {

    static TicketingSystemMIDlet midlet;
    static Displayable shownAtStart;

    static void startMidlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                "src/main/jad/TicketingSystemMIDlet.jad", "TicketingSystemMIDlet"});
        midlet = (TicketingSystemMIDlet) MIDletBridge.getCurrentMIDlet();
        // Up to 200 polls of 50 ms, about 10 s, stopping at the first non-null screen.
        for (int i = 0; i < 200 && shownAtStart == null; i++) {
            Thread.sleep(50);
            shownAtStart = midlet.display.getCurrent();
        }
    }

    static void waitForCover() throws Exception {
        // The controller's coverConnected flag is polled for about 10 s; the assert then fails the
        // class setup.
        MifareController controller = (MifareController) field(midlet, "ticketClient");
        for (int i = 0; i < 200 && !controller.coverConnected; i++) {
            Thread.sleep(50);
        }
        Assert.assertTrue("cover connected", controller.coverConnected);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // Runs a command of the MIDlet on one of its items, as the phone's keys do
    static void choose(String command, String items, int index) throws Exception {
        // Both names are private fields of the MIDlet, a Command and an Item array; e.g.
        // choose("selectCommand", "menuItems", 0) passes menuItems[0] as the item.
        midlet.commandAction((Command) field(midlet, command), ((Item[]) field(midlet, items))[index]);
    }

    static void showMainMenu() throws Exception {
        midlet.display.setCurrent(midlet.mainForm);
        waitFor(midlet.mainForm);
    }

    // Waits until the screen with this title (and alert text, when given) is shown
    static Displayable waitFor(String title, String text) throws Exception {
        Displayable current = null;
        for (int i = 0; i < 300; i++) {
            current = midlet.display.getCurrent();
            // With text given, the screen is cast to Alert, so a matching title on a non-Alert
            // screen throws ClassCastException.
            if (current != null && title.equals(current.getTitle())
                    && (text == null || ((Alert) current).getString().indexOf(text) >= 0)) {
                return current;
            }
            Thread.sleep(50);
        }
        Assert.fail("not shown: " + title + " " + text + ", but " + (current == null ? null : current.getTitle()));
        return null;
    }

    static void waitFor(Displayable screen) throws Exception {
        for (int i = 0; i < 300 && midlet.display.getCurrent() != screen; i++) {
            Thread.sleep(50);
        }
        Assert.assertSame(screen, midlet.display.getCurrent());
    }

    static void waitForChip(ReaderStub chip, byte[] prefix) throws Exception {
        for (int i = 0; i < 300; i++) {
            // Polls the reader stub's memory, which its serving thread writes, for about 15 s.
            if (startsWith(chip.memory, prefix)) {
                return;
            }
            Thread.sleep(50);
        }
        Assert.fail("ticket not on the chip");
    }

    static boolean startsWith(byte[] data, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    // A datagram to the SMS stand-in: first byte 0 binary, 1 text
    static void sendSms(byte[] datagram) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        // Port 7552 on loopback is where TicketServerStub also sends its ticket datagrams; e.g.
        // {0, FF, 00, 64} is binary with data FF 00 64.
        socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), 7552));
        socket.close();
    }

    static boolean formHas(Form form, String label, String text) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Only StringItems count; the label must match exactly, the text need only contain
            // text.
            if (item instanceof StringItem && label.equals(item.getLabel())
                    && ((StringItem) item).getText().indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }
}
