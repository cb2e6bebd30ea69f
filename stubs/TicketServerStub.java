import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ticket server: HTTP on localhost. GET /order?amount=%HH%LL
 * answers 200 with a line naming the amount, then sends the ticket FF HH LL as
 * a binary SMS (the SMS stand-in's datagram 00 FF HH LL) to localhost:7552;
 * an amount it cannot read answers 400.
 *
 * Usage: java TicketServerStub <port>
 */
public class TicketServerStub implements HttpHandler {

    private static final int SMS_PORT = 7552;
    private HttpServer server;

    public TicketServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/order", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new TicketServerStub(Integer.parseInt(args[0]));
        System.out.println("Ticket server stand-in on port " + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int amount = -1;
        if (query != null && query.matches("amount=%[0-9A-Fa-f]{2}%[0-9A-Fa-f]{2}")) {
            amount = Integer.parseInt(query.substring(8, 10) + query.substring(11, 13), 16);
        }
        byte[] reply;
        if (amount < 0) {
            reply = "Cannot read the amount\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(400, reply.length);
        } else {
            reply = ("Ticket of " + amount + ",- kr. ordered\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
        }
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
        if (amount >= 0) {
            sendTicket(amount);
        }
    }

    // The ticket goes out by SMS a moment after the answer, as from a gateway
    private static void sendTicket(final int amount) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    byte[] sms = {0, (byte) 0xff, (byte) (amount >> 8), (byte) amount};
                    DatagramSocket socket = new DatagramSocket();
                    socket.send(new DatagramPacket(sms, sms.length, InetAddress.getByName("localhost"), SMS_PORT));
                    socket.close();
                } catch (Exception e) {
                    System.out.println("Ticket SMS not sent: " + e);
                }
            }
        }).start();
    }
}
