/*
 * Sends APDU commands to the secure chip over the cover's reader link and waits for each answer.
 * connect registers the instance as the link's listener, so onFrame stores each incoming frame in
 * response under responseLock and wakes transmit, which clears response, sends the wrapped
 * command, then waits up to TIMEOUT for a frame. verifyPin and setMode build their commands on top
 * of transmit and return the first byte of the answer. Link connection changes are passed on to
 * the controller as a cover event.
 */
import java.io.IOException;

/**
 * Commands for the secure chip, sent through the reader link of the cover.
 */
public final class CardUtil implements ResponseListener {

    // How long a command waits for the chip's answer
    private static final long TIMEOUT = 5000;
    private ReaderLink link;
    private MifareController controller;
    /**
     * Guards response, which onFrame writes from the link's thread while transmit waits on this
     * lock.
     */
    private Object responseLock = new Object();
    private byte[] response;

    private CardUtil(ReaderLink link, MifareController controller) {
        this.link = link;
        this.controller = controller;
    }

    public static CardUtil connect(String url, MifareController controller) {
        // connect is the only way to build an instance; adding it as listener is what lets frames
        // and connection changes reach onFrame and onConnectionChanged.
        CardUtil util = new CardUtil(ReaderLink.getInstance(0, url), controller);
        util.link.addListener(util);
        return util;
    }

    public final void onFrame(byte[] data) {
        synchronized (responseLock) {
            response = data;
            responseLock.notifyAll();
        }
    }

    public final void onConnectionChanged(boolean connected) {
        // Reports the change as IntPair(10, 2) on connect and IntPair(10, 0) on disconnect.
        controller.handleCoverEvent(new IntPair(10, connected ? 2 : 0));
    }

    public final void onByte(int tag) {
    }

    public final boolean isConnected() {
        return link.isConnected();
    }

    public final int getPinStatus() {
        return link.readerStatus;
    }

    public final boolean isPinEnabled(int status) {
        // Only status values 2 and 3 count as PIN enabled; any other value, such as 0 or 1, does
        // not.
        return status == 2 || status == 3;
    }

    // Returns the chip's result code (see MifareController.resultMessage)
    public final int verifyPin(String pin) throws IOException {
        byte[] data = pin.getBytes();
        try {
            // CLA 0 and INS 0x20 carry the PIN bytes; a ProtocolException for a status word other
            // than 90 00 is rethrown as IOException with its message, so callers handle one
            // exception type.
            return transmit(new ApduCommand(0, 0x20, 0, 0, -1, data, 0, data.length))[0];
        } catch (ProtocolException e) {
            throw new IOException(e.getMessage());
        }
    }

    // Returns the chip's result code (see MifareController.resultMessage)
    public final int setMode(CardMode mode, boolean flag, String pin, int le)
            throws IOException, ProtocolException {
        // A null pin sends the command with no data and length 0.
        byte[] data = (pin == null ? null : pin.getBytes());
        int length = (data == null ? 0 : data.length);
        // P1 carries the mode value and P2 is 1 when flag is set, else 0.
        return transmit(new ApduCommand(0x80, 0x10, mode.value, flag ? 1 : 0, le, data, 0, length))[0];
    }

    // Sends the command to the chip and returns the answer without SW1 SW2
    public final synchronized byte[] transmit(ApduCommand command)
            throws IOException, ProtocolException {
        if (!link.isConnected()) {
            throw new IOException("not connected");
        }
        byte[] apdu = command.bytes;
        // The link frame is tag 0x41, one length byte, then the APDU; a 5-byte APDU gives a 7-byte
        // payload 41 05 followed by the five bytes.
        byte[] payload = new byte[apdu.length + 2];
        payload[0] = 0x41;
        payload[1] = (byte) (apdu.length & 0xff);
        System.arraycopy(apdu, 0, payload, 2, apdu.length);

        byte[] frame;
        synchronized (responseLock) {
            // Cleared before sending so a frame left over from an earlier command is not taken as
            // this command's answer.
            response = null;
        }
        link.sendWithListener(new TransmitBuffer(0x41, payload.length, payload), this);
        synchronized (responseLock) {
            // wait can return early on notify, interrupt or a spurious wakeup, so the time left is
            // recomputed from the deadline each pass; woken after 1200 ms with no frame, it waits
            // 3800 ms more.
            long end = System.currentTimeMillis() + TIMEOUT;
            long left = TIMEOUT;
            while (response == null && left > 0) {
                try {
                    responseLock.wait(left);
                } catch (InterruptedException e) {
                    // ignored
                }
                left = end - System.currentTimeMillis();
            }
            frame = response;
            // Reset so the next call starts with an empty slot.
            response = null;
        }
        // Fewer than two bytes cannot hold a status word, so this counts like a timeout.
        if (frame == null || frame.length < 2) {
            throw new IOException("no answer from the chip");
        }
        byte sw1 = frame[frame.length - 2];
        byte sw2 = frame[frame.length - 1];
        // Only 90 00 counts as success; a frame 01 90 00 returns the single byte 01.
        if (sw1 != (byte) 0x90 || sw2 != 0) {
            throw new ProtocolException(sw1, sw2);
        }
        byte[] data = new byte[frame.length - 2];
        System.arraycopy(frame, 0, data, 0, data.length);
        return data;
    }
}
