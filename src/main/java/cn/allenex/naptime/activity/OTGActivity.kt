/*
 * Shows a toolbar screen about OTG use and, on request, opens a web page with model adapter
 * information.
 */
package cn.allenex.naptime.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View

import cn.allenex.naptime.R
import cn.allenex.naptime.setting.SettingManager

class OTGActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otg)

        initToolBar()
    }

    private fun initToolBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.otg_title)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Click handler that opens WebActivity with the OTG title and a page URL chosen by server
     * region.
     */
    fun onModelAdapter(view: View) {
        val intent = Intent(this, WebActivity::class.java).putExtra("webTitle", getString(R.string.otg_title))
        // A serverName of cn picks the Chinese page, and any other value, including null, picks
        // the English one.
        if (SettingManager.getInstance().serverName == "cn") {
            intent.putExtra("url", "https://static.example/web/otg/index_cn.html")
        }else {
            intent.putExtra("url", "https://static.example/web/otg/index_en.html")
        }
        startActivity(intent)
    }

}
