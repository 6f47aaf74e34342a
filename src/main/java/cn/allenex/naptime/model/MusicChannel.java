package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

/**
 * A server channel ("id", "name", "image_url"). selected is local list state, not from the server.
 */
public class MusicChannel {
    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("image_url")
    private String mImageUrl;
    private transient boolean mSelected;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
