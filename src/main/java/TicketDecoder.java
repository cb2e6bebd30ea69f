/**
 * Decodes the ticket records read from the chip. A record is FF, then the
 * amount in kr. as high and low byte; the newest record comes first.
 */
public final class TicketDecoder {

    // Number of records
    public int count = 0;
    // Amount of the newest record, the last purchase
    public int lastAmount = 0;
    // Sum of all records, the value of the current ticket
    public int total = 0;

    public TicketDecoder(byte[] data) {
        for (int i = 0; i + 2 < data.length && (data[i] & 0xff) == 0xff; i += 3) {
            int amount = ByteUtils.toUnsignedShort(data[i + 1], data[i + 2]);
            if (count == 0) {
                lastAmount = amount;
            }
            total += amount;
            count++;
        }
    }
}
