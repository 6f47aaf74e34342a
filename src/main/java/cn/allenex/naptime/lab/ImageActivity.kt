/*
 * Pages through zoomable full-screen images of one album. The album id, the starting page and the
 * page count all come from the launching intent. Each page builds its image URL from the album id
 * and the page position, then loads it with Glide into a PhotoView.
 */
package cn.allenex.naptime.lab

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cn.allenex.naptime.R

import com.bm.library.PhotoView
import com.bumptech.glide.Glide

class ImageActivity : AppCompatActivity() {

    private var cur_id = 0
    private var tmp_id: Long = 0
    private var pictures: MutableList<Picture> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        initViewPager()
    }

    private fun initViewPager() {
        val viewPager = findViewById<android.support.v4.view.ViewPager>(R.id.image_viewpager)
        // Both values fall back to -1 when their extras are missing.
        tmp_id = intent.getLongExtra("tmp_id", -1)
        cur_id = intent.getIntExtra("cur_id", -1)
        // The intent must carry an ArrayList of Picture under images, or this cast throws.
        pictures.addAll(intent.getSerializableExtra("images") as ArrayList<Picture>)
        viewPager.adapter = ImageAdapter()
        // The starting page is chosen after the adapter is set, so the pager has pages to move to.
        viewPager.currentItem = cur_id
    }

    inner class ImageAdapter() : PagerAdapter() {
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so a view matches its key
            // only when the two are equal.
            return view == obj
        }

        override fun getCount(): Int {
            // The page count is read again from the tmp_cnt extra on every call, and it is -1 when
            // that extra is absent.
            return intent.getIntExtra("tmp_cnt", -1)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = PhotoView(this@ImageActivity)
            view.enable()
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            // For example, tmp_id 7 and position 3 load .../mimg/7/3.jpg.
            Glide.with(this@ImageActivity).load("http://images.example/images/mimg/${tmp_id}/$position.jpg")
                    .into(view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // obj is the PhotoView that instantiateItem returned for this position.
            container.removeView(obj as View)
        }
    }
}
