/*
 * Lists two device models, each with an image and a name. A tap on the first row opens a
 * ConnPopupWindow, and a tap on the second opens DeviceOpenActivity. Rows come from getData as
 * maps whose keys match the from array, so SimpleAdapter binds "image" to R.id.image and "name" to
 * R.id.name in item_device.
 */
package cn.allenex.naptime.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.SimpleAdapter
import android.widget.ListView
import cn.allenex.naptime.R
import cn.allenex.naptime.view.ConnPopupWindow

class DeviceListActivity: BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        initToolBar()
        initListView()
    }

    private fun initToolBar() {
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        mToolbar.title = getString(R.string.device_list_title)
        setSupportActionBar(mToolbar)
        //设置返回键可用
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


    }

    private fun initListView(){
        val listView = findViewById<ListView>(R.id.list_list)
        val from = arrayOf("image", "name")
        val to = intArrayOf(R.id.image, R.id.name)
        val mSimpleAdapter = SimpleAdapter(this, getData(), R.layout.item_device, from, to)
        listView.adapter = mSimpleAdapter
        listView.onItemClickListener= object :AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Branching is by row position, so it depends on getData's insertion order: 0 is
                // the light entry and 1 is the air entry; any other position does nothing.
                if(position==0){//Naptime
                    val naptimePopupWindow = ConnPopupWindow(this@DeviceListActivity,false)
                    // The popup is anchored to the layout's root view and centred with zero x and
                    // y offsets.
                    naptimePopupWindow.showAtLocation(getRootView(this@DeviceListActivity), Gravity.CENTER, 0, 0)
                }else if(position==1){
                    startActivity(Intent(this@DeviceListActivity,DeviceOpenActivity::class.java))
                }

            }
        }
    }

    /**
     * Images are stored as Int resource ids, which SimpleAdapter applies to the ImageView, and the
     * order of list.add calls is the displayed row order.
     */
    private fun getData(): List<Map<String, Any>> {
        val list = ArrayList<Map<String, Any>>()

        var map: MutableMap<String, Any>
        map = HashMap()
        map.put("image", R.mipmap.ic_tmp_jienigui)
        map.put("name", getString(R.string.device_naptime_light))
        list.add(map)

        map = HashMap()
        map.put("image", R.mipmap.ic_tmp_miaowa)
        map.put("name", getString(R.string.device_naptime_air))
        list.add(map)
        return list
    }
    private fun getRootView(context: Activity): View {
        // Returns the first child of the content frame, which is the view inflated by
        // setContentView.
        return (context.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
    }
}
