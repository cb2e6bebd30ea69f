/**
 * Listener for the events of the reader link.
 */
public interface ResponseListener {

    // A frame was received from the reader
    void onFrame(byte[] data);

    // The connection to the reader was opened or closed
    void onConnectionChanged(boolean connected);

    // Another listener sent a transmission of this type
    void onByte(int tag);
}
