/*
 * Robolectric tests for the secondary screens and the hooks behind their WebViews. OtherActivity
 * and RegisterActivity are checked for how back and home walk WebView history. The
 * booking-complete page is checked for its guide-button placement and the in-app review prompt.
 * RecordingWebView replaces the WebView shadow so one test can answer the page's JavaScript
 * queries by hand. The review test depends on the stored next_review_dialog_display_date, which
 * the dialog buttons move and the test resets.
 */
package jp.fennelio.park

import android.content.DialogInterface
import android.content.Intent
import android.webkit.ValueCallback
import android.webkit.WebView
import jp.fennelio.park.Common.loadText
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.EXTRA_IS_LEGACY_HTML
import jp.fennelio.park.UI.EXTRA_START_FILE
import jp.fennelio.park.UI.OtherActivity
import jp.fennelio.park.UI.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.fakes.RoboMenuItem
import java.util.concurrent.TimeUnit

class OtherScreensTest : AppTestBase() {
    /**
     * Legacy pages load from the Content asset folder and non-legacy ones from Content_react, so
     * the flag picks both the folder and the page handling.
     */
    private fun other(file: String, legacy: Boolean = true) = Robolectric.buildActivity(OtherActivity::class.java,
        Intent().putExtra(EXTRA_START_FILE, file).putExtra(EXTRA_IS_LEGACY_HTML, legacy)).setup().get()

    /**
     * Assumes the activity's first fragment is a BrowserFragment. The cast throws if it is not.
     */
    private fun fragmentOf(a: androidx.fragment.app.FragmentActivity) = a.supportFragmentManager.fragments.first() as BrowserFragment

    @Test
    fun otherScreenWalksBackThroughItsPagesThenCloses() {
        val a = other("5.7.1_contact.html")
        val web = fragmentOf(a).binding.webView
        // The bare file name is expanded to the legacy asset URL.
        assertEquals("file:///android_asset/Content/5.7.1_contact.html", lastUrl(web))
        shadowOf(web).pushEntryToHistory("file:///android_asset/Content/5.7.1_contact.html")
        shadowOf(web).pushEntryToHistory("file:///android_asset/Content/5.7.2_confirm.html")
        // With two history entries, the home item goes back a page instead of finishing.
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertFalse(a.isFinishing)
        // After that step back, the back press has no page left to return to and finishes the
        // activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        // An https start file is loaded as is, and the activity title is set from which page it
        // is.
        assertEquals("よくある質問", other("https://app.booking-service.example/prd/park_app_faq/", false).title)
    }

    @Test
    fun registrationBackWalksThePolicyHistoryOnly() {
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val f = fragmentOf(a)
        navigate(f, "file:///android_asset/Content/1.2_tel.html")
        // Navigating to the phone page makes it the fragment's startFile.
        assertEquals("1.2_tel.html", f.startFile)
        shadowOf(f.binding.webView).pushEntryToHistory("file:///android_asset/Content/1.1_policy1st.html")
        shadowOf(f.binding.webView).pushEntryToHistory("file:///android_asset/Content/1.2_tel.html")
        a.onBackPressedDispatcher.onBackPressed()
        settle(300)
        a.onBackPressedDispatcher.onBackPressed()
        // Two back presses cause only one goBack, and the screen still does not finish: back on
        // the policy page neither goes further back nor closes.
        assertEquals(1, shadowOf(f.binding.webView).goBackInvocations)
        assertFalse(a.isFinishing)
    }

    /** Keeps every script a WebView is asked to run, with its callback. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Holds each script in call order, paired with its callback, which may be null.
         */
        val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Calling super first keeps the base shadow's own record of evaluated scripts, which
            // other helpers may read.
            super.evaluateJavascript(script, callback)
            scripts += script to callback
        }
    }

    @Test
    @Config(shadows = [RecordingWebView::class])
    fun bookingCompleteGuideButtonFollowsTheFooterOnAPageWithoutAds() {
        // Shadow.extract returns a RecordingWebView only because the Config annotation installs
        // that shadow for this test.
        val web = fragmentOf(other("bookingComplete.html", false)).binding.webView
        val scripts = Shadow.extract<RecordingWebView>(web).scripts
        // Sends the same value to every recorded callback whose script contains the given text,
        // acting as the page's JavaScript reply.
        fun answer(part: String, value: String) = scripts.filter { it.first.contains(part) }.forEach { it.second?.onReceiveValue(value) }
        // Finishing the page starts the chain of probing scripts that the answers below reply to.
        shadowOf(web).webViewClient.onPageFinished(web, lastUrl(web))
        // The add-message box exists, the pixel ratio is 2 and the measured rect is 100. Together
        // these lead the fragment to set the guide's bottom offset and change its classes.
        answer("complete-add-message-box') != null", "true")
        answer("devicePixelRatio", "2")
        answer("getBoundingClientRect", "100")
        assertTrue(scripts.any { it.first.startsWith("document.getElementsByClassName('ipk-guide-to-add-message')[0].style.bottom") })
        assertTrue(scripts.any { it.first.contains("ipk-guide-to-add-message')[0].classList") })
    }

    @Test
    fun reviewRequestComesWhenItsDateHasCome() {
        val a = other("bookingComplete.html", false)
        val f = fragmentOf(a)
        val web = f.binding.webView
        shadowOf(web).webViewClient.onPageFinished(web, lastUrl(web))
        val alert = waitForAlert()
        // The positive choice schedules the next prompt 6 to 7 days ahead. The range allows for
        // time passing during the test.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        val next = loadText("next_review_dialog_display_date").toLong() - System.currentTimeMillis()
        assertTrue(next in TimeUnit.DAYS.toMillis(6)..TimeUnit.DAYS.toMillis(7))
        shadowOf(web).webViewClient.onPageFinished(web, lastUrl(web))
        settle(100)
        // Another page finish before that date must not show a new showing dialog.
        assertFalse(latestAlert() != alert && latestAlert()?.isShowing == true)

        // A stored value of "0" puts the date in the past, so the next page finish prompts again.
        jp.fennelio.park.Common.saveText("next_review_dialog_display_date", "0")
        shadowOf(web).webViewClient.onPageFinished(web, lastUrl(web))
        waitFor { latestAlert() != alert }
        // The negative choice opens the store page and pushes the next prompt more than 80 days
        // out.
        latestAlert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        assertEquals("market://details?id=jp.fennelio.park", shadowOf(a).nextStartedActivity.data.toString())
        assertTrue(loadText("next_review_dialog_display_date").toLong() - System.currentTimeMillis() > TimeUnit.DAYS.toMillis(80))
    }
}
