/*
 * Gson-mapped description of a stored record file, read from the JSON keys url and size; it has no
 * setters, so its values come only from deserialization.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

public class RecordFile {
    @SerializedName("url")
    private String mUrl;
    @SerializedName("size")
    private int mSize;

    public String getUrl() {
        return mUrl;
    }

    public int getSize() {
        return mSize;
    }

    @Override
    public String toString() {
        return "RecordFile{" +
                "mUrl='" + mUrl + '\'' +
                ", mSize=" + mSize +
                '}';
    }
}
