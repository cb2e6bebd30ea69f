/**
 *  Exception for reporting exceptional status from the framework.
 */
public final class ProtocolException extends Exception
{
	public ProtocolException(byte sw1, byte sw2)
	{
		super((new StringBuffer()).append("0x").append(sw1).append(" 0x").append(sw2).toString());
	}
}
