/*
 * Binds a list of albums to a RecyclerView and loads each album's preview image with Glide,
 * showing a tenth-size thumbnail first. Tapping a preview opens PictureActivity with the album id
 * and the preview id. Binding the last row calls onBottom, so the caller can load more albums.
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
import cn.allenex.naptime.lab.Album
import cn.allenex.naptime.lab.PictureActivity

import com.bumptech.glide.Glide

class AlbumAdapter(
        val context: Context,
        val albums: List<Album>,
        val onBottom: () -> Unit) : RecyclerView.Adapter<AlbumAdapter.ImageHolder>() {

    /**
     * onBottom fires each time the last row is bound, so scrolling away and back fires it again.
     */
    override fun onBindViewHolder(holder: ImageHolder?, position: Int) {
        if (position + 1 == albums.size) {
            onBottom.invoke()
        }

        // Albums without a preview id get a random one
        albums[position].tmp = if (albums[position].tmp.toInt() == 0) (10000 * Math.random()).toLong() else albums[position].tmp

        // The id stays fixed once set. For example, a tmp of 0 becomes a value from 0 to 9999,
        // written back onto the album, so later binds reuse it.
        val tempId = albums[position].tmp
        Glide.with(context)
                .load("http://mtl.ttsqgs.com/images/mimg/$tempId/1.jpg")
                .thumbnail(0.1f)
                .into(holder?.image)


        // The listener captures this bind's position and tempId, and passes the same tempId on as
        // tmp_id.
        holder?.image?.setOnClickListener {
            context.startActivity(
                    Intent(context, PictureActivity::class.java)
                            .putExtra("album_id", albums[position].id)
                            .putExtra("tmp_id", tempId))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ImageHolder {
        return ImageHolder(LayoutInflater.from(context).inflate(R.layout.item_album, parent, false))
    }

    override fun getItemCount(): Int {
        return albums.size
    }

    inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView? = itemView.findViewById<ImageView>(R.id.image)
    }
}
