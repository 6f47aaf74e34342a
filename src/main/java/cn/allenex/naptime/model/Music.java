package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

/**
 * A track, parsed by Gson from the keys "id", "title", "url" and "liked". The path is an
 * android.resource URI, a local file path or a remote URL.
 */
public class Music {
    @SerializedName("id")
    private int mMusicID;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("url")
    private String mPath;
    @SerializedName("liked")
    private boolean mLiked;

    public Music(int id, String title, String path) {
        this.mMusicID = id;
        this.mTitle = title;
        this.mPath = path;
    }

    public int getMusicID() {
        return mMusicID;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isLiked() {
        return mLiked;
    }

    public void setLiked(boolean liked) {
        this.mLiked = liked;
    }

}
