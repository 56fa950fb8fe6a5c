/*
 * Holds one media frame in a fixed-size heap buffer along with its timestamp and flag. Bytes are
 * appended with addData, getSize reports how many have been written, and getLength reports the
 * fixed capacity.
 */
package epic.life.via_intercom;

import java.nio.ByteBuffer;

public class FramePacket {
    protected int            length     = 0;
    protected ByteBuffer     data       = null;
    protected long           timestamp  = 0;
    protected int flag       = 0;

    public FramePacket(int maxLength) {
        data = ByteBuffer.allocate(maxLength);
    }

    /**
     * Appends at the buffer's current position; writing past the capacity given to the constructor
     * throws BufferOverflowException.
     */
    public void addData(byte[] appendData, int offset, int length) {
        data.put(appendData, offset, length);
    }

    /**
     * @return byte[]
     */
    public byte[] getData() {
        // Returns the whole backing array, including any unwritten tail, so callers pair it with
        // getSize.
        return data == null ? null : data.array();
    }

    /**
     * @return the data length
     */
    public int getLength() {
        return data == null ? 0 : data.capacity();
    }

    /**
     * @return the data size
     */
    public int getSize() {
        return data == null ? 0 : data.position();
    }

    /**
     * Set timestamp
     */
    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    /**
     * Get timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setFlag(int flg) {
        flag = flg;
    }

    public long getFlag() {
        return flag;
    }

}
