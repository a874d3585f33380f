package jp.fennelio.park

import android.view.View
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.UI.LaunchActivity
import jp.fennelio.park.UI.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AdsAndAnalyticsTest : AppTestBase() {
    @Test
    fun theBookingPageShowsItsAdsAndTheBannerOnRequest() {
        registerMember(getUUID())
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // MainActivity is built with the exact intent LaunchActivity started, so any extras it
        // carries are kept.
        val main = Robolectric.buildActivity(MainActivity::class.java, waitForStarted(launch)).setup().get()
        settle(1000)
        assertTrue(MobileAds.isInitialized)
        val bookings = page(main, 1)
        assertEquals("unit-booking-top", bookings.adMobTopView!!.adUnitId)
        assertEquals("unit-booking-bottom", bookings.adMobBottomView!!.adUnitId)
        assertEquals(null, page(main, 0).adMobTopView)
        navigate(page(main, 0), "iapi://scrollTo?contentOffsetY=100&pixelRatio=2")

        navigate(bookings, "iapi://showad")
        assertEquals("unit-banner", bookings.bottomBannerAdView!!.adUnitId)
        assertEquals(View.VISIBLE, bookings.bottomBannerAdView!!.visibility)
        // hideadmob hides both the top and the bottom ad view of the page it is sent to.
        navigate(bookings, "iapi://hideadmob")
        assertEquals(View.GONE, bookings.adMobTopView!!.visibility)
        assertEquals(View.GONE, bookings.adMobBottomView!!.visibility)
        navigate(bookings, "iapi://scrollTo?contentOffsetY=100&pixelRatio=2")
        // After a scroll, showcontent makes the bottom ad visible again.
        navigate(bookings, "iapi://showcontent")
        assertEquals(View.VISIBLE, bookings.adMobBottomView!!.visibility)
    }

    @Test
    fun pagesWebEventsAndMembershipReachAnalytics() {
        val main = startMain()
        val analytics = firebaseAnalytics!!
        assertTrue(analytics.events.any { (name, params) ->
            name == FirebaseAnalytics.Event.SCREEN_VIEW && params!!.getString(FirebaseAnalytics.Param.SCREEN_NAME) == "iclinic.html" })
        // The value is "1" because startMain registered and saved a member before the screen was
        // built.
        assertEquals("1", analytics.userProperties["is_member"])
        navigate(page(main, 0), "iapi://sendwebevent?eventType=tap_banner&place=top")
        // The web event is the latest one logged: eventType becomes the event name, and other
        // query parameters, such as place, go into its bundle.
        val (name, params) = analytics.events.last()
        assertEquals("tap_banner", name)
        assertEquals("top", params!!.getString("place"))
    }
}
