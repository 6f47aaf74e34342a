package cn.allenex.naptime.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import cn.allenex.naptime.R

/**
 * Shows the page of the "url" extra under the "webTitle" extra. Subclasses may set their own
 * layout (with web_title and web_webview) after super.onCreate and then call load().
 */
open class WebActivity : AppCompatActivity() {
    interface OnFinishListener {
        fun onFinish()
    }

    private var mOnFinishListener: OnFinishListener? = null
    lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // a subclass that called load() itself is not loaded twice
        if (!::mWebView.isInitialized) {
            load()
        }
    }

    fun setOnFinishListener(l: OnFinishListener) {
        mOnFinishListener = l
    }

    /**
     * Binds the WebView of the current layout and loads the url; the listener hears each page
     * that finishes loading.
     */
    fun load() {
        findViewById<TextView>(R.id.web_title).text = intent.getStringExtra("webTitle")
        mWebView = findViewById(R.id.web_webview)
        mWebView.settings.javaScriptEnabled = true
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                mOnFinishListener?.onFinish()
            }
        }
        mWebView.loadUrl(intent.getStringExtra("url"))
    }

    /**
     * Back arrow of the layout (and system back): steps back in the page history, else closes.
     */
    open fun onBack(view: View?) {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        onBack(null)
    }
}
