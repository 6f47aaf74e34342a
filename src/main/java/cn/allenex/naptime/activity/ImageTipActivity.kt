/*
 * Shows the image tip layout after calling the base class's initFullScreenDisplay; its only action
 * closes the activity.
 */
package cn.allenex.naptime.activity

import android.os.Bundle
import android.view.View

import cn.allenex.naptime.R

class ImageTipActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFullScreenDisplay()
        setContentView(R.layout.activity_imagetip)
    }

    override fun onStart() {
        super.onStart()
    }

    fun onClose(view: View) {
        finish()
    }


}
