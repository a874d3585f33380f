/*
 * Inflates fragment_browser and exposes its scroll view, linear layout and WebView. viewPager is
 * the root FrameLayout itself, not a separate child.
 */
package jp.fennelio.park.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import jp.fennelio.park.R

/**
 * fragment_browser.xml のビューバインディング
 */
class FragmentBrowserBinding private constructor(
    val root: FrameLayout,
    val viewPager: FrameLayout,
    val contentScrollView: ScrollView,
    val linearLayout: LinearLayout,
    val webView: WebView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBrowserBinding {
            // The parent is passed so the root gets layout params from it, but attaching happens
            // separately below and only when asked.
            val root = inflater.inflate(R.layout.fragment_browser, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return FragmentBrowserBinding(root, root, root.findViewById(R.id.contentScrollView),
                root.findViewById(R.id.linearLayout), root.findViewById(R.id.webView))
        }
    }
}
