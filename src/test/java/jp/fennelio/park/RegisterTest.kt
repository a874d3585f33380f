package jp.fennelio.park

import jp.fennelio.park.Common.getMemberId
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.MainActivity
import jp.fennelio.park.UI.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class RegisterTest : AppTestBase() {
    @Test
    fun policyPageRegistersAndCloseReachesMain() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.fragments.first() as BrowserFragment
        val web = fragment.binding.webView
        assertEquals("file:///android_asset/Content/1.1_policy1st.html", lastUrl(web))

        // The app calls the API and answers by running authDone(...) in the page, which is the
        // only signal waited on.
        navigate(fragment, "iapi://loadapi/0002?p=" + enc("""{"contact":"09011112222"}""") + "&callback=authDone")
        waitFor { lastJs(web)?.startsWith("authDone(") == true }
        navigate(fragment, "iapi://loadapi/0004?p=%7B%7D&callback=memberChecked")
        waitFor { lastJs(web)?.startsWith("memberChecked(") == true }
        // The member check reports not a member yet and repeats the contact number from the
        // earlier call.
        assertTrue(lastJs(web)!!.contains("\"is_member\":0") && lastJs(web)!!.contains("09011112222"))
        navigate(fragment, "iapi://loadapi/0101?p=" + enc("""{"contact":"09011112222"}""") + "&callback=created")
        waitFor { lastJs(web)?.startsWith("created(") == true }

        // Closing registration opens the main screen.
        navigate(fragment, "iapi://close")
        val next = waitForStarted(activity)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(server.members.single()["member_id"].toString(), getMemberId())
    }
}
