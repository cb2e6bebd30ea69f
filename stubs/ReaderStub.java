import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the NFC cover's RFID reader and the secure chip (the Mifare
 * card) behind it: a TCP server on localhost speaking ReaderLink's stream mode
 * and the chip's APDUs (see ../shared/DESIGN.md). The chip holds 256 bytes,
 * zero at start, in mode 0; a PIN given at start turns the chip's PIN on.
 *
 * Usage: java ReaderStub <port> [PIN]
 */
public class ReaderStub implements Runnable {

    public byte[] memory = new byte[256];
    public int mode = 0;
    private String pin;
    private int mismatches = 0;
    private ServerSocket server;

    public ReaderStub(int port, String pin) throws IOException {
        this.pin = pin;
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(this).start();
    }

    public static void main(String[] args) throws IOException {
        new ReaderStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Reader stand-in on port " + args[0] + (args.length > 1 ? ", PIN on" : ", PIN off"));
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    // Answers each message of the phone with one frame: length, then the bytes
    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int tag;
            while ((tag = in.read()) >= 0) {
                byte[] reply;
                if (tag == 0xfe) {
                    reply = new byte[] {(byte) 0xfe, in.readByte()};
                } else if (tag == 0x61) {
                    reply = new byte[] {(byte) status()};
                } else if (tag == 0x41) {
                    byte[] apdu = new byte[in.readUnsignedByte()];
                    in.readFully(apdu);
                    reply = command(apdu);
                } else {
                    continue;
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(frame);
                data.writeInt(reply.length);
                data.write(reply);
                out.write(frame.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the phone went away
        }
        try {
            socket.close();
        } catch (IOException e) {
            // ignored
        }
    }

    private synchronized int status() {
        if (pin == null) {
            return 0x10;
        }
        return (mismatches >= 3 ? 0x62 : 0xdb);
    }

    // Runs one APDU on the chip: the answer is its data, then SW1 SW2
    synchronized byte[] command(byte[] apdu) {
        byte[] data = new byte[0];
        if (apdu.length > 5) {
            data = new byte[apdu[4] & 0xff];
            System.arraycopy(apdu, 5, data, 0, data.length);
        }
        switch (apdu[1] & 0xff) {
            case 0xa4:
                // SELECT
                return "TICKETING".equals(new String(data)) ? answer(null, 0x90, 0) : answer(null, 0x6a, 0x82);
            case 0x20:
                // VERIFY PIN
                return answer(new byte[] {(byte) checkPin(data)}, 0x90, 0);
            case 0x10:
                // SET MODE
                int result = checkPin(data);
                if (result == 0) {
                    mode = apdu[2];
                }
                return answer(new byte[] {(byte) result}, 0x90, 0);
            case 0xb0:
                // READ BINARY
                return mode == 1 ? answer(memory, 0x90, 0) : answer(null, 0x69, 0x85);
            case 0xd6:
                // UPDATE BINARY
                if (mode != 1) {
                    return answer(null, 0x69, 0x85);
                }
                System.arraycopy(data, 0, memory, 0, data.length);
                return answer(null, 0x90, 0);
        }
        return answer(null, 0x6d, 0);
    }

    // 0 successful, 1 PIN mismatch, 3 PIN reset (blocked after 3 mismatches in a row)
    private int checkPin(byte[] data) {
        if (pin == null) {
            return 0;
        }
        if (mismatches >= 3) {
            return 3;
        }
        if (pin.equals(new String(data))) {
            mismatches = 0;
            return 0;
        }
        mismatches++;
        return (mismatches >= 3 ? 3 : 1);
    }

    private static byte[] answer(byte[] data, int sw1, int sw2) {
        int length = (data == null ? 0 : data.length);
        byte[] reply = new byte[length + 2];
        if (data != null) {
            System.arraycopy(data, 0, reply, 0, length);
        }
        reply[length] = (byte) sw1;
        reply[length + 1] = (byte) sw2;
        return reply;
    }
}
