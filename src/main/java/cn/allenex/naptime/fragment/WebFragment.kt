/*
 * Builds a WebView in code and loads the chart URL that HttpUtils makes from the fragment's
 * arguments.
 */
package cn.allenex.naptime.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import cn.allenex.naptime.http.HttpUtils

/**
 * One statistics page: the server's chart for the "dataSource" (DataSource ordinal) and
 * "recordId" arguments.
 */
class WebFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // Arguments are required; a fragment created without them throws here.
        val args = arguments!!
        // The stored ordinal indexes DataSource.values(), so it must follow the same enum order; a
        // missing recordId becomes -1.
        webView.loadUrl(HttpUtils.getInstance().getDataUrl(
                HttpUtils.DataSource.values()[args.getInt("dataSource")], args.getLong("recordId", -1)))
        return webView
    }
}
