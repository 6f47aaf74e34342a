/*
 * Supplies a ViewPager with a single page that reports the current contact state as a tip string
 * and an image. Creating the page shows the BAD text, builds a listener that maps each
 * ContactState to a string by its ordinal and to a matching image, and registers that listener
 * with NapAdapterManager. Destroying the page unregisters the same stored listener before removing
 * the view, so destroyItem needs instantiateItem to have run first.
 */
package cn.allenex.naptime.adapter

import android.app.Activity
import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.allenex.naptime.R
import cn.allenex.naptime.hardware.ContactState
import cn.allenex.naptime.napadapter.NapAdapterManager

class RelaxViewPagerAdapter(val context: Context) : PagerAdapter() {
    /**
     * Holds the listener of the most recently created page, and destroyItem removes whatever is
     * stored here.
     */
    var contactListener: ((ContactState) -> Unit)? = null

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as the key object, so comparing the two is
        // enough.
        return view == `object`
    }

    override fun getCount(): Int {
        return 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val contactStates = context.resources.getStringArray(R.array.relax_contact_state)
        var contactView =
            LayoutInflater.from(context).inflate(R.layout.pager_relax_contact, container, false)
        var contactImage =
            contactView.findViewById<ImageView>(R.id.contact_image)
        var contactTip = contactView.findViewById<TextView>(R.id.contact_tip)
        // The relax_contact_state array is indexed by ContactState ordinal, so its entry order
        // must match the enum; the page shows BAD until the first update arrives.
        contactTip.text = contactStates[ContactState.BAD.ordinal]
        // Contact updates may arrive off the main thread, so the UI is updated on it
        contactListener =
            { contactState ->
                (context as Activity).runOnUiThread {
                    contactTip.text =
                        context.resources.getStringArray(R.array.relax_contact_state)[contactState.ordinal]
                    // Only GOOD, POOR and BAD change the image; any other state updates the text
                    // alone.
                    when (contactState) {
                        ContactState.GOOD -> {
                            contactImage.setImageResource(R.mipmap.pic_contact_good)
                        }
                        ContactState.POOR -> {
                            contactImage.setImageResource(R.mipmap.pic_contact_poor)
                        }
                        ContactState.BAD -> {
                            contactImage.setImageResource(R.mipmap.pic_contact_bad)

                        }
                        else -> {
                        }
                    }
                }
            }
        NapAdapterManager.getInstance()
            .addContactListener(contactListener!!)
        // The page is added to the container here because ViewPager expects instantiateItem to
        // attach it.
        container.addView(contactView)
        return contactView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        NapAdapterManager.getInstance()
            .removeContactListener(contactListener!!)
        container.removeView(`object` as View)
    }
}
