/*
 * Shows an error alert that stays up until a command is picked, then opens the midlet's error form
 * with the trace.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Error alert; when confirmed it shows the trace on the error form.
 */
public final class ConfirmationAlert extends Alert implements CommandListener {

    private TicketingSystemMIDlet midlet;

    public ConfirmationAlert(String title, TicketingSystemMIDlet midlet) {
        super(title, "An error occurred.", null, AlertType.ERROR);
        this.midlet = midlet;
        setTimeout(Alert.FOREVER);
        addCommand(new Command("Trace", Command.OK, 1));
        setCommandListener(this);
    }

    public final void showError() {
        midlet.display.setCurrent(this);
    }

    /**
     * The command is not checked, so any command on this alert opens the error form.
     */
    public final void commandAction(Command c, Displayable d) {
        midlet.showErrorForm();
    }
}
