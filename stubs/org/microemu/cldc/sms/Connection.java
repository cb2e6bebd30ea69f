/*
 * Reads messages from UDP datagrams on a local port in a background thread, queues them for
 * receive and notifies the listener; close wakes any waiting receive so that it can throw.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS network, replacing MicroEmulator's empty sms connection
 * (it must come before the jsr-120 jar on the classpath). "sms://:<port>"
 * binds UDP 127.0.0.1:<port>; each datagram is one message, its first byte 0
 * for binary or 1 for text (UTF-8), the rest the payload. Sending is not
 * supported.
 */
public class Connection implements MessageConnection, ClosedConnection, Runnable {

    private DatagramSocket socket;
    private String address;
    private MessageListener listener;
    private Vector messages = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        int port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        new Thread(this).start();
        return this;
    }

    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                if (packet.getLength() == 0) {
                    continue;
                }
                byte[] payload = new byte[packet.getLength() - 1];
                System.arraycopy(buffer, 1, payload, 0, payload.length);
                Message message;
                if (buffer[0] == 1) {
                    message = new Text(address, new String(payload, "UTF-8"));
                } else {
                    message = new Binary(address, payload);
                }
                synchronized (messages) {
                    messages.addElement(message);
                    messages.notifyAll();
                }
                if (listener != null) {
                    listener.notifyIncomingMessage(this);
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        synchronized (messages) {
            while (messages.size() == 0) {
                if (socket.isClosed()) {
                    throw new IOException("connection closed");
                }
                try {
                    messages.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message message = (Message) messages.elementAt(0);
            messages.removeElementAt(0);
            return message;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public void close() throws IOException {
        socket.close();
        synchronized (messages) {
            messages.notifyAll();
        }
    }

    /**
     * Always throws here, whereas JSR-120's newMessage returns a new message for the text and
     * binary types.
     */
    public Message newMessage(String type) {
        throw new IllegalArgumentException("the stand-in does not send");
    }

    public Message newMessage(String type, String address) {
        throw new IllegalArgumentException("the stand-in does not send");
    }

    public int numberOfSegments(Message message) {
        return 0;
    }

    /**
     * Always throws here, whereas JSR-120's send transmits the message.
     */
    public void send(Message message) throws IOException, InterruptedIOException {
        throw new IOException("the stand-in does not send");
    }

    // A received message
    static class Received implements Message {

        private String address;
        private Date timestamp = new Date();

        Received(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    static class Binary extends Received implements BinaryMessage {

        private byte[] data;

        Binary(String address, byte[] data) {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }

    static class Text extends Received implements TextMessage {

        private String text;

        Text(String address, String text) {
            super(address);
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
