/*
 * Base for all app tests. Each test gets a fresh ApiServer, cleared saved state with a new random
 * UUID, and a cleared API back-off. waitFor is the core: it keeps running queued main-thread work
 * while background threads run in real time, until a condition holds or a deadline passes. Other
 * helpers register members directly in the server's list, start the main screen, feed URLs to a
 * fragment's WebViewClient, and read back what the WebView loaded or evaluated.
 */
package jp.fennelio.park

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import apistub.ApiServer
import jp.fennelio.park.Common.ApiTimeoutUtil
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.reset
import jp.fennelio.park.Common.saveLastBrowseTime
import jp.fennelio.park.Common.saveMemberId
import jp.fennelio.park.Common.saveUUID
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date
import java.util.UUID

/**
 * Runs the app under Robolectric against the API server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer().start()
        // Set before any activity is built in a test, with the server's base URL for this run.
        System.setProperty("park.api.base", server.baseUrl)
        // Registers the ProcessLifecycleOwner initializer so ProcessLifecycleOwner.get() is set up
        // for the app's lifecycle code.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        // Saved state is reset first and the new random UUID is saved after it, so each test
        // starts as a new install with its own UUID.
        reset()
        saveUUID(UUID.randomUUID().toString())
        // ApiTimeoutUtil is a process-wide object, so an error time left by an earlier test would
        // block calls. The epoch is far enough back that any wait has already passed.
        ApiTimeoutUtil.setLastErrorTime(Date(0))
    }

    @After
    fun stopServer() = server.stop()

    /** Lets the main looper and the app's background calls run until [done] holds. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs every task queued on the paused main looper, so callbacks posted from
            // background threads are delivered.
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked before the deadline, so one that holds on the last pass
            // still succeeds.
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // The short sleep gives background threads time to progress between passes.
            Thread.sleep(20)
        }
    }

    /** Lets the main looper and background calls run for [ms]. */
    fun settle(ms: Long = 1000) = runCatching { waitFor("settle", ms) { false } }

    fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun waitForAlert(): AlertDialog {
        // Waits for a dialog that is showing, not just one created earlier and since dismissed.
        waitFor("alert") { latestAlert()?.isShowing == true }
        return latestAlert()!!
    }

    fun alertMessage(alert: AlertDialog) = shadowOf(alert).message.toString()

    fun waitForStarted(activity: Activity): Intent {
        var intent: Intent? = null
        // nextStartedActivity consumes the intent, so it is kept in a local variable once seen.
        waitFor("started activity") { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Registers a member on the stand-in the way the app's registration pages do. */
    fun registerMember(uuid: String, contact: String = "09000000000"): Long {
        // Ids start at 100 and follow the list size, so the first member gets 100 and the second
        // 101. The lists are mutable so the server can add families, clinics and bookings.
        val member = mutableMapOf<String, Any?>("member_id" to (server.members.size + 100L), "uuid" to uuid, "contact" to contact,
            "families" to mutableListOf<Any>(), "clinics" to mutableListOf<Any>(), "bookings" to mutableListOf<String>())
        server.members.add(member)
        return member["member_id"] as Long
    }

    fun enc(text: String): String = java.net.URLEncoder.encode(text, "UTF-8")

    /**
     * Set by startMain so tests can pause and resume the main screen.
     */
    lateinit var controller: ActivityController<MainActivity>

    /** Starts the main screen for a registered member, with location allowed. */
    fun startMain(intent: Intent = Intent(), seenAllNotices: Boolean = true): MainActivity {
        saveMemberId(registerMember(getUUID()).toString())
        // When seenAllNotices is set, each of the three categories gets a far-future browse time
        // before the screen starts.
        if (seenAllNotices) listOf("park", "questionnaire", "clinic").forEach { saveLastBrowseTime(it, dateStr = "2099/01/01 00:00.00") }
        // Location permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle(1500)
        return controller.get()
    }

    /**
     * Looks up the activity's fragment map; the cast fails if that page is not a BrowserFragment.
     */
    fun page(a: MainActivity, i: Int) = a.fragmentMap[i] as BrowserFragment

    /** Hands [url] to the fragment's WebViewClient, as a page's navigation would. */
    @Suppress("DEPRECATION")
    fun navigate(fragment: BrowserFragment, url: String): Boolean {
        val webView = fragment.binding.webView
        // Calls the deprecated String overload directly and returns whether the client took over
        // the URL. Robolectric's shadow gives access to the client the fragment set.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    fun lastUrl(webView: WebView): String? = shadowOf(webView).lastLoadedUrl

    fun lastJs(webView: WebView): String? = shadowOf(webView).lastEvaluatedJavascript
}
