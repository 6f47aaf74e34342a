/*
 * Shows the noise choices in a ListView whose view is built once and reused every time the
 * fragment's view is requested. A tapped row's position goes to the hosting SoundActivity, and
 * setState switches the adapter's animation flag and redraws the list. The lifecycle and
 * visibility overrides pass each event on to VdsAgent after the normal Fragment handling.
 */
package cn.allenex.naptime.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import cn.allenex.naptime.R
import cn.allenex.naptime.activity.SoundActivity
import cn.allenex.naptime.adapter.NoiseAdapter
import cn.allenex.naptime.model.Noise
import cn.allenex.naptime.utils.NoiseUtil

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

@Instrumented
class NoiseFragment : Fragment() {
    private val noises = mutableListOf<Noise>()
    private var self: View? = null
    private var adapter: NoiseAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        // The inflated view is kept in self, so the list and adapter are built only on the first
        // call, and later calls return the same view.
        if (self == null) {
            self = LayoutInflater.from(activity).inflate(R.layout.fragment_noise, container, false)
            initListView(self!!)
        }
        // A cached view may still be attached to an earlier container, so it is detached first
        // because a view that already has a parent cannot be added again.
        if (self?.parent != null) {
            (self?.parent as ViewGroup).removeView(self)
        }

        return self
    }

    private fun initListView(view: View) {
        val listview = view.findViewById<ListView>(R.id.noise_listview)
        // The callback casts the host to SoundActivity, so hosting this fragment in any other
        // activity throws ClassCastException when a row is chosen.
        adapter = NoiseAdapter(activity!!, getNoises(), { position -> (activity as SoundActivity).onNoiseChange(position) }
        )
        listview.adapter = adapter
    }

    private fun getNoises(): MutableList<Noise> {
        (0..3).forEach { noises.add(NoiseUtil.getNoiseById(activity, it)) }
        return noises
    }

    /**
     * Before the first onCreateView the adapter is null, so calling this earlier does nothing.
     */
    fun setState(isAnim: Boolean) {
        adapter?.animState = isAnim
        adapter?.notifyDataSetChanged()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        VdsAgent.onFragmentHiddenChanged(this, hidden)
    }

    override fun onPause() {
        super.onPause()
        VdsAgent.onFragmentPause(this)
    }

    override fun onResume() {
        super.onResume()
        VdsAgent.onFragmentResume(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser)
    }

}
