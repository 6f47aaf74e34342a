package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

/**
 * The newest firmware the server offers: "version", "detail" (release notes) and "url" of the zip.
 */
public class Firmware {
    @SerializedName("version")
    private String mVersion;
    @SerializedName("detail")
    private String mDetail;
    @SerializedName("url")
    private String mUrl;

    public String getVersion() {
        return mVersion;
    }

    public String getDetail() {
        return mDetail;
    }

    public String getUrl() {
        return mUrl;
    }
}
