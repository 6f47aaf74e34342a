/*
 * Gson-mapped server entry whose name, region and endpoint strings are bound to the matching JSON
 * keys, with setters so the same object can also be filled in code. toString prints all three
 * fields in quotes, so a field that is null shows as 'null'.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

public class Server {
    @SerializedName("name")
    private String mName;
    @SerializedName("region")
    private String mRegion;
    @SerializedName("endpoint")
    private String mEndpoint;

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        this.mEndpoint = endpoint;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        this.mRegion = region;
    }

    @Override
    public String toString() {
        return "Server{" +
                "mName='" + mName + '\'' +
                ", mRegion='" + mRegion + '\'' +
                ", mEndpoint='" + mEndpoint + '\'' +
                '}';
    }
}
