/*
 * The app's common web view screen: it loads the URL given in its intent, with JavaScript and DOM
 * storage on, and keeps followed links inside the web view.
 */
package com.lordario.life.life_beer.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import com.lordario.common.intent.extension.putExtras
import com.lordario.life.life_beer.BaseActivity
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.databinding.ActivityCommonWebviewBinding

class CommonWebViewActivity : BaseActivity(R.layout.activity_common_webview) {

    companion object {
        private const val TAG = "CommonWebViewActivity"
        private const val EXTRA_URL = "EXTRA_URL"

        fun open(context: Context, url: String) {
            context.startActivity(
                Intent(context, CommonWebViewActivity::class.java).putExtras(mapOf(EXTRA_URL to url))
            )
        }
    }

    private lateinit var binding: ActivityCommonWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommonWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = WebViewClient()
        intent.getStringExtra(EXTRA_URL)?.let { binding.webView.loadUrl(it) }
    }
}
