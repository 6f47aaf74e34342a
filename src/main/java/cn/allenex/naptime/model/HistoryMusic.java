package cn.allenex.naptime.model;

/**
 * A track played during the session whose record has the given id.
 */
public class HistoryMusic {
    private Music mMusic;
    private long mRecordId;

    public HistoryMusic(Music music, long recordId) {
        this.mMusic = music;
        this.mRecordId = recordId;
    }

    public Music getMusic() {
        return mMusic;
    }

    public long getRecordId() {
        return mRecordId;
    }
}
