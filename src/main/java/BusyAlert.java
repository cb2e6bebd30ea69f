import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;

/**
 * Alert with a busy indicator that stays up until another screen is shown.
 */
public final class BusyAlert extends Alert {

    private TicketingSystemMIDlet midlet;

    public BusyAlert(String title, TicketingSystemMIDlet midlet) {
        super(title, null, null, AlertType.INFO);
        this.midlet = midlet;
        setTimeout(Alert.FOREVER);
        try {
            setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        } catch (IllegalArgumentException e) {
            // MicroEmulator 2.0.4 takes no gauge as an indicator: text only
        }
    }

    public final void showBusyAlert(String text) {
        setString(text);
        midlet.display.setCurrent(this);
    }

    public final void setText(String text) {
        setString(text);
    }
}
