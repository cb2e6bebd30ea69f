/*
 * Orders a ticket in a background thread and shows the server's reply. The constructor starts the
 * thread; run sends a GET to the URL from the order-url application property with the option
 * appended, reads the whole body and hands it to the midlet's alert. Any failure, including a
 * status other than 200, is logged and ends in the midlet's error screen.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Orders a ticket from the ticket server over HTTP in its own thread and
 * shows the server's answer.
 */
public final class HttpSender implements Runnable {

    private static String orderUrlKey = "order-url";
    private TicketingSystemMIDlet midlet;
    private String option;

    public HttpSender(TicketingSystemMIDlet midlet, String option) {
        this.midlet = midlet;
        this.option = option;
        // Starting the thread here means creating the object sends the request, and the network
        // wait stays off the caller's thread.
        new Thread(this).start();
    }

    public void run() {
        midlet.logTrace("HttpSender");
        HttpConnection connection = null;
        InputStream input = null;
        try {
            // The option is appended to the property value as is, with no separator or encoding
            // added.
            connection = (HttpConnection) Connector.open(midlet.getAppProperty(orderUrlKey) + option);
            connection.setRequestMethod(HttpConnection.GET);
            int status = connection.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            input = connection.openInputStream();
            StringBuffer reply = new StringBuffer();
            int c;
            while ((c = input.read()) != -1) {
                // Each byte is cast to one char, so the body is taken as single-byte text.
                reply.append((char) c);
            }
            midlet.showAlert(reply.toString());
        } catch (Exception ex) {
            midlet.logTrace("Exception HS: " + ex.toString());
            midlet.showError();
        } finally {
            // Closing in finally releases the stream and connection after both success and
            // failure; errors while closing are dropped.
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
