/**
 *  Class representing buffers to be 
 *  exchanged for client/cover communication
 */
public final class TransmitBuffer 
{
	/** the length of the outgoing buffer  */
	public int length;

	/** the outgoing transmission type */
	public int tag;

	/** pending flag, initially true */
	public boolean pending = true;


	public byte[] payload;
	
	public TransmitBuffer(int type, int size, byte[] data)
	{
		tag = type;
		length = size;
		// Without data, size must be at least 1 so the tag fits in the first byte; given data is
		// used as is, and tag and size are only stored.
		if (data == null) 
		{
			payload = new byte[length];
			payload[0] = (byte) (tag & 0xff);
		}
		else
		{
			payload = data;
		}

	}
}
