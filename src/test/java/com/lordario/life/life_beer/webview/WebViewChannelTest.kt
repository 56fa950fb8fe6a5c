/*
 * Robolectric tests of the webView channel's OPEN_WEB_VIEW_METHOD_NAME call: a call with a url
 * opens the web view screen and loads that url, and a call without a url gets a bad-input error
 * and opens nothing.
 */
package com.lordario.life.life_beer.webview

import android.webkit.WebView
import com.lordario.life.life_beer.MainActivity
import com.lordario.life.life_beer.R
import com.lordario.life.life_beer.console.AndroidHost
import com.lordario.life.life_beer.console.callChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewChannelTest {
    /**
     * AndroidHost is installed on the application before the activity is built and set up.
     */
    private val activity = RuntimeEnvironment.getApplication().let {
        AndroidHost.install(it)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The channel reply is compared as the text that callChannel makes of it, such as "success
     * null".
     */
    private fun open(arguments: Any?) =
        callChannel(activity, "com.lordario.life.beer/webView", "OPEN_WEB_VIEW_METHOD_NAME", arguments)

    @Test
    fun opensTheWebViewScreenAtTheUrl() {
        assertEquals("success null", open(mapOf("url" to "https://example.com/news")))
        val screen = AndroidHost.topScreen(activity) as CommonWebViewActivity
        assertEquals("https://example.com/news", shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun missingUrlIsBadInput() {
        assertEquals("error \"bad input\" null null", open(mapOf("title" to "news")))
        // Null from topScreen shows that no screen was opened over the activity.
        assertNull(AndroidHost.topScreen(activity))
    }
}
