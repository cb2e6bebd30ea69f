/**
 *  Exception for reporting exceptional status from the framework.
 */
public final class ProtocolException extends Exception
{
	public ProtocolException(byte sw1, byte sw2)
	{
		// Both status bytes are shown unsigned in unpadded hex; 0x90 and 0x00 give "0x90 0x0".
		super((new StringBuffer()).append("0x").append(Integer.toHexString(sw1 & 0xff)).append(" 0x").append(Integer.toHexString(sw2 & 0xff)).toString());
	}
}
