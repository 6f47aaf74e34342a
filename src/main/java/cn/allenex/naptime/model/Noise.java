package cn.allenex.naptime.model;

/**
 * A built-in background sound (also used for alarm sounds); coverId is a drawable resource id,
 * 0 when there is none.
 */
public class Noise {
    private int mId;
    private String mTitle;
    private String mPath;
    private int mCoverId;

    public Noise(int id, String title, String path) {
        this(id, title, path, 0);
    }

    public Noise(int id, String title, String path, int coverId) {
        this.mId = id;
        this.mTitle = title;
        this.mPath = path;
        this.mCoverId = coverId;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return mPath;
    }

    public int getCoverId() {
        return mCoverId;
    }
}
