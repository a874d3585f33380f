/*
 * Tests for the push service: token handling, how each payload shape is shown, and silent messages
 * that update the member on the fake server. Before each test a member is registered and its id
 * stored. Token uploads and member updates then go to the single server member that member reads.
 * receive builds a RemoteMessage from string pairs, and the asserts read shadowed notifications,
 * the server member or recorded analytics events.
 */
package jp.fennelio.park

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import jp.fennelio.park.Common.getFcmToken
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.saveMemberId
import jp.fennelio.park.UI.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTestBase() {
    /**
     * The service is created once per test instance, and JUnit makes a new instance for each test.
     */
    private val service = Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get()
    private val notifications get() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * single() fails unless the server holds exactly one member.
     */
    private val member get() = server.members.single()

    @Before
    fun logIn() = saveMemberId(registerMember(getUUID()).toString())

    /**
     * Each pair becomes a string entry in the message bundle, the same shape as incoming FCM data.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    @Test
    fun aNewTokenIsSavedAndSentOnce() {
        service.onNewToken("token-1")
        assertEquals("token-1", getFcmToken())
        waitFor { member["fcm_token"] == "token-1" }
        // The server value is overwritten. Sending the same token again must not reach the server,
        // so "seen" is still there after the pause.
        member["fcm_token"] = "seen"
        service.onNewToken("token-1")
        settle(500)
        assertEquals("seen", member["fcm_token"])
    }

    @Test
    fun aNotificationPayloadIsShownAndOpensTheLaunchScreenWithItsTab() {
        // gcm.n.e set to "1" marks a notification payload, so the title and body are shown in the
        // default channel and tapping opens LaunchActivity with the extras.
        receive("gcm.n.e" to "1", "gcm.n.title" to "予約", "gcm.n.body" to "まもなく順番です", "tab_id" to "0", "category_code" to "park")
        val shown = notifications.single()
        assertEquals("予約", shown.extras.getString("android.title"))
        assertEquals("park_default_channel", shown.channelId)
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component!!.className)
        assertEquals("0", tap.getStringExtra("tab_id"))
        assertEquals("park", tap.getStringExtra("category_code"))
        receive("gcm.n.e" to "1", "gcm.n.title" to "お知らせ", "tab_id" to "1", "category_code" to "questionnaire")
        // Both notifications stay, each with its own tab_id, so the second tap intent did not
        // replace the first.
        assertEquals(listOf("0", "1"), notifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("tab_id") }.sorted())
    }

    @Test
    fun ncmbMessagesAreShownWithATitleAndSilentOtherwise() {
        // An NCMB push with a title is shown, and its text comes from the message key.
        receive("com.nifcloud.mbaas.PushId" to "p1", "title" to "お知らせ", "message" to "新着があります", "tab_id" to "1")
        assertEquals("新着があります", notifications.single().extras.getString("android.text"))
        // This NCMB push has no title, so nothing new is shown, but its data asking for
        // send_fcm_token updates the member.
        receive("com.nifcloud.mbaas.PushId" to "p2", "com.nifcloud.mbaas.Data" to """{"send_fcm_token":1}""")
        assertEquals(1, notifications.size)
        waitFor { member["user_agent"] != null }
        val events = firebaseAnalytics!!.events.map { it.first }
        assertTrue(events.containsAll(listOf("received_ncmb_notification", "received_silent_notification", "send_fcm_token_by_silent_notification")))
    }

    @Test
    fun aPlainSilentMessageUpdatesTheMemberOnlyWhenAsked() {
        // A message with none of the known keys changes nothing on the member.
        receive("other" to "x")
        settle(300)
        assertEquals(null, member["user_agent"])
        receive("send_fcm_token" to "1")
        waitFor { member["user_agent"] != null }
    }
}
