/*
 * Binds a list of Noise entries to list rows that show each one's title and cover image, and marks
 * the selected row with a Lottie animation. The selected index starts from the noiseId stored in
 * SettingManager, and animState starts true unless the stored play mode is ONLY_MUSIC. Tapping a
 * row stores the new index both here and in SettingManager, redraws every row through
 * notifyDataSetChanged, and then passes the position to onNoiseChange.
 */
package cn.allenex.naptime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.model.Noise
import cn.allenex.naptime.model.PlayMode
import cn.allenex.naptime.setting.SettingManager

import com.airbnb.lottie.LottieAnimationView

class NoiseAdapter(
    private val mContext: Context,
    private val noises: List<Noise>,
    val onNoiseChange:(position:Int)->Unit
) : BaseAdapter() {
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class NoiseHolder {
        internal var image: ImageView? = null
        internal var lottie: LottieAnimationView? = null
        internal var name: TextView? = null
    }

    private var curIndex = SettingManager.getInstance().noiseId
    /**
     * When true, the selected row's animation plays on the next redraw; when false, it stays
     * paused. For example, a stored mode equal to ONLY_MUSIC starts this as false.
     */
    var animState = SettingManager.getInstance().playMode != PlayMode.ONLY_MUSIC.value


    override fun getCount(): Int {
        return noises.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val noiseHolder: NoiseHolder
        var v = convertView
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.item_noise_v3, parent, false)
            noiseHolder = NoiseHolder()
            noiseHolder.image = v.findViewById(R.id.noise_image)
            noiseHolder.name = v.findViewById(R.id.noise_name)
            noiseHolder.lottie = v.findViewById(R.id.noise_lottie)
            v.tag = noiseHolder
        } else {
            // A recycled view carries the holder that was stored in its tag when it was inflated.
            noiseHolder = convertView!!.tag as NoiseHolder
        }
        // Only the selected noise shows its animation; it runs only while noise is playing
        if (position == curIndex) {
            noiseHolder.lottie?.visibility = View.VISIBLE
            if (animState) {
                noiseHolder.lottie?.playAnimation()
            } else {
                noiseHolder.lottie?.pauseAnimation()
            }

        } else {
            // Rows are recycled, so a view that last showed the selected noise has to be paused
            // and hidden here.
            noiseHolder.lottie?.pauseAnimation()
            noiseHolder.lottie?.visibility = View.GONE
        }
        // The listener is set again on every bind so that it captures this row's current position.
        v!!.setOnClickListener {
            curIndex = position
            SettingManager.getInstance()
                .noiseId = position
            // Redraws all rows so the old selection hides its animation and the new one shows it,
            // before onNoiseChange runs.
            notifyDataSetChanged()
            onNoiseChange(position)
        }
        noiseHolder.name?.text = noises[position].title
        noiseHolder.image?.setImageResource(noises[position].coverId)
        return v
    }

}
