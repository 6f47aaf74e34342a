package cn.allenex.naptime.model;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * One file fragment: a 16-byte header, then the content's bytes. Header, big-endian: payload
 * length (4 bytes, header excluded), tick in seconds (4), record type (2: 1 raw, 2 analyzed),
 * status ordinal (1), 5 reserved zero bytes.
 */
public class FileFragment<T extends BrainDataUnit> {
    /**
     * Why the previous fragment ended; the ordinal is the status byte on disk, so keep the order.
     */
    public enum Status {
        NORMAL, TIMEOUT, DISCONNECTED
    }

    private final Status mStatus;
    private final FileFragmentContent<T> mContent;
    private long mTick = System.currentTimeMillis() / 1000;

    public FileFragment(Status status, FileFragmentContent<T> content) {
        this.mStatus = status;
        this.mContent = content;
    }

    public FileFragmentContent<T> getContent() {
        return mContent;
    }

    public void setTick(long tick) {
        this.mTick = tick;
    }

    public byte[] getWriteData() {
        List<Byte> bytes = mContent.toFileBytes();
        List<T> units = mContent.getContent();
        short type = (short) (units.isEmpty() ? 0 : units.get(0) instanceof RawBrainDataUnit ? 1 : 2);
        ByteBuffer buffer = ByteBuffer.allocate(16 + bytes.size());
        buffer.putInt(bytes.size()).putInt((int) mTick).putShort(type).put((byte) mStatus.ordinal());
        buffer.position(16);
        for (Byte b : bytes) {
            buffer.put(b);
        }
        return buffer.array();
    }
}
