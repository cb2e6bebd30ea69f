/**
 * This class represents an APDU command.
 */
public final class ApduCommand 
{

    public byte[] bytes;

    /**
     * Bytes are laid out as CLA, INS, P1, P2, then Lc and data only when data is non-null and
     * length is nonzero, then one Le byte only when le >= 0; for example length 3 with le 0 gives
     * 4 + 1 + 3 + 1 = 9 bytes.
     */
    public ApduCommand(int cla, int ins, int p1, int p2, 
                              int le, byte[] data, int offset, int length)
    {
        if (data == null || length == 0) {
            bytes = new byte[4 + (le < 0 ? 0 : 1)];
        }
        else {
            bytes = new byte[5 + length + (le < 0 ? 0 : 1)];    //+1 for Le
            System.arraycopy(data, offset, bytes, 5, length);
            bytes[4] = (byte)(length & 0xff);    // Lc
        }

        bytes[0] = (byte)(cla & 0xff);    // CLA
        bytes[1] = (byte)(ins & 0xff);    // INS
        bytes[2] = (byte)(p1 & 0xff);    // P1
        bytes[3] = (byte)(p2 & 0xff);    // P2

        if (le >= 0) {
            // Le always goes in the final byte, after any data.
            bytes[bytes.length - 1] = (byte)(le & 0xff); 
        }
    }


    public static ApduCommand fromString(String s)
    {
        byte[] data = s.getBytes();
        // The string is encoded with the platform default charset and sent with Le 0.
        return new ApduCommand(0, 0xa4, 4, 0, 0, data, 0, data.length);
    }
}
