package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity

import cn.allenex.naptime.R
import cn.allenex.naptime.fragment.NapFragment
import cn.allenex.naptime.fragment.SettingFragment
import cn.allenex.naptime.utils.SyncManager
import cn.allenex.naptime.view.PagerSlidingTabStrip

/**
 * The launcher: the Nap tab and the Me tab, switched by the tab bar at the bottom. Each tab has
 * its own toolbar. The start checks the server for unread messages.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val fragments = listOf<Fragment>(NapFragment(), SettingFragment())
        val titles = listOf(getString(R.string.nap_nap), getString(R.string.set_me))
        val pager = findViewById<ViewPager>(R.id.home_viewpager)
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getCount(): Int = fragments.size

            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        findViewById<PagerSlidingTabStrip>(R.id.home_tabs).setViewPager(pager)
        SyncManager.getInstance().checkMessages()
    }
}
