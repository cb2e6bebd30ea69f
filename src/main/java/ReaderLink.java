/*
 * Keeps one connection to a reader, over a length-prefixed stream when a URL is given or over
 * datagrams on the default URL. A background thread alternates between connecting and receiving.
 * Connecting opens the link, reads a handshake frame and probes the reader status through the
 * SendQueue, and only then marks the link connected. Received frames go to the registered
 * ResponseListeners, and each receive also acknowledges the SendQueue so it can release its next
 * command. The state field, the held-frame list and the listener list are shared by the receive
 * thread, the send thread and callers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.StreamConnection;

/**
 * Connection to the RFID reader. It opens a stream or datagram connection,
 * implements Runnable to receive in a separate thread, dispatches received
 * frames to the listeners and keeps track of the connection state.
 */
public final class ReaderLink implements Runnable {

    // Singleton instance
    private static ReaderLink instance;
    /**
     * Guarded by listenersLock; removing the last listener shuts the whole link down.
     */
    private Vector listeners;
    private Object listenersLock = new Object();
    /**
     * True only when a URL was supplied; it selects the stream path in open, send, receive and
     * close.
     */
    private boolean streamMode = false;
    private DataOutputStream output;
    private DataInputStream input;
    private StreamConnection streamConnection;
    private SendQueue sendQueue;
    private Datagram sendDatagram;
    private Datagram receiveDatagram;
    private DatagramConnection datagramConnection;
    private String url;
    /**
     * 0 before any attempt, 2 while disconnected or reconnecting, 3 once the link is open but the
     * handshake is not yet read, and 1 when connected; only 1 counts as connected.
     */
    private int state = 0;
    /**
     * Size of both datagram buffers; the receive buffer is reset to this length after every
     * packet.
     */
    private int maxPacket;
    /**
     * connect's delays wait on this object, so the notifyAll in shutdown cuts a pending delay
     * short.
     */
    private Object monitor = new Object();
    private Thread thread;
    public int mode;
    /**
     * Probe result: 1, 2 or 3 from the reply code, or 0 when disconnected or when no reply was
     * recognised.
     */
    public int readerStatus = 0;
    /**
     * Frames read during the probe that were not status replies; receiveLoop delivers them first,
     * oldest first.
     */
    private Vector pendingResponses;
    /**
     * Makes listeners hear a disconnect once per connection; it is reset after each successful
     * connect.
     */
    private boolean disconnectNotified = false;

    private ReaderLink(String url, int mode) {
        this.streamMode = (url != null);
        if (url == null) {
            this.url = "lcif://RFID/reader/5.0";
        } else {
            this.url = url;
        }
        this.mode = mode;
        maxPacket = 1024;
        sendQueue = new SendQueue(this);
        listeners = new Vector();

    }

    /**
     * Later calls return the existing link and ignore their arguments; a new instance is built
     * only after shutdown clears the old one.
     */
    public static ReaderLink getInstance(int mode, String url) {
        if (instance == null) {
            instance = new ReaderLink(url, mode);
        }
        return instance;
    }

    public final void addListener(ResponseListener listener) {
        synchronized (listenersLock) {
            listeners.addElement(listener);
            // A listener that joins after the first connection attempt is told the current state
            // at once, and only that listener is told.
            if (state != 0) {
                notifyListeners(2, null, isConnected(), listener);
            }
            // The receive thread starts with the first listener, not in the constructor.
            if (thread == null) {
                instance.startThread();
            }
        }
    }

    public final void removeListener(ResponseListener listener) {
        // Removal runs inside notifyListeners so it happens under listenersLock; the removed
        // listener gets a final disconnected callback.
        notifyListeners(3, null, false, listener);
    }

    private void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    private void shutdown() {
        synchronized (monitor) {
            // Clearing thread makes run exit after its current pass, and notifyAll wakes any
            // waitMillis so that pass ends quickly.
            instance = null;
            thread = null;
            disconnect();
            monitor.notifyAll();
            sendQueue.stop();
        }
    }

    private void connect() {
        try {
            // isConnected stays false during the attempt, so sendWithListener refuses commands
            // until it finishes.
            state = 2;
            openConnection();

            // Wait before the handshake, longer in mode 1
            int sleepMs = (mode == 1 ? 1000 : 200);
            // Gives the reader time after opening: 1000 ms in mode 1, otherwise 200 ms.
            waitMillis(sleepMs);

            // Handshake
            new TicketDecoder(receive(true, true));

            // The handshake read and this probe both run in state 3, which receive allows only on
            // its handshake path; the handshake read takes held frames first if an earlier probe
            // left any.
            readerStatus = probe();
            state = 1;
            disconnectNotified = false;
            // With a null target, every listener hears connected = true.
            notifyListeners(2, null, true, null);
        } catch (SecurityException sec) {
            disconnect();
        } catch (IOException ex) {
            disconnect();
        }
        // A failed attempt pauses one second before run tries again, unless shutdown has already
        // cleared the thread.
        if (thread != null && state != 1) {
            waitMillis(1000);
        }

    }

    // Sends a status request and maps the reply; other frames are kept for later
    private int probe() {
        // Queued rather than written here, so the SendQueue thread sends it while this thread
        // reads the replies.
        TransmitBuffer buf = new TransmitBuffer(97, 1, null);
        sendQueue.enqueue(buf);
        try {
            // Reads at most ten frames: count is tested before it is incremented, so the values 0
            // through 9 pass.
            for (int count = 0; count++ < 10;) {
                byte[] frame = receive(true, false);
                // Mapping: first byte 16 gives 1, 219 gives 2 and 98 gives 3; any other frame is
                // kept for receiveLoop.
                switch (frame[0] & 0xff) {
                    case 16:
                        return 1;

                    case 98:
                        return 3;

                    case 219:
                        return 2;
                }

                if (pendingResponses == null) {
                    pendingResponses = new Vector();
                }
                pendingResponses.addElement(frame);
            }
            // Ten unrecognised frames or a read error leave the status at 0, but connect still
            // marks the link connected.
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Waits up to delay ms on monitor; an interrupt just ends the wait early.
     */
    private void waitMillis(long delay) {


        synchronized (monitor) {
            try {
                monitor.wait(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    private void disconnect() {
        // Marks the link down before closing, so the next pass of run goes to connect.
        state = 2;
        readerStatus = 0;
        try {
            if (!disconnectNotified) {
                disconnectNotified = true;
                notifyListeners(2, null, false, null);
            }
            // Close errors are swallowed, including those from streams that were never opened.
            if (streamMode) {
                output.close();
                input.close();
                streamConnection.close();
            } else {
                datagramConnection.close();
            }

        } catch (Exception e) {
            // ignored
        }
    }

    public final boolean isConnected() {
        return (state == 1);
    }

    private byte[] receive(boolean handshake, boolean usePending)
            throws IOException, InterruptedIOException {
        // Only a connected link may read, except on the handshake path while the state is 3.
        if (!isConnected() && !(handshake && state == 3)) {
            throw new IOException("not connected");
        }

        byte[] data = null;

        // Held frames are used only when usePending is set and the list is non-empty; the probe
        // passes false, so it always reads fresh frames.
        if (!usePending || pendingResponses == null
                || pendingResponses.size() <= 0) {
            // Receive data from the datagram (read the incoming data from the clic card)
            if (streamMode) {
                try {
                    data = readFrame(input);
                } catch (Exception ex) {
                    // Any failure, including end of stream or a negative length prefix, is
                    // reported as "not connected".
                    throw new IOException("not connected");
                }
            } else {
                try {
                    datagramConnection.receive(receiveDatagram);
                    // Copies only the received length, since the datagram buffer holds maxPacket
                    // bytes.
                    data = new byte[receiveDatagram.getLength()];
                    System.arraycopy(receiveDatagram.getData(), 0, data, 0, data.length);
                } finally {
                    // Runs even when receive throws, so the next receive starts with a full-size
                    // buffer.
                    receiveDatagram.reset();
                    receiveDatagram.setLength(maxPacket);
                }
            }
        } else {
            // Frames held back during the probe
            data = (byte[]) pendingResponses.elementAt(0);
            pendingResponses.removeElementAt(0);
            // The list is dropped once it is empty, so a later probe starts a fresh one.
            if (pendingResponses.size() == 0) {
                pendingResponses = null;
            }
        }
        // Every frame, whether read from the wire or from the held list, releases the SendQueue's
        // wait for a reply.
        sendQueue.acknowledge();
        return data;
    }

    private void openConnection() throws IOException, SecurityException {
        // Opens only when not already connected; either way the state ends as 3.
        if (state != 1) {
            if (streamMode) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // ignore
                }
                try {
                    streamConnection = (StreamConnection) Connector.open(this.url);
                } catch (Exception e) {
                    // Any open failure, including a connection of the wrong type, becomes an
                    // IOException so connect falls back to disconnect.
                    throw new IOException();
                }
                input = new DataInputStream(streamConnection.openInputStream());
                // After both streams exist, the handshake is written directly rather than through
                // the SendQueue.
                output = new DataOutputStream(streamConnection.openOutputStream());

                // Send the handshake to the reader
                send(buildHandshake());
            } else {
                // Opened with timeouts enabled, so a blocked receive can fail with an
                // InterruptedIOException, which leads to a disconnect.
                datagramConnection = (DatagramConnection) Connector.open(url, Connector.READ_WRITE, true);
                receiveDatagram = datagramConnection.newDatagram(maxPacket);
                sendDatagram = datagramConnection.newDatagram(maxPacket);
                // Replies are addressed to the address held in the receive datagram.
                sendDatagram.setAddress(receiveDatagram);
            }
        }
        state = 3;
    }

    public final void sendWithListener(TransmitBuffer buf, ResponseListener listener) {
        // Does nothing while not connected or for a null buffer; other listeners hear the command
        // byte before the command is queued.
        if (isConnected() && buf != null) {
            notifyListeners(4, buf.payload, true, listener);
            sendQueue.enqueue(buf);
        }
    }

    public final void send(TransmitBuffer buf) {
        try {
            if (streamMode) {
                // Writes only the first length bytes of payload; a write error drops the link, and
                // run then reconnects.
                output.write(buf.payload, 0, buf.length);
                output.flush();
            } else {
                sendDatagram.setData(buf.payload, 0, buf.length);
                datagramConnection.send(sendDatagram);
            }
        } catch (IOException e) {
            disconnect();
        }
    }

    public final void run() {
        // Each pass does one receive or one connect attempt, then checks thread again.
        while (thread != null) {
            if (state == 1) {
                receiveLoop();
            } else {
                connect();
            }
        }
    }

    private void receiveLoop() {
        try {
            // Delivers held probe frames before reading from the wire.
            byte[] received = receive(false, true);
            notifyListeners(1, received, true, null);
        } catch (IOException e) {
            disconnect();
        }
    }

    private final TransmitBuffer buildHandshake() {
        TransmitBuffer buffer = new TransmitBuffer(254, 2, null);
        // The second payload byte carries the low 8 bits of mode.
        buffer.payload[1] = (byte) (mode & 0xff);
        return buffer;
    }

    private static byte[] readFrame(DataInputStream in) throws Exception {
        // A frame is a 4-byte big-endian length followed by that many bytes; 00 00 00 03 followed
        // by three bytes gives a 3-byte array.
        int length = in.readInt();
        byte[] data = new byte[length];
        in.readFully(data, 0, length);
        return data;
    }

    // Events: 1 frame received, 2 connection state, 3 remove listener, 4 command sent
    private void notifyListeners(int event,
            byte[] data,
            boolean connected,
            ResponseListener target) {
        synchronized (listenersLock) {
            for (int count = 0; count < listeners.size(); count++) {
                ResponseListener listener = (ResponseListener) listeners.elementAt(count);

                switch (event) {
                    case 1:
                        // Frame events skip target, so with a null target every listener receives
                        // the frame.
                        if (target != null && listener == target) {
                            continue;
                        }
                        listener.onFrame(data);
                        continue;
                    case 2:
                        // Connection events go only to target when one is given, otherwise to all
                        // listeners.
                        if (target != null && listener != target) {
                            continue;
                        }
                        listener.onConnectionChanged(connected);
                        continue;
                    case 3:
                        if (target == listener) {
                            listeners.removeElementAt(count);
                            target.onConnectionChanged(false);
                            if (listeners.size() == 0) {
                                // Removing the last listener stops the receive thread, closes the
                                // link and stops the SendQueue.
                                shutdown();
                            }
                            // Returns straight after the removal, so the loop never walks the
                            // shortened list.
                            return;
                        }
                        continue;
                    case 4:
                        if (target != listener) {
                            // Every listener except target gets the command's first byte as a
                            // value from 0 to 255.
                            listener.onByte(data[0] & 0xff);
                        }
                        continue;
                }
            }
        }
    }
}
