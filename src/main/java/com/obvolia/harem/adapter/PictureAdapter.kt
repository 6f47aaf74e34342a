/*
 * Shows one album's pictures in a RecyclerView. Each image URL is built from albumId and the row
 * position, and Glide loads it with a tenth-size thumbnail first. Tapping an image opens
 * ImageActivity with the whole picture list, the album id, the picture count and the tapped
 * position.
 */
package com.obvolia.harem.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cn.allenex.naptime.R
import cn.allenex.naptime.lab.ImageActivity
import cn.allenex.naptime.lab.Picture

import com.bumptech.glide.Glide
import com.orhanobut.logger.Logger

class PictureAdapter(
        val context: Context,
        val images: List<Picture>,
        val albumId: Long) : RecyclerView.Adapter<PictureAdapter.ImageHolder>() {

    override fun onBindViewHolder(holder: ImageHolder?, position: Int) {
        // The URL uses only the row index, so row 0 requests 0.jpg; the Picture objects are not
        // read for the URL.
        Logger.d("http://mtl.ttsqgs.com/images/mimg/" + albumId + "/" + "$position" + ".jpg")
        Glide.with(context)
                .load("http://mtl.ttsqgs.com/images/mimg/" + albumId + "/" + "$position" + ".jpg")
                .thumbnail(0.1f).into(holder?.image)
        holder?.image?.setOnClickListener {
            // images is cast to ArrayList for the extra, so the list passed in must be an
            // ArrayList or the tap throws ClassCastException.
            context.startActivity(Intent(context, ImageActivity::class.java)
                    .putExtra("images", images as ArrayList<Picture>)
                    .putExtra("tmp_id", albumId)
                    .putExtra("tmp_cnt", images.size)
                    .putExtra("cur_id", position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ImageHolder {
        return ImageHolder(LayoutInflater.from(context).inflate(R.layout.item_picture, parent, false))
    }

    override fun getItemCount(): Int {
        return images.size
    }

    inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView? = itemView.findViewById<ImageView>(R.id.image)
    }
}
