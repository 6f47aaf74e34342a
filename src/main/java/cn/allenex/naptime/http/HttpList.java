package cn.allenex.naptime.http;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A list answer of the server, the JSON key "list"; null when absent.
 */
public class HttpList<T> {
    @SerializedName("list")
    private List<T> mList;

    public List<T> getList() {
        return mList;
    }
}
