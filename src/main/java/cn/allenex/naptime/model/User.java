/*
 * Account data parsed by Gson from the server, or rebuilt by UserDao through the constructor. The
 * constructor takes its fields in the same order as the user table's columns.
 */
package cn.allenex.naptime.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account as the server describes it.
 */
public class User {
    @SerializedName("id")
    private long mUserID;
    @SerializedName("name")
    private String mName;
    @SerializedName("account")
    private String mAccount;
    @SerializedName("phone")
    private String mPhone;
    @SerializedName("phone_verified")
    private boolean mPhoneVerified;
    @SerializedName("email")
    private String mEmail;
    @SerializedName("email_verified")
    private boolean mEmailVerified;

    public User(long userID, String name, String account, String phone, boolean phoneVerified,
                String email, boolean emailVerified) {
        this.mUserID = userID;
        this.mName = name;
        this.mAccount = account;
        this.mPhone = phone;
        this.mPhoneVerified = phoneVerified;
        this.mEmail = email;
        this.mEmailVerified = emailVerified;
    }

    public long getUserID() {
        return mUserID;
    }

    public String getName() {
        return mName;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getPhone() {
        return mPhone;
    }

    /**
     * The phone with its middle digits hidden, e.g. 13812345678 gives 138****5678.
     */
    public String getSafePhone() {
        // Null, and numbers under seven characters, come back unchanged, because the kept first
        // three and last four characters would overlap. With exactly seven, e.g. 1234567, no digit
        // is hidden and the result is 123****4567.
        if (mPhone == null || mPhone.length() < 7) {
            return mPhone;
        }
        return mPhone.substring(0, 3) + "****" + mPhone.substring(mPhone.length() - 4);
    }

    public boolean isPhoneVerified() {
        return mPhoneVerified;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    /**
     * Includes only the id, name and account, leaving the phone and email out of the text.
     */
    public String toStringBase() {
        return "User{" +
                "mUserID=" + mUserID +
                ", mName='" + mName + '\'' +
                ", mAccount='" + mAccount + '\'' +
                '}';
    }
}
