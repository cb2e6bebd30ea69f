/*
 * Builds the menu and purchase screens, listens for binary SMS messages carrying tickets, hands
 * them to the ticket client and sends purchase requests through HttpSender. startApp starts the
 * SMS thread first, then builds the forms, BusyAlert and ticket client, and finally shows the main
 * menu. Incoming payloads are gathered in pendingData and shown in hex on the error form, and they
 * are passed on for writing only when the latest message starts with 0xFF. Errors are logged into
 * traceItem and shown through a ConfirmationAlert.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * MIDlet that reads tickets from the chip, receives new tickets by SMS and
 * orders tickets.
 */
public class TicketingSystemMIDlet extends MIDlet implements MessageListener, ItemCommandListener, Runnable {

    public FeedbackPlayer feedback;
    /**
     * Played on each received SMS and each purchase alert.
     */
    public static int[][] vibrationPattern = new int[][]{
        new int[]{-1, 100}, new int[]{0, 100}, new int[]{-1, 100}
    };
    public Form mainForm;
    private ImageItem nfcImage;
    private Command selectCommand;
    private Command exitCommand;
    private StringItem[] menuItems;
    public Form purchaseForm;
    private Command purchaseSelectCommand;
    private Command backCommand;
    private StringItem[] amountItems;
    public Form errorForm;
    public int selectedIndex;
    public BusyAlert busyNotifier;
    // SMS
    private static String smsPortKey = "sms-port";
    private static String defaultPort = "7552";
    /**
     * Read from the "sms-port" application property, falling back to defaultPort.
     */
    public String smsPort = null;
    private MessageConnection messageConnection = null;
    /**
     * Bytes gathered from every binary SMS so far, with the newest message first.
     */
    private byte[] pendingData = null;
    // Internal
    public Display display;
    public StringItem traceItem;
    public boolean errorShown = false;
    private MifareController ticketClient;

    public void startApp() throws MIDletStateChangeException {
        // The SMS thread started next can run before traceItem exists, and logTrace then prints to
        // the console instead.
        display = Display.getDisplay(this);
        // Start a background thread for SMS
        new Thread(this).start();
        // Vibration player
        feedback = FeedbackPlayer.create(display);

        // Build the main form
        mainForm = new Form("Main Menu");

        // Image
        Image nfc = loadImage("/res/NFC.PNG");
        // loadImage returns null when the resource can't be read; the item is added either way.
        nfcImage = new ImageItem(null, nfc, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "Near Field Communication");
        mainForm.append(nfcImage);

        // Menu
        selectCommand = new Command("Select", Command.ITEM, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);

        menuItems = new StringItem[3];
        menuItems[0] = new StringItem(null, "Current ticket\n", StringItem.BUTTON);
        menuItems[1] = new StringItem(null, "Last purchase\n", StringItem.BUTTON);
        menuItems[2] = new StringItem(null, "Order ticket\n", StringItem.BUTTON);

        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            menuItems[i].setLayout(Item.LAYOUT_EXPAND);
            // Select is the default command, so activating a button calls commandAction with
            // selectCommand.
            menuItems[i].setDefaultCommand(selectCommand);
            menuItems[i].addCommand(exitCommand);
            menuItems[i].setItemCommandListener(this);
            mainForm.append(menuItems[i]);
        }

        // Errorform
        errorForm = new Form("Error");
        // Collects the log; showError puts it alone on the error form.
        traceItem = new StringItem(null, "Trace:\n");

        busyNotifier = new BusyAlert("Busy", this);

        ticketClient = new MifareController(this);

        //Set the main form to display
        display.setCurrent(mainForm);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Any exception during cleanup is logged and shown, and notifyDestroyed still runs.
        try {
            if (messageConnection != null) {
                messageConnection.close();
            }
            if (ticketClient.cover != null) {
                ticketClient.cover.isConnected();

            }

        } catch (Exception ex) {
            logTrace("Exception DA: " + ex.toString());
            showError();
        }

        notifyDestroyed();
    }

    public void run() {
        connectSms();
    }

    private void connectSms() {
        logTrace("receiveSms");

        smsPort = this.getAppProperty(smsPortKey);
        if (smsPort == null) {
            smsPort = defaultPort;

        }

        // Open a connection to the SMS port
        try {
            // A server connection on the port; incoming messages are reported through
            // notifyIncomingMessage.
            messageConnection = (MessageConnection) Connector.open("sms://:" + smsPort);
            messageConnection.setMessageListener(this);
        } catch (Exception ex) {
            logTrace("Exception LI: " + ex.toString());
            showError();
        }
    }

    public void notifyIncomingMessage(MessageConnection mc) {
        logTrace("notifyIncomingMessage");
        byte[] data = null;
        Message msg = null;

        // Only messages on this MIDlet's own connection are handled.
        if (mc != messageConnection) {
            return;
        }
        try {
            // Read the incoming binary message
            msg = messageConnection.receive();
            busyNotifier.showBusyAlert("Receiving data...");
            feedback.play(vibrationPattern);
            busyNotifier.setText("receiving ticket");


            // Only binary messages are accepted; a text message shows the error alert and stops
            // processing.
            if (msg instanceof TextMessage) {
                logTrace("Error SMS coded as text");
                showError();
                return;
            }

            byte[] tempData = (((BinaryMessage) msg).getPayloadData());
            // The new payload goes first and the older bytes after it: pending {1,2,3} plus new
            // {9,8} gives {9,8,1,2,3}.
            if (pendingData == null || pendingData.length <= 0) {
                data = tempData;
            } else {
                data = new byte[pendingData.length + tempData.length];
                System.arraycopy(tempData, 0, data, 0, tempData.length);
                System.arraycopy(pendingData, 0, data, tempData.length, pendingData.length);
            }
            pendingData = data;

            // Convert byte array to String:
            String s = toHex(tempData);
            StringItem stringItem = new StringItem("Data", s);
            this.errorForm.append(stringItem);

            // The ticket check uses the new message's first byte, not the combined data; an empty
            // payload throws and ends in showError.
            int operation = tempData[0] & 0xFF;

            // Check if it the data is a ticket
            if (!(operation == 0xFF)) {
                stringItem = new StringItem("SMS :", "Not a ticket");
                this.errorForm.append(stringItem);
                // A non-ticket still leaves the combined bytes in pendingData.
                showErrorForm();
                return;
            }

            stringItem = new StringItem("SMS :", "ticket");
            this.errorForm.append(stringItem);

            // Save data to the clic card
            busyNotifier.setText("Ticket received.");
            // The whole accumulated buffer is written, not just this message.
            ticketClient.writeMifare(pendingData);

        } catch (Exception ex) {
            logTrace("Exception NO: " + ex.toString());
            showError();
        }

    }

    // Formats the bytes as hex, four per row
    private static String toHex(byte[] data) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < data.length; i++) {
            // Masking gives the unsigned value, so (byte)0xFF becomes "ff" rather than "ffffffff".
            String s = Integer.toHexString(data[i] & 0xFF);
            // Pads single digits, so 10 becomes "0a".
            if (s.length() == 1) {
                buffer.append(0);
            }
            // After every fourth byte comes a newline, otherwise a space: bytes 0a ff 01 02 03
            // give "0a ff 01 02\n03 ".
            buffer.append(s);

            // Row divider
            if ((i + 1) % 4 == 0) {
                buffer.append('\n');
            } else {
                buffer.append(' ');
            }
        }
        return buffer.toString();
    }

    public final void showErrorForm() {
        display.setCurrent(errorForm);
    }

    public final void logTrace(String s) {
        if (traceItem != null) {
            // Appends, so the trace keeps every line logged since startup.
            traceItem.setText(traceItem.getText() + s + "\n");
        } else {
            System.out.println(s);
        }
    }

    public final void showError() {
        errorShown = true;
        // Clears the data items appended by notifyIncomingMessage, leaving only the trace.
        errorForm.deleteAll();
        errorForm.append(traceItem);
        ConfirmationAlert alert = new ConfirmationAlert("Error", this);
        alert.showError();
    }

    private static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
        return img;
    }

    /**
     * Commands are matched by identity; the purchase commands are null until showPurchaseForm
     * runs, so before that they match nothing.
     */
    public void commandAction(Command c, Item item) {
        if (c == exitCommand) {
            destroyApp(true);
        } else if (c == selectCommand) {
            onMenuSelected(item);
        } else if (c == backCommand) {
            display.setCurrent(mainForm);
        } else if (c == purchaseSelectCommand) {
            onPurchaseSelected(item);
        }
    }

    private void onMenuSelected(Item item) {
        // The first two entries start the same chip read, and only selectedIndex differs.
        if (item == menuItems[0]) {
            // Menu.CurrentTicket
            selectedIndex = 0;
            busyNotifier.showBusyAlert("Connecting to chip...");
            ticketClient.readMifare();
        } else if (item == menuItems[1]) {
            // Menu.LastPurchase
            selectedIndex = 1;
            busyNotifier.showBusyAlert("Connecting to chip...");
            ticketClient.readMifare();
        } else if (item == menuItems[2]) {
            // Menu.Buy
            showPurchaseForm();
        }
    }

    private void onPurchaseSelected(Item item) {
        // Stays empty if the item matches none of the amount buttons, and the request is still
        // sent.
        String menuOption = "";

        if (item == amountItems[0]) {
            // 100 kr.
            menuOption = "%00%64";
        } else if (item == amountItems[1]) {
            // 200 kr.
            menuOption = "%00%C8";
        } else if (item == amountItems[2]) {
            // 500 kr.
            menuOption = "%01%F4";
        }
        busyNotifier.showBusyAlert("Processing purchase...");
        new HttpSender(this, menuOption);
    }

    public final void showAlert(String message) {
        Alert a = new Alert("Purchase");
        a.setString(message);
        // The alert lasts 2000 ms, and then the display returns to mainForm.
        a.setTimeout(2000);
        feedback.vibrateFor(3000);
        feedback.play(vibrationPattern);
        display.setCurrent(a, mainForm);
    }

    public final void showPurchaseForm() {
        // The form and its commands are rebuilt on every call, so commandAction compares against
        // the latest ones.
        purchaseForm = new Form("Purchase");

        purchaseSelectCommand = new Command("Select", Command.ITEM, 1);
        backCommand = new Command("Back", Command.EXIT, 1);

        amountItems = new StringItem[3];
        amountItems[0] = new StringItem(null, "100,- kr.\n", StringItem.BUTTON);
        amountItems[1] = new StringItem(null, "200,- kr.\n", StringItem.BUTTON);
        amountItems[2] = new StringItem(null, "500,- kr.\n", StringItem.BUTTON);

        purchaseForm.append("Please select amount:\n");
        for (int i = 0; i < amountItems.length; i++) {
            amountItems[i].setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            amountItems[i].setLayout(Item.LAYOUT_EXPAND);
            amountItems[i].setDefaultCommand(purchaseSelectCommand);
            amountItems[i].addCommand(backCommand);
            amountItems[i].setItemCommandListener(this);
            purchaseForm.append(amountItems[i]);
        }
        display.setCurrent(purchaseForm);
    }
}
