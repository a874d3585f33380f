// Stand-in for Google Maps (play-services-maps draws only through Google Play services on a device).
// It renders a plain box and keeps what the app sets: markers, camera, ui settings, listeners.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(CameraPosition(latLng, zoom))
}

/**
 * All flags start false here, while Google Maps enables the compass, map toolbar, indoor level
 * picker and My Location button by default.
 */
class UiSettings {
    var isZoomControlsEnabled = false
    var isIndoorLevelPickerEnabled = false
    var isMapToolbarEnabled = false
    var isCompassEnabled = false
    var isMyLocationButtonEnabled = false
}

class GoogleMap internal constructor() {
    val uiSettings = UiSettings()
    val markers = mutableListOf<Marker>()
    /**
     * Null until moveCamera is called; in Google Maps the camera position is never null.
     */
    var cameraPosition: CameraPosition? = null
        private set
    /**
     * Nothing is checked here, while Google Maps throws SecurityException when location permission
     * is missing.
     */
    var isMyLocationEnabled = false
    var onInfoWindowClickListener: OnInfoWindowClickListener? = null
        private set

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker(options.title, options.snippet, options.position)
        markers.add(marker)
        return marker
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        onInfoWindowClickListener = listener
    }
}

open class SupportMapFragment : Fragment() {
    val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            text = "地図"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(200, 225, 200))
        }

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
