/*
 * Robolectric tests of the main screen's four tabs. They cover the start page each tab loads,
 * which tab is picked at start, the notice badge and re-tap and back behaviour. They also cover
 * the update check on resume, options menu targets, and routing of deep links and notification
 * taps. Most tests use startMain and page from the base class to get the activity and the
 * BrowserFragment of a tab. They then read the WebView's last URL. Calling pause().resume() on the
 * controller makes the activity re-read server state or a replaced intent, so tests change those
 * first and resume afterwards.
 */
package jp.fennelio.park

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.google.android.material.tabs.TabLayout
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.saveLastBrowseTime
import jp.fennelio.park.Common.saveMemberId
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.MainActivity
import jp.fennelio.park.UI.OtherActivity
import jp.fennelio.park.UI.EXTRA_IS_LEGACY_HTML
import jp.fennelio.park.UI.EXTRA_START_FILE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class MainScreenTest : AppTestBase() {
    /**
     * Looks up the tab bar by id on each call, so it always reflects the current view tree.
     */
    private fun tabs(a: MainActivity) = a.findViewById<TabLayout>(R.id.tabLayout)

    /**
     * Compares drawables by the resource id they were created from, so a badge check is an id
     * equality check rather than a pixel check.
     */
    private fun iconRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun fourTabsLoadTheirStartPages() {
        val a = startMain()
        val t = tabs(a)
        // Tab order is fixed: tab index i in this list matches start page i in the list below.
        assertEquals(listOf("病院入口", "私の予約", "病院を探す", "お知らせ"), (0..3).map { t.getTabAt(it)!!.text.toString() })
        listOf("iclinic.html", "bookingList.html", "clinicSearch.html", "noticeCategoryList.html").forEachIndexed { i, file ->
            t.getTabAt(i)!!.select()
            // startsWith lets the page carry query parameters after the file name, and the label
            // names the file in a timeout message.
            waitFor(file) { lastUrl(page(a, i).binding.webView)?.startsWith("file:///android_asset/Content_react/$file") == true }
        }
    }

    @Test
    fun startTabIsTheEntranceUntilBookingsExist() {
        // Clearing the members lets startMain leave exactly one member, which the single() calls
        // below rely on.
        server.members.clear()
        val booked = startMain()
        // With no bookings the start tab is the entrance, index 0.
        waitFor("entrance") { booked.getCurrentTabIndex() == 0 }
        (server.members.single()["bookings"] as MutableList<String>).add("2026/12/24")
        // Adding a booking changes nothing until the resume makes the activity check again, and it
        // then moves to the bookings tab, index 1.
        controller.pause().resume()
        waitFor("bookings") { booked.getCurrentTabIndex() == 1 }
    }

    @Test
    fun newMessagesOpenTheNoticeTabWithABadge() {
        // With unseen notices the start tab becomes notices, index 3, and its tab icon gets the
        // badge.
        val a = startMain(seenAllNotices = false)
        waitFor("notices") { a.getCurrentTabIndex() == 3 }
        val icon = tabs(a).getTabAt(3)!!.customView!!.findViewById<ImageView>(R.id.imageView)
        // The badged icon is tab_notice_4, and clearing the badge swaps it for tab_notice_2.
        assertEquals(R.drawable.tab_notice_4, iconRes(icon))
        a.setTabNoticeBadge(false)
        assertEquals(R.drawable.tab_notice_2, iconRes(icon))
    }

    @Test
    fun reTappingTheSelectedTabReturnsToItsStartPage() {
        val a = startMain()
        val f = page(a, 0)
        // Moves tab 0 off its start page so the re-tap has something to reset.
        navigate(f, "file:///android_asset/Content_react/clinicTop.html?owner_id=1001")
        assertTrue(lastUrl(f.binding.webView)!!.contains("clinicTop.html"))
        // Tab 0 is already selected, so clicking its custom view is a re-tap, and that reloads
        // iclinic.html.
        tabs(a).getTabAt(0)!!.customView!!.performClick()
        assertTrue(lastUrl(f.binding.webView)!!.contains("iclinic.html"))
    }

    @Test
    fun backFromClinicTopGoesToTheEntranceAndFromNoticesReloads() {
        val a = startMain()
        val f = page(a, 0)
        navigate(f, "file:///android_asset/Content_react/clinicTop.html?owner_id=1001")
        // Back from clinicTop does not use WebView history. It resets startFile to the entrance
        // and loads that page.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(f.startFile!!.startsWith("iclinic.html"))
        assertTrue(lastUrl(f.binding.webView)!!.contains("iclinic.html"))

        tabs(a).getTabAt(3)!!.select()
        settle(300)
        val n = page(a, 3)
        // The notice tab gets a single history entry. Back then reloads the category list, and the
        // loaded URL still contains it afterwards.
        shadowOf(n.binding.webView).pushEntryToHistory("file:///android_asset/Content_react/noticeCategoryList.html")
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(lastUrl(n.binding.webView)!!.contains("noticeCategoryList.html"))
    }

    @Test
    fun updateCheckOnResumeOffersTheUpdate() {
        val a = startMain()
        // The version is raised after launch, so only the check done on resume can see it.
        server.currentVersion = "9.0.0"
        controller.pause().resume()
        val alert = waitForAlert()
        assertEquals("いますぐ", alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)
        alert.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        assertFalse(jp.fennelio.park.Common.isUpdateCheckTime())
        // Declining on the main screen leaves it open, unlike the launch screen's update-now path,
        // which finishes.
        assertFalse(a.isFinishing)
    }

    @Test
    fun optionsMenuOpensPagesAndThePolicyInTheBrowser() {
        val a = startMain()
        // Menu items are matched by item id: 0 opens a React page, 1 opens a legacy page, and 5
        // opens the policy as an https VIEW intent.
        a.onOptionsItemSelected(RoboMenuItem(0))
        val react = shadowOf(a).nextStartedActivity
        assertEquals(OtherActivity::class.java.name, react.component!!.className)
        assertTrue(react.getStringExtra(EXTRA_START_FILE)!!.startsWith("setIClinic.html?member_id="))
        // The default of true makes this fail if the extra is missing, not just if it is true.
        assertFalse(react.getBooleanExtra(EXTRA_IS_LEGACY_HTML, true))
        a.onOptionsItemSelected(RoboMenuItem(1))
        val legacy = shadowOf(a).nextStartedActivity
        assertEquals("5.5.1_card_no_setting.html", legacy.getStringExtra(EXTRA_START_FILE))
        // Here the default is false for the same reason: only an explicit true passes.
        assertTrue(legacy.getBooleanExtra(EXTRA_IS_LEGACY_HTML, false))
        a.onOptionsItemSelected(RoboMenuItem(5))
        val policy = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https", policy.data!!.scheme)
    }

    @Test
    fun deepLinkOpensTheRegisteredClinicsBusinessPage() {
        server.members.clear()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("fenneliopark://open?owner_id=1001"))
        // Registers the member and attaches clinic 1001 to it on the fake server, so the deep
        // link's owner counts as a registered clinic.
        val id = registerMember(getUUID())
        (server.members.single()["clinics"] as MutableList<Any>).add(mutableMapOf("owner_id" to "1001"))
        server.members.single()["member_id"] = id
        saveMemberId(id.toString())
        // A far-future browse time for all three categories keeps unseen notices from pulling the
        // start tab away from tab 0.
        listOf("park", "questionnaire", "clinic").forEach { saveLastBrowseTime(it, dateStr = "2099/01/01 00:00.00") }
        val a = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        waitFor { lastUrl(page(a, 0).binding.webView)?.contains("business.html") == true }
        // For a registered clinic the business page opens with business_no=1 added after the owner
        // id.
        assertTrue(lastUrl(page(a, 0).binding.webView)!!.contains("owner_id=1001&business_no=1"))
        // Only the latest analytics event whose name starts with "deeplink" is checked, so earlier
        // events don't matter.
        assertEquals("deeplink_open_success", firebaseAnalytics!!.events.last { it.first.startsWith("deeplink") }.first)
    }

    @Test
    fun deepLinkToAnUnregisteredClinicOpensItsRegisterPageOrWarns() {
        // Owner 1002 is not among the member's clinics, so the search tab, index 2, opens that
        // clinic's register page with the owner id after "#/".
        val a = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("fenneliopark://open?owner_id=1002")))
        waitFor { lastUrl(page(a, 2).binding.webView)?.contains("iclinicRegister.html") == true }
        assertEquals(2, a.getCurrentTabIndex())
        assertTrue(lastUrl(page(a, 2).binding.webView)!!.endsWith("#/1002"))

        // Owner 9999 matches no clinic, so the resume shows a warning alert and the app starts
        // normally.
        a.intent = Intent(Intent.ACTION_VIEW, Uri.parse("fenneliopark://open?owner_id=9999"))
        controller.pause().resume()
        assertEquals("リンク先が見つからないので通常起動します。", alertMessage(waitForAlert()))
    }

    @Test
    fun notificationTapOpensBookingsOrTheCategoryNoticePage() {
        // A tab_id of Int 0 selects the bookings tab, index 1, not tab index 0.
        val a = startMain(Intent().putExtra("tab_id", 0))
        assertEquals(1, a.getCurrentTabIndex())

        // A string tab_id of "1" with a category code opens that category's notice list in tab 3.
        a.intent = Intent().putExtra("tab_id", "1").putExtra("category_code", "clinic")
        controller.pause().resume()
        waitFor { lastUrl(page(a, 3).binding.webView)?.contains("iticket_info_categories/clinic/iticket_infos") == true }
        assertEquals(3, a.getCurrentTabIndex())
        // Opening the category page must leave the clinic's stored browse time at something other
        // than a far-future value.
        assertFalse(jp.fennelio.park.Common.getLastBrowseTimes()["clinic"].toString().startsWith("2099"))
    }
}
