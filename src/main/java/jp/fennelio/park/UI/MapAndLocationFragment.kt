/*
 * Shows a Google map of clinics over a WebView and feeds the device location to both the map and
 * page scripts. Location access runs as a chain: locationStart checks that the GPS provider is on,
 * then checks the runtime permission, and only then registers this fragment for updates. The
 * permission is asked for through requestLocation and the launcher, and a grant calls
 * locationStart again. showMap inflates the map layout once and hands the map to onMapReady, which
 * places the camera, loads clinics in a coroutine and adds markers on the main thread. Marker taps
 * reach mapSelectClinic, and two one-shot flags let onLocationChanged act only on the first fix
 * after each is set.
 */
package jp.fennelio.park.UI

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.fennelio.park.Action.BrowserAction
import jp.fennelio.park.Common.evaluateJavascript
import jp.fennelio.park.Common.getClinicList
import jp.fennelio.park.Common.getMemberId
import jp.fennelio.park.Common.getMinDate
import jp.fennelio.park.Common.getUUID
import jp.fennelio.park.Common.convertDpToPixel
import jp.fennelio.park.Common.showAlertWithCloseButton
import jp.fennelio.park.Model.Clinic0300
import jp.fennelio.park.R
import jp.fennelio.park.databinding.FragmentBrowserBinding
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

open class MapAndLocationFragment : TabBaseFragment(), LocationListener, OnMapReadyCallback {
    protected var _binding : FragmentBrowserBinding? = null
    /**
     * Throws a NullPointerException whenever _binding is null.
     */
    val binding: FragmentBrowserBinding get() = _binding!!

    /**
     * Assigned by isEnableDeviceLocation and onMapReady and cleared by locationStop; the posted
     * registration in locationStart does nothing while it is null.
     */
    var locationManager : LocationManager? = null
    /**
     * Runs posted work on the main thread: location registration and removal, marker creation, and
     * the 500 ms retries of onMapReady.
     */
    val mHandler = Handler(Looper.getMainLooper())
    /**
     * Set by onMapReady when no last known fix exists; the next onLocationChanged moves the camera
     * there and clears it.
     */
    private var isWait1stLocForMap = false
    /**
     * One-shot request from the page: the next fix is passed to the script getLocation(lat, lng)
     * and the flag is cleared.
     */
    var isWait1stLocForKeyword = false
    /**
     * True from launching the permission dialog until its result is handled; it blocks a second
     * launch and makes onMapReady wait.
     */
    var isDuringRequestPermission = false
    /**
     * Time of the last permission prompt; it limits prompts to one per five minutes and is reset
     * to null once permission is granted.
     */
    private var lastAppPermissionConfirmDate : Date? = null
    /**
     * Same five-minute throttle for the alert asking to turn on device location; cleared whenever
     * GPS is found enabled.
     */
    private var lastDevicePermissionConfirmDate : Date? = null
    var isLegacyHtml = false
    private lateinit var map: GoogleMap
    internal var mapLayout : FrameLayout? = null
    private var mapFragment : SupportMapFragment? = null
    /**
     * Latest clinic list; each marker's tag is an index into it.
     */
    private var clinics : List<Clinic0300>? = null

    /**
     * Registered as a field initializer because the Activity Result API needs launchers registered
     * before the fragment is started.
     */
    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions -> // ユーザーが許可or拒否を選択したダイアログが閉じた後の処理
        when {
            // A missing entry counts as denied.
            permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false -> {
                isDuringRequestPermission = false
                // Re-enters locationStart, which now passes the permission check and registers
                // updates.
                locationStart()
            }
            else -> {
                showAlertWithCloseButton(
                    requireActivity(),
                    "位置情報サービスがOFFになっています",
                    "クリニック検索にデバイスの位置情報が必要です。位置情報サービスがOFFの場合クリニック検索が正しく動作しません。",
                    "閉じる"
                ) {
                    // The flag is cleared only after the alert closes, so onMapReady keeps
                    // deferring while it shows; the script is then called without coordinates.
                    isDuringRequestPermission = false
                    // アラート終了後のコールバック
                    evaluateJavascript(binding.webView, "getLocation()")
                }
            }
        }
    }

    fun requestLocation() {
        // Ignored while a dialog is already open; below API 23, or with permission already
        // granted, nothing is launched.
        if(isDuringRequestPermission) return

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            isDuringRequestPermission = true
            locationPermissionRequest.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            ))
        }
    }

    fun isEnableDeviceLocation(isShowAlert : Boolean = true): Boolean {
        // Only the GPS provider is checked, so a device with network location alone counts as off;
        // locationManager is (re)created as a side effect.
        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsProvider = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        if(gpsProvider) {
            // Clearing the stamp lets the next off state alert without waiting.
            lastDevicePermissionConfirmDate = null
            return true
        } else {
            // 最終表示確認から5分以上の場合のみ表示する
            var ableDate = getMinDate()
            // Example: an alert at 10:00 gives ableDate 10:05, so a call at 10:03 stays silent and
            // one at 10:06 alerts and moves the stamp to 10:06.
            if(lastDevicePermissionConfirmDate != null) {
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                calendar.time = lastDevicePermissionConfirmDate!!
                calendar.add(Calendar.MINUTE, 5)
                ableDate = calendar.time
            }
            val today = Date()

            // With isShowAlert false the stamp is left alone, so silent checks don't delay the
            // next alert.
            if(isShowAlert && today > ableDate) {
                lastDevicePermissionConfirmDate = today

                showAlertWithCloseButton(
                    requireActivity(),
                    "位置情報サービスをONにしてください",
                    "クリニック検索にデバイスの位置情報が必要です。デバイスの位置情報サービスをONにしてください",
                    "閉じる"
                )
            }
            return false
        }
    }

    fun locationStart() {
        // Does nothing once the fragment is detached from its activity.
        if(activity == null) return

        // The device check comes first; it also supplies the locationManager used below.
        if(!isEnableDeviceLocation()) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ActivityCompat.checkSelfPermission(
                requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            var ableDate = getMinDate()
            if(lastAppPermissionConfirmDate != null) {
                // アラート出す間隔を調整し、最後に出してから5分以上経ったらだす。
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"), Locale.JAPAN)
                calendar.time = lastAppPermissionConfirmDate!!
                calendar.add(Calendar.MINUTE, 5)
                ableDate = calendar.time
            }
            val today = Date()

            // Within five minutes of the last prompt the call returns without asking again.
            if(today > ableDate) {
                lastAppPermissionConfirmDate = today
                requestLocation()
            }
            return
        }
        // Permission is granted, so the throttle restarts for any later revocation.
        lastAppPermissionConfirmDate = null

        // ロケーションの設定 (10分/50m以内の移動で更新)
        mHandler.post {
            // Posted to the main thread because this requestLocationUpdates overload delivers
            // callbacks on the calling thread's Looper.
            locationManager?.let { locationManager ->
                if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    // 60000*10 ms is 600,000 ms; both providers may be registered, so this
                    // listener can receive fixes from each.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000*10, 50f, this)
                if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000*10, 50f, this)
            }
        }
    }

    fun locationStop() {
        if(activity == null) return

        // Removal is skipped only when neither fine nor coarse location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // ロケーション更新を消す
        mHandler.post {
            // Posted through the same handler as the registration in locationStart, so a stop
            // right after a start removes what that start added; nulling the manager makes the
            // next locationStart fetch it again.
            locationManager?.run {
                removeUpdates(this@MapAndLocationFragment)
                locationManager = null
            }
        }
    }

    /**
     * Overlays the map on the WebView; the x, y, w and h query parameters must all be present or
     * the call is ignored.
     */
    fun showMap(uri : Uri) {
        val x = uri.getQueryParameter("x")
        val y = uri.getQueryParameter("y")
        val w = uri.getQueryParameter("w")
        val h = uri.getQueryParameter("h")
        if(x == null || y == null || w == null || h == null) return
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        // Once built, the layout and map fragment are reused rather than inflated again.
        if(mapLayout != null && mapFragment != null) {
            // 生成済み→表示してマップを再設定する
            mapLayout!!.visibility = View.VISIBLE
            // Until the first onMapReady has stored the map, its pending callback sets it up.
            if (::map.isInitialized) onMapReady(map)
            return
        }

        // Inflated with contentScrollView only for layout parameters; it is attached to the
        // WebView below.
        mapLayout = requireActivity().layoutInflater.inflate(R.layout.layout_maps, binding.contentScrollView, false) as FrameLayout

        // The cast throws if the activity's fragment manager has no fragment with this id.
        mapFragment = requireActivity().supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        if(activity is RegisterActivity) {
            mapFragment!!.also {
                // 上に60dpのマージンをとる
                val layoutParams = it.requireView().layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(0, convertDpToPixel(requireContext(), 60), 0, 0)
                it.requireView().layoutParams = layoutParams
            }
        }

        // onMapReady is called later with the map; until then map stays uninitialized.
        mapFragment!!.getMapAsync(this)
        binding.webView.addView(mapLayout)

        // The WebView's height is fixed to the view pager's current height.
        binding.webView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, binding.viewPager.height)
    }

    fun hideMap() {
        // layoutが生成済み→隠す
        mapLayout?.let {
            // Only hidden, so showMap can show it again without rebuilding.
            it.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // While a permission dialog is open, retries every 500 ms with the same map until the flag
        // clears.
        if(isDuringRequestPermission) {
            mHandler.postDelayed({
                onMapReady(googleMap)
            }, 500)
            return
        }

        // Fixed starting view at zoom 7, used until a device location is known.
        val targetPosition = LatLng(35.39291572, 139.44288869)

        val cameraBuilder: CameraPosition.Builder = CameraPosition.builder()
        cameraBuilder.target(targetPosition) //←注目位置

        cameraBuilder.zoom(7.0f)
        val newCameraPosition = cameraBuilder.build()
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(newCameraPosition)
        map = googleMap
        map.uiSettings.isZoomControlsEnabled = true
        map.uiSettings.isIndoorLevelPickerEnabled = true
        map.uiSettings.isMapToolbarEnabled = true
        map.uiSettings.isCompassEnabled = true
        map.uiSettings.isMyLocationButtonEnabled = true
        map.moveCamera(cameraUpdate)

        // マップのデータを取得して表示する
        GlobalScope.launch {
            // Fetched in a coroutine off the main thread; a null result leaves the map without
            // markers.
            val clinicList = getClinicList(this@MapAndLocationFragment)
            clinicList?.let {
                clinics = it.clinics
                // Marker creation goes back to the main thread, where GoogleMap must be used.
                mHandler.post {
                    clinics?.forEachIndexed  { i, clinic ->
                        if(clinic.longitude != null && clinic.latitude != null) {
                            // Clinics lacking coordinates are skipped, but i still counts them, so
                            // each tag stays the clinic's position in the list; a null clinic_name
                            // throws here.
                            val marker = map.addMarker(MarkerOptions()
                                .title(clinic.clinic_name!!.replace("<br>", " "))
                                .snippet(clinic.address)
                                .position(LatLng(clinic.latitude!!.toDouble(), clinic.longitude!!.toDouble())))
                            // The info window listener below reads this index back through
                            // clinics!!, which is already set because markers are only added after
                            // it.
                            marker?.tag = i
                        }
                    }
                }
            }
        }

        // 吹き出しタップしたときのイベント
        map.setOnInfoWindowClickListener { marker ->
            mapSelectClinic( clinics!![marker.tag as Int])
        }

        // A silent check: no alert, just no my-location layer when GPS is off.
        if(!isEnableDeviceLocation(false)) {
            // デバイスの位置情報機能off→マップ上に現在位置表示もしない
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        map.isMyLocationEnabled = true
        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only with GPS on: the last GPS fix is preferred, the network fix is the fallback, and
        // with neither the camera waits for the first update from locationStart's registration.
        locationManager?.run {
            if(isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                val gpsLoc = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val networkLoc = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                val loc = gpsLoc ?: networkLoc
                if(loc != null) {
                    // 現在の位置へ移動
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(loc.latitude, loc.longitude), 14.0f))
                } else {
                    isWait1stLocForMap = true
                }
            }
        }
    }

    // マップからの選択
    private fun mapSelectClinic(clinic: Clinic0300) {
        // Opens a registration page for the clinic's owner_id in the WebView; only a
        // BrowserFragment loads it, though the map is hidden either way.
        if(!isLegacyHtml) {
            val startPage = "iclinicRegister.html?member_id=${getMemberId()}&uuid=${getUUID()}#/${clinic.owner_id}"
            hideMap()

            val browserAction = BrowserAction(mainApplication.mainActivity)
            if(this is BrowserFragment) {
                startFile = startPage
                browserAction.loadStartPage(this)
            }
        } else {
            // The legacy path hands the whole clinic to the page as a JSON object literal in the
            // script call.
            val clinicParams = Json.encodeToString(Clinic0300.serializer(), clinic)
            evaluateJavascript(binding.webView, "load_16_iclinic_search_select_mark($clinicParams)")
        }
    }

    override fun onLocationChanged(location: Location) {
        Log.d("debug", "MapAndLocationFragment::onLocationChanged()")
        // Every fix from either provider arrives here; each flag makes its action run only on the
        // first fix after it was set.
        if(isWait1stLocForMap) {
            isWait1stLocForMap = false
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 14.0f))
        }

        if(isWait1stLocForKeyword) {
            isWait1stLocForKeyword = false
            // Unlike the denied-permission path, which calls getLocation() with no arguments, this
            // passes the coordinates.
            evaluateJavascript(binding.webView, "getLocation(${location.latitude}, ${location.longitude});")
        }
    }
    /**
     * Provider changes are ignored; registrations made in locationStart stay as they are.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    @Deprecated("API30以降では呼び出されず非推奨。30未満で使用する際はオーバーライド") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
