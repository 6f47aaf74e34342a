/*
 * Gson model of an album, where count reads pic_count and tmp is matched by its own name.
 */
package cn.allenex.naptime.lab

import com.google.gson.annotations.SerializedName

data class Album(
        @SerializedName("id")
        val id: Long,

        @SerializedName("name")
        val name: String,

        @SerializedName("pic_count")
        val count: Int,

        var tmp: Long
)
