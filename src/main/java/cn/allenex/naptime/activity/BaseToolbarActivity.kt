package cn.allenex.naptime.activity

import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

/**
 * Base of the screens with a toolbar: the toolbar's up arrow closes the screen.
 */
open class BaseToolbarActivity : AppCompatActivity() {

    /**
     * Lays the content out behind the status bar; call before setContentView.
     */
    fun initFullScreenDisplay() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
