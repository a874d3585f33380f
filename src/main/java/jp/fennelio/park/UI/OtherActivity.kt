/*
 * Shows one page in a single BrowserFragment, opened from MainActivity's overflow menu. onCreate
 * reads the start file and the legacy flag from the intent extras, hands them to the fragment
 * before adding it, and sets a fixed title for two known pages. Back and the up button both go
 * back in the web view while it has history, and finish the activity once it has none.
 */
package jp.fennelio.park.UI

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import jp.fennelio.park.R
import jp.fennelio.park.databinding.ActivityRegisterBinding

class OtherActivity : BaseActivity() {
    private lateinit var binding: ActivityRegisterBinding
    private val browserFragment = BrowserFragment()
    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showPreviousPage()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        val startFile = intent.getStringExtra(EXTRA_START_FILE)
        // A missing extra counts as a non-legacy page.
        val isLegacyHtml = intent.getBooleanExtra(EXTRA_IS_LEGACY_HTML, false)

        browserFragment.startFile = startFile
        browserFragment.isLegacyHtml = isLegacyHtml

        val ft =
            supportFragmentManager.beginTransaction()
        ft.add(R.id.viewPager, browserFragment)
        ft.commit()

        // Only these two addresses get a fixed title; every other page keeps the default one.
        if (startFile == "https://app.booking-service.example/prd/park_app_faq/") {
            title = "よくある質問"
            browserFragment.pageTitle = "よくある質問"
        }
        if (startFile == "https://app.booking-service.example/prd/park_app_rules/") {
            title = "利用規約"
            browserFragment.pageTitle = "利用規約"
        }

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    private fun showPreviousPage() {
        if (browserFragment.binding.webView.canGoBack()) {
            browserFragment.hideMap()
            browserFragment.binding.webView.visibility = View.INVISIBLE
            browserFragment.binding.webView.goBack()
        } else {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button is routed through the back dispatcher, so it behaves exactly like back.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
