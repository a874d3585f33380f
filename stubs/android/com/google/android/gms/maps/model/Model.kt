// Stand-in for Google Maps' model classes (see com/google/android/gms/maps/Maps.kt beside it).
package com.google.android.gms.maps.model

/**
 * Values are kept as given, while Google Maps clamps latitude to -90..90 and wraps longitude into
 * -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng?, val zoom: Float) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f

        fun target(target: LatLng) = apply { this.target = target }

        fun zoom(zoom: Float) = apply { this.zoom = zoom }

        fun build() = CameraPosition(target, zoom)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class MarkerOptions {
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var position: LatLng? = null
        private set

    fun title(title: String?) = apply { this.title = title }

    fun snippet(snippet: String?) = apply { this.snippet = snippet }

    fun position(position: LatLng) = apply { this.position = position }
}

class Marker(val title: String?, val snippet: String?, val position: LatLng?) {
    var tag: Any? = null
}
