/*
 * Gson model of one picture, Serializable so that a list of them can travel as an Intent extra, as
 * ImageActivity expects under images.
 */
package cn.allenex.naptime.lab

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Picture(
        @SerializedName("id")
        val id: Long,

        @SerializedName("name")
        val name: String,

        @SerializedName("detail")
        val detail: String,

        @SerializedName("url")
        val url: String) : Serializable
