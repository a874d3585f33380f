/*
 * Checks rules that hold outside any single screen: what MainApplication.onCreate keeps or
 * migrates (the UUID, an older UUID file, old per-category browse keys), and foreground tracking
 * through ProcessLifecycleOwner. It also covers the update-check time, numbers read from
 * notification data, and the API back-off wait read from saved startup JSON. Each test calls the
 * real functions against saved state that AppTestBase cleared.
 */
package jp.fennelio.park

import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import jp.fennelio.park.Common.ApiTimeoutUtil
import jp.fennelio.park.Common.getIsApplicationForeground
import jp.fennelio.park.Common.getLastBrowseTimes
import jp.fennelio.park.Common.getNumberFromRemoteNotification
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.isUpdateCheckTime
import jp.fennelio.park.Common.lastBrowseTime
import jp.fennelio.park.Common.loadText
import jp.fennelio.park.Common.reset
import jp.fennelio.park.Common.saveLastBrowseTime
import jp.fennelio.park.Common.saveNextUpdateCheckTime
import jp.fennelio.park.Common.saveText
import jp.fennelio.park.UI.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Date

class ApplicationAndRulesTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun startKeepsTheUuidAndTakesOverAnOldUuidFile() {
        // Running onCreate on an app that already has a saved UUID leaves that UUID as it is.
        val uuid = getUUID()
        app.onCreate()
        assertEquals(uuid, getUUID())

        reset()
        // After reset no UUID is saved, so the one in the old uuid file is taken over into saved
        // text and the file is deleted.
        val file = File(app.filesDir, "uuid").apply { writeText("old-file-uuid") }
        app.onCreate()
        assertEquals("old-file-uuid", loadText("uuid"))
        assertFalse(file.exists())
    }

    @Test
    fun startMovesOldLastBrowseKeys() {
        // These browse times sit under the old per-category keys; onCreate moves them into one
        // map.
        saveText("park_last_browse_time", "2026/12/01 10:00.00")
        saveText("clinic_last_browse_time", "2026/12/02 11:00.00")
        app.onCreate()
        // A category with no old key shows up with an empty string, and each old key is emptied
        // after the move.
        assertEquals(mapOf("park" to "2026/12/01 10:00.00", "questionnaire" to "", "clinic" to "2026/12/02 11:00.00"), getLastBrowseTimes())
        assertEquals("", loadText("park_last_browse_time"))
        assertTrue(lastBrowseTime.startsWith("&last_browse_times="))
    }

    @Test
    fun foregroundStateFollowsTheProcessLifecycle() {
        // The process owner is one per JVM: forget the activities earlier tests left started
        val owner = ProcessLifecycleOwner.get()
        // Private counters and flags are set back to the state where no activity has started or
        // resumed; the names are the library's private fields.
        listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        (owner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Starting and resuming LaunchActivity moves the process to the foreground at once.
        assertTrue(getIsApplicationForeground())
        launch.pause().stop()
        // ProcessLifecycleOwner reports the stop only after a short delay, so the looper is
        // advanced a full second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(getIsApplicationForeground())
    }

    @Test
    fun updateCheckTimeComesWhenNoneIsStoredOrItHasPassed() {
        assertTrue(isUpdateCheckTime())
        // Saves a next check time that is still ahead, so the check is not yet due.
        saveNextUpdateCheckTime()
        assertFalse(isUpdateCheckTime())
        // A saved time already in the past makes the check due again.
        saveText("next_update_check_time", "2020/01/01 00:00.00")
        assertTrue(isUpdateCheckTime())
        // These last checks cover lastBrowseTime: it is empty with no saved time, then starts with
        // '&' once one category is saved.
        assertEquals("", lastBrowseTime)
        saveLastBrowseTime("park", Date())
        assertTrue(lastBrowseTime.startsWith("&"))
    }

    @Test
    fun notificationNumbersAreReadAsNumbersOrNumericText() {
        val extras = Bundle().apply { putInt("a", 1); putString("b", "0"); putString("c", "x") }
        // Covers each branch in turn: an Int, numeric text, non-numeric text, and a missing key.
        assertEquals(1, getNumberFromRemoteNotification(extras, "a"))
        assertEquals(0, getNumberFromRemoteNotification(extras, "b"))
        assertNull(getNumberFromRemoteNotification(extras, "c"))
        assertNull(getNumberFromRemoteNotification(extras, "d"))
    }

    @Test
    fun callsWaitAfterATimeoutForTheStartupChecksWaitTime() {
        ApiTimeoutUtil.setLastErrorTime(Date())
        // An error that happened just now falls inside any wait.
        assertFalse(ApiTimeoutUtil.isAccessible())
        ApiTimeoutUtil.setLastErrorTime(Date(System.currentTimeMillis() - 10_000))
        // Ten seconds later access is still blocked, because with no saved startup JSON the wait
        // is the 60-second default.
        assertFalse(ApiTimeoutUtil.isAccessible())
        saveText("0000.json", """{"status":{"current_datetime":"","return_code":0,"error_message":""},"member":{"is_member":0},
            "application_info":{"application_version":"1.0.0","update_required_flg":2},"dfp_infos":[],
            "timeout_setting":{"appli_timeout":30,"http_access_wait_time":5}}""")
        // With http_access_wait_time 5 saved, 10000 ms is past the 5000 ms wait. The JSON is read
        // on each call, so no restart is needed.
        assertTrue(ApiTimeoutUtil.isAccessible())
    }
}
