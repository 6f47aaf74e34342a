package cn.allenex.naptime.lab

import com.google.gson.annotations.SerializedName

/**
 * One page of the album server's answer.
 */
class HaremList<T>(
        @SerializedName("list")
        val list: List<T>)
