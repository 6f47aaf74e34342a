/*
 * Gson-mapped page of records: count and total_count fill the two counters and list fills the
 * Record entries, each bound by its SerializedName key. The getters return the stored list itself
 * rather than a copy, and the setters replace fields without checks. A response missing the list
 * key leaves mRecordList null.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Records {
    @SerializedName("count")
    private int mCount;
    @SerializedName("total_count")
    private int mTotalCount;
    @SerializedName("list")
    private List<Record> mRecordList;

    public int getCount() {
        return mCount;
    }

    public void setCount(int mCount) {
        this.mCount = mCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int mTotalCount) {
        this.mTotalCount = mTotalCount;
    }

    public List<Record> getRecordList() {
        return mRecordList;
    }

    public void setRecordList(List<Record> mRecordList) {
        this.mRecordList = mRecordList;
    }

    @Override
    public String toString() {
        return "Records{" +
                "mCount=" + mCount +
                ", mTotalCount=" + mTotalCount +
                ", mRecordList=" + mRecordList +
                '}';
    }
}
