/**
 * Utility class for basic byte functions.
 */
public final class ByteUtils 
{
    /**
     * Returns the high byte of a short/integer
     */
	public static byte highByte(int i)
    {
        // Shifting before masking drops any bits above 15.
        return (byte)(i >> 8 & 0xff);
    }


    /**
     * Returns the low byte of a short/integer
     */
	public static byte lowByte(int i)
    {
        return (byte)(i & 0xff);
    }


    /**
     * Converts two bytes to a short/integer
     */
	public static int toUnsignedShort(byte high, byte low)
    {
        // Masking both bytes stops sign extension; 0x12 and (byte)0xFF give 0x12FF, 4863.
        return (high & 0xff) << 8 | low & 0xff;
    }
}
