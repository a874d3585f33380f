/*
 * Robolectric tests for where the launch screen sends the user. A fresh install goes to
 * registration, and a known member goes to main with the deep link and extras passed on.
 * Fake-server fields set before launch decide which alert appears: an optional update, a required
 * update, an unavailable server or an unknown host. Each test builds LaunchActivity through
 * setup(). It then waits on the base class for either the started intent or the newest alert, and
 * the asserts read that result.
 */
package jp.fennelio.park

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import jp.fennelio.park.Common.ApiTimeoutUtil
import jp.fennelio.park.Common.isUpdateCheckTime
import jp.fennelio.park.Common.resetNextUpdateCheckTime
import android.net.Uri
import jp.fennelio.park.Common.getMemberId
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.UI.LaunchActivity
import jp.fennelio.park.UI.MainActivity
import jp.fennelio.park.UI.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTestBase() {
    @Test
    fun freshInstallGoesToRegistrationWithANewUuid() {
        // The UUID is read before launch so the last assertion can prove that the launch replaced
        // it.
        val before = getUUID()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = waitForStarted(activity)
        // The started intent must be explicit, because component!! throws if it is null.
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertNotEquals(before, getUUID())
    }

    @Test
    fun knownMemberGoesToMainWithDeepLinkAndTab() {
        // Registering the device's current UUID makes the launch treat it as a known member, and
        // the returned id is later compared with the stored member id.
        val id = registerMember(getUUID())
        // tab_id is sent as the string "1", and category_code rides along, so the forwarding of
        // both extras can be checked.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("fenneliopark://open?owner_id=1001")).putExtra("tab_id", "1")
            .putExtra("category_code", "park")
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, launch).setup().get()
        val next = waitForStarted(activity)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(id.toString(), getMemberId())
        assertEquals("1001", next.data!!.getQueryParameter("owner_id"))
        // getIntExtra with a default of -1 reads 1 only if the forwarded intent holds tab_id as an
        // Int, so the string "1" must have been converted on the way.
        assertEquals(1, next.getIntExtra("tab_id", -1))
        assertEquals("park", next.getStringExtra("category_code"))
    }

    /**
     * Launches with no intent, so no deep link or tab extras reach the activity.
     */
    private fun launch() = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

    private fun button(alert: android.app.AlertDialog, which: Int) = alert.getButton(which)

    @Test
    fun optionalUpdateOffersNowOrLater() {
        // Raising only currentVersion on the fake server leads to the dismissable dialog, unlike
        // minimumVersion in the required-update test.
        server.currentVersion = "1.1.0"
        val activity = launch()
        val alert = waitForAlert()
        assertEquals("いますぐ", button(alert, DialogInterface.BUTTON_POSITIVE).text)
        // The negative choice must continue to registration and push the next check time forward,
        // so isUpdateCheckTime turns false.
        button(alert, DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(RegisterActivity::class.java.name, waitForStarted(activity).component!!.className)
        assertFalse(isUpdateCheckTime())

        // Without this reset, the second launch would skip the check and show no dialog.
        resetNextUpdateCheckTime()
        val again = launch()
        // The first alert stays the latest until a new one is shown, so the wait needs both a
        // different object and a showing dialog.
        waitFor { latestAlert() != alert && latestAlert()!!.isShowing }
        button(latestAlert()!!, DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        // The positive choice opens the store page and finishes the launch screen.
        assertEquals("market://details?id=jp.fennelio.park", shadowOf(again).nextStartedActivity.data.toString())
        assertTrue(again.isFinishing)
    }

    @Test
    fun requiredUpdateOffersOnlyTheUpdate() {
        // A minimum version on the server makes the update mandatory, so the negative button is
        // hidden rather than offered.
        server.minimumVersion = "2.0.0"
        launch()
        val alert = waitForAlert()
        assertEquals("アップデート", button(alert, DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(View.GONE, button(alert, DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun unavailableServerShowsTheInaccessibleAlertAndBlocksCalls() {
        // A 503 status leads to the inaccessible alert, and it also leaves ApiTimeoutUtil
        // reporting calls as blocked.
        server.failStatus = 503
        launch()
        assertTrue(alertMessage(waitForAlert()).contains("しばらくしてから"))
        assertFalse(ApiTimeoutUtil.isAccessible())
    }

    @Test
    fun unknownHostShowsTheNetworkAlertWithRetry() {
        // The system property points the API base at a host under .invalid, which never resolves,
        // so the request fails with a host lookup error.
        System.setProperty("park.api.base", "http://no-such-host.invalid/cloud/")
        launch()
        val alert = waitForAlert()
        assertEquals("ネットワーク接続を確認してください", alertMessage(alert))
        assertEquals("再接続", button(alert, DialogInterface.BUTTON_POSITIVE).text)
    }
}
