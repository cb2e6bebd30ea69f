/*
 * Checks the encodings and decoding the jobs rely on without starting the MIDlet: APDU layouts,
 * ticket sums, the status-word message, frame reading from a stream that arrives in pieces, and
 * the reader status before and after a blocked PIN. The last test needs port 7550 free, since it
 * starts its own reader stub with PIN 1234.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules the jobs rest on: APDU encodings, ticket records, chip status.
 */
public class RulesTest {

    /**
     * Two hex digits per byte; e.g. "FF0064" gives FF 00 64, and an odd last digit is dropped.
     */
    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    @Test
    public void apduEncodings() {
        // CLA 00, INS A4, P1 04, P2 00, Lc 09, the nine ASCII bytes of TICKETING, then Le 00.
        assertArrayEquals(bytes("00A4040009" + "5449434B4554494E47" + "00"), ApduCommand.fromString("TICKETING").bytes);
        assertArrayEquals(bytes("00B0000000"), new ApduCommand(0, 0xb0, 0, 0, 0, null, 0, 0).bytes);
        // An Le of -1 leaves Le out: header 00 D6 00 00, Lc 03, data FF 00 64; with no data too,
        // only the four header bytes remain.
        assertArrayEquals(bytes("00D6000003FF0064"), new ApduCommand(0, 0xd6, 0, 0, -1, bytes("FF0064"), 0, 3).bytes);
        assertArrayEquals(bytes("80100101"), new ApduCommand(0x80, 0x10, 1, 1, -1, null, 0, 0).bytes);
    }

    @Test
    public void ticketRecords() {
        // FF 01 F4 (500) and FF 00 64 (100) count; the 00 after them ends the loop, giving count
        // 2, last 500, total 600.
        TicketDecoder tickets = new TicketDecoder(bytes("FF01F4FF0064" + "0000FF0064"));
        assertEquals(2, tickets.count);
        assertEquals(500, tickets.lastAmount);
        assertEquals(600, tickets.total);
        assertEquals(0, new TicketDecoder(new byte[256]).count);
        assertEquals(0, new TicketDecoder(bytes("FE00")).count);
        // The second record FF 00 lacks its low byte, so only the first counts.
        assertEquals(1, new TicketDecoder(bytes("FF00C8FF00")).count);
    }

    @Test
    public void statusWordInHex() {
        assertEquals("0x69 0x85", new ProtocolException((byte) 0x69, (byte) 0x85).getMessage());
    }

    // A frame that comes from the reader in pieces is read whole
    @Test
    public void frameInPieces() throws Exception {
        // A 4-byte length of 3, then FF 00 64, handed out at most one byte per read call.
        ByteArrayInputStream pieces = new ByteArrayInputStream(bytes("00000003" + "FF0064")) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // readFrame is private and static, so it is invoked by reflection with a null receiver.
        Method readFrame = ReaderLink.class.getDeclaredMethod("readFrame", DataInputStream.class);
        readFrame.setAccessible(true);
        assertArrayEquals(bytes("FF0064"), (byte[]) readFrame.invoke(null, new DataInputStream(pieces)));
    }

    // After three wrong PINs the reader reports the PIN blocked: readerStatus 3
    @Test
    public void blockedPinStatus() throws Exception {
        ReaderStub chip = new ReaderStub(7550, "1234");
        final Object frames = new Object();
        ResponseListener listener = new ResponseListener() {
            public void onFrame(byte[] data) {
                synchronized (frames) {
                    frames.notifyAll();
                }
            }

            public void onConnectionChanged(boolean connected) {
            }

            public void onByte(int tag) {
            }
        };
        ReaderLink link = connect(listener);
        assertEquals(2, link.readerStatus);
        for (int i = 0; i < 3; i++) {
            synchronized (frames) {
                // Tag 0x41 carrying VERIFY PIN 00 20 00 00 04 with ASCII 0000, which the stub
                // counts as a mismatch.
                link.sendWithListener(new TransmitBuffer(0x41, 11, bytes("41090020000004" + "30303030")), listener);
                // The lock is held from send to wait, so onFrame's notifyAll cannot run before the
                // wait begins; the wait gives up after 5 s.
                frames.wait(5000);
            }
        }
        link.removeListener(listener);
        assertEquals(3, connect(listener).readerStatus);
        chip.close();
    }

    private static ReaderLink connect(ResponseListener listener) throws Exception {
        ReaderLink link = ReaderLink.getInstance(0, "socket://localhost:7550");
        link.addListener(listener);
        for (int i = 0; i < 100 && !link.isConnected(); i++) {
            Thread.sleep(50);
        }
        return link;
    }
}
