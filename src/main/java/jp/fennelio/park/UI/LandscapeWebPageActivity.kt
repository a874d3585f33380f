/*
 * Shows one page in a landscape-locked WebView with JavaScript and DOM storage on, loading the URL
 * from the Landscape_web_page_URL extra after swapping its custom scheme for https.
 */
package jp.fennelio.park.UI

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * openlandscapewebpage://のリンク先を横向きで表示する。戻るで閉じる
 */
class LandscapeWebPageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
        // another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        // Without the extra, the WebView stays blank; a URL without the custom prefix is loaded
        // unchanged.
        val url = intent.getStringExtra("Landscape_web_page_URL") ?: return
        webView.loadUrl(url.replaceFirst("openlandscapewebpage://", "https://"))
    }
}
