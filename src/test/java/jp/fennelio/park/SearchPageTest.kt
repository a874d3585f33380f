package jp.fennelio.park

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.maps.SupportMapFragment
import jp.fennelio.park.UI.BrowserFragment
import jp.fennelio.park.UI.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SearchPageTest : AppTestBase() {
    private lateinit var main: MainActivity
    private lateinit var fragment: BrowserFragment
    /**
     * Fetched on each access, so the shadow's state changes apply to the same system service the
     * app uses.
     */
    private val locations get() = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun openSearchTab() {
        main = startMain()
        main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        // The pause lets the selected tab build its page before page() reads it.
        settle(300)
        fragment = page(main, 2)
    }

    @Test
    fun mapShowsAMarkerPerClinicAndItsInfoWindowOpensRegistration() {
        navigate(fragment, "iapi://mapshow?x=0&y=0&w=320&h=400")
        // Showing the map twice must still leave one marker per clinic, two in all.
        navigate(fragment, "iapi://mapshow?x=0&y=0&w=320&h=400")
        val map = (main.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
        waitFor("markers") { map.markers.size == 2 }
        assertEquals(listOf("さくら内科 クリニック", "みなと小児科"), map.markers.map { it.title })
        // Clicking the second marker's info window opens that clinic's register page with its
        // owner id after "#/".
        map.onInfoWindowClickListener!!.onInfoWindowClick(map.markers[1])
        assertTrue(lastUrl(fragment.binding.webView)!!.contains("iclinicRegister.html?member_id="))
        assertTrue(lastUrl(fragment.binding.webView)!!.endsWith("#/1002"))
        navigate(fragment, "iapi://maphide")
        // maphide hides the map container instead of removing it.
        assertEquals(android.view.View.GONE, fragment.mapLayout!!.visibility)
    }

    @Test
    fun getLocationAnswersTheLastFixOrNothingWhenOff() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.5; longitude = 139.5; time = System.currentTimeMillis() }
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        navigate(fragment, "iapi://getlocation")
        // With a fix, the page gets getLocation with latitude and longitude and a trailing
        // semicolon.
        assertEquals("getLocation(35.5, 139.5);", lastJs(fragment.binding.webView))

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        navigate(fragment, "iapi://getlocation")
        // With GPS off, getLocation() is called with no arguments and no semicolon.
        assertEquals("getLocation()", lastJs(fragment.binding.webView))
    }

    @Test
    fun deviceLocationAlertComesAtMostEveryFiveMinutes() {
        // With the provider off, turning location on shows the alert asking to enable location
        // services.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        fragment.toggleLocationAcquisition()
        val first = waitForAlert()
        assertEquals("位置情報サービスをONにしてください", shadowOf(first).title)
        first.dismiss()
        fragment.toggleLocationAcquisition()
        settle(100)
        // A second toggle right after dismissing shows no new alert, so the first stays the
        // latest.
        assertEquals(first, latestAlert())
    }
}
