package jp.fennelio.park

import android.content.Intent
import jp.fennelio.park.Common.ApiTimeoutUtil
import jp.fennelio.park.Common.checkMaintenance
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.saveMemberId
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.EXTRA_IS_LEGACY_HTML
import jp.fennelio.park.UI.EXTRA_START_FILE
import jp.fennelio.park.UI.OtherActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class ApiTest : AppTestBase() {
    private lateinit var fragment: BrowserFragment
    private val web get() = fragment.binding.webView
    private val families get() = server.members.single()["families"] as List<Map<String, Any?>>

    @Before
    fun openFamilyPage() {
        // The member is both registered on the server and saved as the app's member id, so API
        // calls run as that member.
        saveMemberId(registerMember(getUUID()).toString())
        val intent = Intent().putExtra(EXTRA_START_FILE, "5.6.1_family_list.html").putExtra(EXTRA_IS_LEGACY_HTML, true)
        val activity = Robolectric.buildActivity(OtherActivity::class.java, intent).setup().get()
        fragment = activity.supportFragmentManager.fragments.first() as BrowserFragment
    }

    private fun call(name: String, param: String): String {
        // The callback name includes the API name, so a result left by an earlier call with
        // another name cannot satisfy the wait.
        val callback = "done$name"
        navigate(fragment, "iapi://loadapi/$name?p=${enc(param)}&callback=$callback")
        waitFor(name) { lastJs(web)?.startsWith("$callback(") == true }
        return lastJs(web)!!
    }

    @Test
    fun getPostPutAndDeleteChangeTheServersStateAndCallBack() {
        // The trailing comma in the match checks that age comes back as the integer 12, not 12.0,
        // and is not the last field.
        assertTrue(call("0111", """{"member_id":"","name":"花子","age":12}""").contains("\"age\":12,"))
        val id = families.single()["id"].toString()
        // After 0111 the server holds one family; 0110 returns it, 0112 renames it and 0113
        // removes it, each checked against the server's list.
        assertTrue(call("0110", "{}").contains("花子"))
        call("0112", """{"id":"$id","name":"太郎"}""")
        assertEquals("太郎", families.single()["name"])
        call("0113", """{"id":"$id"}""")
        assertTrue(families.isEmpty())
    }

    @Test
    fun anUnknownApiNameCallsNothingBack() {
        navigate(fragment, "iapi://loadapi/0999?p=%7B%7D&callback=never")
        // Nothing can be waited for, so the test settles for half a second and then expects that
        // no JavaScript has run.
        settle(500)
        assertNull(lastJs(web))
    }

    @Test
    fun timeoutStatusesShowTheInaccessibleAlert() {
        server.failStatus = 502
        navigate(fragment, "iapi://loadapi/0110?p=%7B%7D&callback=never")
        assertTrue(alertMessage(waitForAlert()).contains("しばらくしてから"))
        // The 502 recorded an error time, so the back-off now blocks access; AppTestBase clears it
        // before each test.
        assertFalse(ApiTimeoutUtil.isAccessible())
        assertNull(lastJs(web))
    }

    @Test
    fun maintenanceIsReportedOnlyWhileTheServerIsInIt() {
        // checkMaintenance gives null while the server has no maintenance message, and the message
        // itself once one is set.
        assertNull(runBlocking { checkMaintenance() })
        server.maintenanceMessage = "ただいまメンテナンス中です"
        assertEquals("ただいまメンテナンス中です", runBlocking { checkMaintenance() })
    }
}
