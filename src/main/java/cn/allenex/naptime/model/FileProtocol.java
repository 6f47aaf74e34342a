package cn.allenex.naptime.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A record file read back: its 32-byte header fields and the units that follow.
 */
public class FileProtocol<T> {
    private int mProtocolVersion;
    private int mHeadLength;
    private int mFileType;
    private long mDataVersion;
    private long mDataLength;
    private int mCheckSum;
    private long mTick;
    private List<T> mList = new ArrayList<>();

    public FileProtocol(int protocolVersion, int headLength, int fileType, long dataVersion, long dataLength, int checkSum, long tick) {
        this.mProtocolVersion = protocolVersion;
        this.mHeadLength = headLength;
        this.mFileType = fileType;
        this.mDataVersion = dataVersion;
        this.mDataLength = dataLength;
        this.mCheckSum = checkSum;
        this.mTick = tick;
    }

    public void add(T unit) {
        mList.add(unit);
    }

    /**
     * UTC seconds of the file's start.
     */
    public long getTick() {
        return mTick;
    }

    public List<T> getList() {
        return mList;
    }
}
