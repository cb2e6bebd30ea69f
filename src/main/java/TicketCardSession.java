/*
 * Runs one exchange with the chip in a background thread that the constructor starts. It switches
 * the chip to internal mode and sends the command built from "TICKETING". It then either reads the
 * ticket records and shows the amount picked by the midlet's selected index, or writes the given
 * data with UPDATE BINARY. An exception at any step skips the remaining steps and shows the
 * midlet's error screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Session with the secure chip in its own thread: sets the card mode, selects
 * the ticketing application, then reads the ticket or writes the new data.
 */
public final class TicketCardSession implements Runnable {

    private MifareController controller;
    private TicketingSystemMIDlet midlet;
    private byte[] data;
    private boolean read;

    public TicketCardSession(MifareController controller, TicketingSystemMIDlet midlet, byte[] data, boolean read) {
        this.controller = controller;
        this.midlet = midlet;
        this.data = data;
        this.read = read;
        new Thread(this).start();
    }

    public void run() {
        midlet.logTrace("TicketCardSession");
        try {
            controller.changeMode(CardMode.INTERNAL);
            // Sent before the read or write; an error status here throws from transmit and stops
            // the run in the catch.
            controller.cover.transmit(ApduCommand.fromString("TICKETING"));

            Alert alert;
            if (read) {
                // READ BINARY
                TicketDecoder ticket = new TicketDecoder(
                        controller.cover.transmit(new ApduCommand(0, 0xb0, 0, 0, 0, null, 0, 0)));
                // Index 0 shows the sum of all records and any other index the newest one; records
                // of 50 and then 30 kr. give 80 for index 0 and 50 otherwise. With count 0 the
                // amount is unused and "No ticket" is shown.
                int amount = (midlet.selectedIndex == 0 ? ticket.total : ticket.lastAmount);
                String text = (ticket.count == 0 ? "No ticket" : amount + ",- kr.");
                String title = (midlet.selectedIndex == 0 ? "Current ticket" : "Last purchase");
                alert = new Alert(title, text, null, AlertType.INFO);
            } else {
                // UPDATE BINARY
                controller.cover.transmit(new ApduCommand(0, 0xd6, 0, 0, -1, data, 0, data.length));
                alert = new Alert("Ticket", "Ticket saved.", null, AlertType.CONFIRMATION);
            }
            alert.setTimeout(Alert.FOREVER);
            // Passing mainForm as the next screen returns the user to it once the alert is
            // dismissed.
            midlet.display.setCurrent(alert, midlet.mainForm);
        } catch (Exception ex) {
            midlet.logTrace("Exception TS: " + ex.toString());
            midlet.showError();
        }
    }
}
