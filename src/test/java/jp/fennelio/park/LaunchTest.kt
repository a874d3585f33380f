package jp.fennelio.park

import android.content.Intent
import android.net.Uri
import jp.fennelio.park.Common.getMemberId
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.UI.LaunchActivity
import jp.fennelio.park.UI.MainActivity
import jp.fennelio.park.UI.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric

class LaunchTest : AppTestBase() {
    @Test
    fun freshInstallGoesToRegistrationWithANewUuid() {
        val before = getUUID()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = waitForStarted(activity)
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertNotEquals(before, getUUID())
    }

    @Test
    fun knownMemberGoesToMainWithDeepLinkAndTab() {
        val id = registerMember(getUUID())
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("fenneliopark://open?owner_id=1001")).putExtra("tab_id", "1")
            .putExtra("category_code", "park")
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, launch).setup().get()
        val next = waitForStarted(activity)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(id.toString(), getMemberId())
        assertEquals("1001", next.data!!.getQueryParameter("owner_id"))
        assertEquals(1, next.getIntExtra("tab_id", -1))
        assertEquals("park", next.getStringExtra("category_code"))
    }
}
