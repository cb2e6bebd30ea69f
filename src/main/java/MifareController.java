/*
 * Drives Mifare ticket reads and writes through a cover connection, gating each one on the card
 * PIN. The constructor connects using an application property, and cover events keep
 * coverConnected current. readMifare and writeMifare start a TicketCardSession at once when no PIN
 * is needed or it is already verified; otherwise they show a PIN box. commandAction then verifies
 * the PIN and resumes the deferred operation, using writePending and ticketData to know whether to
 * write the stored bytes or read.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 *  Controller for Mifare card.
 */
public final class MifareController implements CommandListener
{
    /**
     * Set by handleCoverEvent and polled by writeMifare before writing.
     */
    public boolean coverConnected = false;
    /**
     * Set only by commandAction in this class; once true, later reads and writes skip the PIN
     * prompt.
     */
    public boolean pinVerified = false;
    /**
     * Holds the caller's own write array, not a copy, so it can still be written after the PIN
     * prompt.
     */
    private byte[] ticketData = null;
    /**
     * The last PIN typed; changeMode also passes it to setMode, and it is null until a PIN has
     * been entered.
     */
    private String pinEntered = null;
    private TicketingSystemMIDlet midlet;
    public CardUtil cover;
    private Alert pinAlert;
    private TextBox pinBox;
    private Command okCommand;
    /**
     * Tells commandAction whether a verified PIN should resume a write or start a read.
     */
    private boolean writePending = false;
    private Command backCommand;
    private byte[] emptyKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     *  Constructs an instance of this class.
     */
    public MifareController(TicketingSystemMIDlet midlet)
    {
        this.midlet = midlet;
        pinAlert = new Alert("PIN", "PIN received.", null, AlertType.INFO);
        pinAlert.setTimeout(Alert.FOREVER);
        // Called last, after pinAlert exists, so cover is set before any other method uses it.
        connectToCover();
    }

    /**
     * Processes changes to the Java ME cover status.
     *
     */
    public final void handleCoverEvent(IntPair event)
    {
        midlet.logTrace("handleEvent");
        // Only events whose first value is 10 are handled; a second value of 2 marks the cover
        // connected, and any other value marks it disconnected.
        if(event.first == 10)
        {
            if(event.second == 2)
            {
                coverConnected = true;
                midlet.logTrace("cover connected");
            } else
            {
                coverConnected = false;
                midlet.logTrace("cover disconnected");
            }
        }
    }

    /**
     * Changes the card mode of the cover.
     *
     */
    public final void changeMode(CardMode cm)
    {
        int i;
        String s;
        midlet.logTrace("changeMode");
        try
        {
            i = cover.setMode(cm, true, pinEntered, 0);
        }
        catch(Exception e)
        {
            // Any failure is only logged, and no error screen is shown.
            midlet.logTrace(e.toString());
            return;
        }

        // Code 0 maps to "Successful" and is appended to errorForm; any other code is logged and
        // the error screen is shown.
        if((s = resultMessage(i)) == "Successful")
        {
           StringItem label = new StringItem("Mode change :", "Successful");
           midlet.errorForm.append(label);
        }
        else
        {
            midlet.logTrace(s);
            midlet.showError();
        }
    }

    private void askForPin(String s)
    {
        midlet.logTrace("askForPin");
        // Limits input to 4 masked numeric characters.
        pinBox = new TextBox(s, "", 4, TextField.PASSWORD | TextField.NUMERIC);
        okCommand = new Command("Ok", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        pinBox.addCommand(okCommand);
        pinBox.addCommand(backCommand);
        pinBox.setCommandListener(this);
        midlet.display.setCurrent(pinBox);
        midlet.feedback.vibrateFor(5000);
    }

    /**
     * Maps status codes 0 to 4 to text; any other code gives, for example, "Unknown error: 7" for
     * 7.
     */
    private static String resultMessage(int i)
    {
        switch(i)
        {
        case 0:
            return "Successful";

        case 1:
            return "PIN mismatch";

        case 2:
            return "PIN timeout is pending";

        case 3:
            return "PIN is reset, wait 24 hours";

        case 4:
            return "The SC is busy with another session";
        }
        return "Unknown error: " + i;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        int i;
        midlet.logTrace("sc: commandAction");
        if(command == okCommand)
        {
            // The alert shows for 2000 ms while the PIN is checked.
            pinAlert.setTimeout(2000);
            midlet.display.setCurrent(pinAlert);
            pinEntered = pinBox.getString();
            try
            {
                // Code 1 re-prompts with a fresh PIN box. Other nonzero codes and IOExceptions go
                // to the error screen, and pinVerified stays false.
                if((i = cover.verifyPin(pinEntered)) == 1)
                {
                	askForPin("PIN mismatch" + "Please enter PIN.");
                	return;
                }
                if(i != 0)
                {
                    midlet.logTrace(resultMessage(i));
                    midlet.showError();
                    return;
                }
            } catch(IOException e)
            {
                midlet.logTrace("PIN command");
                midlet.showError();
                return;
            }

            pinVerified = true;
            midlet.busyNotifier.setText("Correct PIN.");
            midlet.display.setCurrent(midlet.busyNotifier);

            // Resumes a deferred write with the stored ticketData; otherwise the prompt came from
            // a read.
            if(writePending)
            {
            	writePending = false;
                new TicketCardSession(this, midlet, ticketData, false);
                return;
            } else
            { // read
            	new TicketCardSession(this, midlet, emptyKey, true);
                return;
            }
        }
        if(command == backCommand)
        {
            midlet.display.setCurrent(midlet.mainForm);
        }
    }

    public final void writeMifare(byte[] input)
    {
        midlet.logTrace("writeMifare");
        // Up to five 2-second sleeps while the cover is not connected, at most about 10 s on the
        // calling thread. With i at 5, the loop sleeps for 5, 4, 3, 2 and 1, then breaks at 0, and
        // the write goes ahead even if the cover is still not connected.
        int i = 5;
        while(!coverConnected) 
        {
            if(i-- > 0)
            {
                try
                {
					Thread.sleep(2000L);
                }
                catch(Exception exception)
                {
                }
            } else
            {
            	break;
            }
        }
        // Set before the PIN check so commandAction knows to write, and cleared whenever the write
        // starts directly.
        writePending = true;
        if(ticketData != null)
        {
            // Zeroes the previous caller's array, since ticketData refers to it rather than to a
            // copy.
            resetTicket();
        }
        ticketData = input;
        if(pinEnabled())
        {
            if(pinVerified)
            {
            	writePending = false;
                new TicketCardSession(this, midlet, input, false);
            } else
            {
                askForPin("Please enter PIN.");
            }
        } else
        {
        	writePending = false;
            new TicketCardSession(this, midlet, input, false);
        }
    }

    public final void readMifare()
    {
        midlet.logTrace("readMifare");
        if(pinEnabled())
        {
            if(pinVerified)
            {
                new TicketCardSession(this, midlet, emptyKey, true);
            } else
            {
                askForPin("Please enter PIN.");
            }
        } else
        {
        	new TicketCardSession(this, midlet, emptyKey, true);
        }
    }

    private boolean pinEnabled()
    {
        midlet.logTrace("pinEnabled");
        // Reads the PIN status from the cover and then asks the cover to interpret it.
        return cover.isPinEnabled(cover.getPinStatus());
    }

    private void connectToCover()
    {
        midlet.logTrace("connectToCover");
        // The URL comes from the "nfc-emulator-url" application property.
        String s = midlet.getAppProperty("nfc-emulator-url");
        cover = CardUtil.connect(s, this);
    }

    private void resetTicket()
    {
        midlet.logTrace("resetTicket");
        // Requires ticketData to be non-null, which the only caller checks first.
        for(int i = 0; i < ticketData.length; i++) 
        {
            ticketData[i] = 0;
        }
    }
}
