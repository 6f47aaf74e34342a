/*
 * Shows three statistics charts as tabs of web pages: sleep quality, relax quality and relax
 * duration. Each tab is a WebFragment that is told through its arguments which record and data
 * source to load. A ViewPager with a sliding tab strip switches between the tabs. The launching
 * intent supplies the record id and the first tab to show.
 */
package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar

import cn.allenex.naptime.R
import cn.allenex.naptime.fragment.WebFragment
import cn.allenex.naptime.http.HttpUtils
import cn.allenex.naptime.view.PagerSlidingTabStrip

class StatisticsActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)
        initToolBar()
        initViews()
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(getString(R.string.data_data))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun createFragment(dataSource: HttpUtils.DataSource): Fragment {
        val fragment = WebFragment()
        // Without a recordId extra, -1 is passed on to the fragment.
        val recordId = intent.getLongExtra("recordId", -1)
        val datas = Bundle()
        datas.putLong("recordId", recordId)
        // The enum travels in the Bundle as its ordinal int.
        datas.putInt("dataSource", dataSource.ordinal)
        fragment.setArguments(datas)
        return fragment
    }

    private fun initViews() {
        val listFragment: MutableList<Fragment> = ArrayList()
        listFragment.add(createFragment(HttpUtils.DataSource.sleep_index))
        listFragment.add(createFragment(HttpUtils.DataSource.relax_index))
        listFragment.add(createFragment(HttpUtils.DataSource.relax_duration))
        // Titles line up with listFragment by index, so both lists must keep the same order.
        val titles = arrayOf(
            getString(R.string.data_sleep_quality),
            getString(R.string.data_relax_quality),
            getString(R.string.data_relax_duration)
        )
        val listTitles = titles.asList()
        val viewPager = findViewById<ViewPager>(R.id.statistics_viewpager)
        viewPager.adapter = StatisticFragmentAdapter(supportFragmentManager, listFragment, listTitles)
        // The dataSource extra is used as the page index, so 0 opens sleep quality, 1 relax
        // quality and 2 relax duration.
        val curItem = intent.getIntExtra("dataSource", 0)
        viewPager.setCurrentItem(curItem, false)
        findViewById<PagerSlidingTabStrip>(R.id.statistics_tabs).setViewPager(viewPager)
    }

    /**
     * Serves the prebuilt fragments and titles by position. getCount comes from the fragment list,
     * so titles needs at least as many entries.
     */
    inner class StatisticFragmentAdapter(fragmentManager: FragmentManager, private var fragments: List<Fragment>, private var titles: List<String>) : FragmentPagerAdapter(
        fragmentManager
    ) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

    }
}
