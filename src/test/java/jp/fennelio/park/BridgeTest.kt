package jp.fennelio.park

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.TextView
import jp.fennelio.park.Common.convertDpToPixel
import jp.fennelio.park.Common.getLastBrowseTimes
import jp.fennelio.park.Common.getMemberId
import jp.fennelio.park.UI.BaseActivity
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.LandscapeWebPageActivity
import jp.fennelio.park.UI.LaunchActivity
import jp.fennelio.park.UI.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BridgeTest : AppTestBase() {
    private lateinit var main: MainActivity
    private lateinit var fragment: BrowserFragment
    private val web get() = fragment.binding.webView

    @Before
    fun openEntrance() {
        main = startMain()
        fragment = page(main, 0)
    }

    /**
     * nextStartedActivity consumes each intent, so every call returns the next one started since
     * the last read.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Test
    fun alertCallsThePageBackWithTheChosenButton() {
        // When the accept button is pressed, the p value is passed to the callback, which gives
        // answered(3).
        navigate(fragment, "iapi://alert?title=T&message=M&cancel=No&accept=Yes&callback=answered&p=3")
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals("answered(3)", lastJs(web))
        navigate(fragment, "iapi://alert?title=T&message=M&cancel=OK&callback=closed")
        // With no accept parameter the dialog has no visible positive button, so the test waits
        // for that before pressing the negative one.
        waitFor { latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).visibility != View.VISIBLE }
        latestAlert()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        // Without p, the callback runs with empty parentheses.
        assertEquals("closed()", lastJs(web))
    }

    @Test
    fun pageLayoutCallsChangeTheScreen() {
        // The title travels URL-encoded and is decoded before it becomes the activity title.
        navigate(fragment, "iapi://title/" + enc("予約一覧"))
        assertEquals("予約一覧", main.title)
        navigate(fragment, "iapi://bg?hex=FF0000")
        // Six hex digits give an opaque color, so FF0000 becomes 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), (fragment.binding.viewPager.background as ColorDrawable).color)
        navigate(fragment, "iapi://adjustheight?height=300")
        // The height is given in dp and applied in pixels through convertDpToPixel.
        assertEquals(convertDpToPixel(main, 300), web.layoutParams.height)
        navigate(fragment, "iapi://startwait")
        // The wait overlay is the second child of the content view, because BaseActivity adds it
        // after the layout with addContentView.
        val cover = main.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(1) }
        assertEquals(View.VISIBLE, cover.visibility)
        navigate(fragment, "iapi://stopwait")
        // One startwait matched by one stopwait brings the overlay count back to zero, which hides
        // it.
        assertEquals(View.GONE, cover.visibility)
    }

    @Test
    fun reloadBarShowsTheTimeAndReloadsThePage() {
        navigate(fragment, "iapi://showreloadbar")
        val bar = fragment.reloadBar!!
        // The bar title ends with "の状況", and the reload button asks the page to run
        // resume_reload().
        assertTrue(bar.findViewById<TextView>(R.id.reloadbar_title).text.endsWith("の状況"))
        bar.findViewById<View>(R.id.reload_button).performClick()
        assertEquals("resume_reload();", lastJs(web))
        navigate(fragment, "iapi://hidereloadbar")
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun stateQueriesAnswerThePage() {
        navigate(fragment, "iapi://islogin?callback=loggedIn")
        // Login state is answered as 1 through the callback the page named.
        assertEquals("loggedIn(1)", lastJs(web))
        navigate(fragment, "iapi://getcurrenttabindex")
        assertEquals("setCurrentTabIndex(0)", lastJs(web))
        navigate(fragment, "iapi://setcurrentinfotab")
        // setcurrentinfotab makes the page select its second tab through bindData.selectTab2().
        assertEquals("bindData.selectTab2();", lastJs(web))
        shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        navigate(fragment, "iapi://getnotificationpermission")
        // With notifications turned off, the page is told through onGetNotificationPermission().
        assertEquals("onGetNotificationPermission()", lastJs(web))
    }

    @Test
    fun savedBrowseTimeAndApiReloadOnReturn() {
        // Saving the park time replaces the far-future value that startMain stored with the
        // current time.
        navigate(fragment, "iapi://savelastbrowsetime?category_code=park")
        assertTrue(getLastBrowseTimes()["park"].toString().startsWith("20"))
        assertTrue(!getLastBrowseTimes()["park"].toString().startsWith("2099"))
        // Registering 0110 for reload is not enough by itself: returning to the screen evaluates
        // nothing yet.
        navigate(fragment, "iapi://reloadapi/0110")
        controller.pause().resume()
        settle(300)
        assertTrue(lastJs(web) != "api_reload();")
        // Once a loadapi call has completed, pausing and resuming the screen makes the page run
        // api_reload();.
        navigate(fragment, "iapi://loadapi/0110?p=%7B%7D&callback=listed")
        waitFor { lastJs(web)?.startsWith("listed(") == true }
        controller.pause().resume()
        settle(300)
        assertEquals("api_reload();", lastJs(web))
    }

    @Test
    fun linksOpenTheBrowserStoreSettingsAndLandscapePage() {
        navigate(fragment, "opens://example.org/a")
        assertEquals("https://example.org/a", started().data.toString())
        navigate(fragment, "open://example.org/b")
        assertEquals("http://example.org/b", started().data.toString())
        navigate(fragment, "openstore://")
        assertEquals("market://details?id=jp.fennelio.park", started().data.toString())
        // opennativesettings opens the app's notification settings.
        navigate(fragment, "iapi://opennativesettings")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
        navigate(fragment, "openlandscapewebpage://example.org/wide")
        val landscape = started()
        assertEquals(LandscapeWebPageActivity::class.java.name, landscape.component!!.className)
        val shown = Robolectric.buildActivity(LandscapeWebPageActivity::class.java, landscape).setup().get()
        assertEquals("https://example.org/wide", lastUrl(shown.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView))
    }

    @Test
    fun telephoneLinksCallOnlyWithPermission() {
        // Without CALL_PHONE, a tel: link first requests that permission.
        navigate(fragment, "tel:0300000001")
        val first = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.CALL_PHONE, first.requestedPermissions.single())
        @Suppress("DEPRECATION")
        main.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After a denial with the rationale flag set, the next tel: link shows an explanation, and
        // its positive button requests the permission again as a new request.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true)
        navigate(fragment, "tel:0300000001")
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertNotSame(first, shadowOf(main).lastRequestedPermission)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        // Once the permission is granted, the link starts ACTION_CALL with the tel: URI unchanged.
        navigate(fragment, "tel:0300000001")
        val call = started()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:0300000001", call.data.toString())
    }

    @Test
    fun fileLinksLoadThePageWithoutTheClearHistoryFlag() {
        // isClearHistory=true is taken out of both startFile and the loaded URL and kept as
        // doClearHistory; other query parameters stay.
        navigate(fragment, "file:///android_asset/Content_react/member/clinicTop.html?isClearHistory=true&owner_id=1001")
        assertEquals("clinicTop.html?owner_id=1001", fragment.startFile)
        assertTrue(fragment.doClearHistory)
        // The loaded page sits directly under Content_react, without the member folder of the
        // link.
        assertEquals("file:///android_asset/Content_react/clinicTop.html?owner_id=1001", lastUrl(web))
    }

    @Test
    fun resignedResetsTheMemberAndRestarts() {
        // resigned shows a dialog. Only after its positive button is pressed is the member id
        // cleared, LaunchActivity started and this screen finished.
        navigate(fragment, "iapi://resigned")
        waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals("", getMemberId())
        assertEquals(LaunchActivity::class.java.name, started().component!!.className)
        assertTrue(main.isFinishing)
    }
}
