/*
 * A server message parsed by Gson through its SerializedName keys and read only through getters.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A server message ("id", "title", "content", "date"). The natural order is newest first.
 */
public class Message implements Comparable<Message> {
    @SerializedName("id")
    private long mId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("content")
    private String mContent;
    @SerializedName("date")
    private Date mDate;

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public Date getDate() {
        return mDate;
    }

    @Override
    public int compareTo(Message other) {
        // Comparing the other message's date to this one reverses the natural order, so a sort
        // puts a later message before an earlier one; both messages need a date.
        return other.mDate.compareTo(mDate);
    }
}
