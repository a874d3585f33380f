/*
 * Shows a single BrowserFragment that starts at the fixed legacy page 1.1_policy1st.html, laid out
 * edge to edge with the action bar hidden. Back and the up button step back in the web view and,
 * 100 ms later, take the new page's file name as startFile. When there is no history, back does
 * nothing and the activity stays open. Each resume makes the hosted fragment re-evaluate location
 * use and reload through BrowserAction.
 */
package jp.fennelio.park.UI

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import jp.fennelio.park.Action.BrowserAction
import jp.fennelio.park.R
import jp.fennelio.park.databinding.ActivityRegisterBinding

class RegisterActivity : BaseActivity() {
    private lateinit var binding: ActivityRegisterBinding
    private val browserFragment = BrowserFragment()
    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showPreviousPage()
            }
        }

    private val mHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //Use dark status bar icons
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
        }

        // Content is drawn behind the system bars; the inset listener below pads it back inside
        // them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        //エッジ・トゥ・エッジ
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Apply the insets paddings to the view.
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            // Pass the insets on unchanged.
            windowInsets
        }

        setSupportActionBar(binding.toolbar)
        // The toolbar becomes the action bar and is then hidden, so no title bar is shown.
        supportActionBar!!.hide()

        browserFragment.startFile = "1.1_policy1st.html"
        browserFragment.isLegacyHtml = true

        val ft =
                supportFragmentManager.beginTransaction()
        ft.add(R.id.viewPager, browserFragment)
        ft.commit()

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    private fun showPreviousPage() {
        // Acts only while the web view has history. Otherwise the press is consumed with no
        // effect, because the callback stays enabled.
        if (browserFragment.binding.webView.canGoBack()) {
            browserFragment.hideMap()
            browserFragment.binding.webView.goBack()
            // After 100 ms the current URL is read, and the text from its last path segment (as the
            // URL encodes it) onward becomes the start file, e.g. "a/b/page.html" gives "page.html".
            // A URL with no path, such as about:blank, throws at the !!.
            mHandler.postDelayed(
                    {
                        val uri = Uri.parse(browserFragment.binding.webView.url)
                        val segmentItem = uri.encodedPath?.trimEnd('/')?.substringAfterLast('/')
                        val url = uri.toString()
                        val fileName = url.substring(url.lastIndexOf(segmentItem!!))
                        browserFragment.startFile = fileName
                    },
                    100
            )
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()

        // With no fragment attached, nothing is done. Otherwise the first fragment is taken to be
        // the BrowserFragment added in onCreate, and the cast throws if it is not.
        val fragments = supportFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            val fragment = supportFragmentManager.fragments.first() as BrowserFragment
            fragment.toggleLocationAcquisition()
            // resumeReload is called through a BrowserAction built on MainActivity's instance, not
            // on this activity.
            BrowserAction(mainApplication.mainActivity).resumeReload(fragment.binding.webView)
        }
    }
}
