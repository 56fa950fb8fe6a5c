/*
 * Callbacks a decoder reports through: queued buffers, format changes, errors and stop.
 */
package epic.life.via_intercom;

import java.nio.ByteBuffer;

public interface DecoderListener {

    public long onQueueBuffer(ByteBuffer buffer);

    public void onFormatChanged();

    public void onError(int error);

    public void onStop();
}
