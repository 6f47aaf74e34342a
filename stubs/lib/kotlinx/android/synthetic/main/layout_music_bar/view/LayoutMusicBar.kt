// Stand-in for the view accessors the kotlin-android-extensions plugin generates for layout_music_bar.
package kotlinx.android.synthetic.main.layout_music_bar.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.allenex.naptime.R

/**
 * The !! makes a missing view throw here, while the accessors the plugin generates give null.
 */
val View.bar_like: ImageView get() = findViewById<ImageView>(R.id.bar_like)!!
val View.bar_next: View get() = findViewById<View>(R.id.bar_next)!!
val View.bar_image_layout: View get() = findViewById<View>(R.id.bar_image_layout)!!
val View.bar_music: TextView get() = findViewById<TextView>(R.id.bar_music)!!
val View.bar_channel: TextView get() = findViewById<TextView>(R.id.bar_channel)!!
val View.bar_image_mask: ImageView get() = findViewById<ImageView>(R.id.bar_image_mask)!!
val View.bar_image: ImageView get() = findViewById<ImageView>(R.id.bar_image)!!
