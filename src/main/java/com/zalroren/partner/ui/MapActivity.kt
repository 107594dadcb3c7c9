/*
 * Shows one reported position on a full-screen WebView map. onCreate reads latitude, longitude,
 * label and time from intent extras keyed by the companion constants. If either coordinate is
 * missing, it loads a short notice page and stops. Otherwise pageHtml builds a Leaflet page with a
 * marker, a circle, a bottom info bar and a geo: link, and onCreate loads that page.
 */
package com.zalroren.partner.ui

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen map of where a phone last reported a fix, drawn with Leaflet
 * and OpenStreetMap tiles inside a WebView.
 */
class MapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NaN is the default when an extra is absent, so NaN here means the caller gave no
        // coordinate; the check further down relies on that.
        val lat = intent.getDoubleExtra(EXTRA_LAT, Double.NaN)
        val lng = intent.getDoubleExtra(EXTRA_LNG, Double.NaN)
        val label = intent.getStringExtra(EXTRA_LABEL) ?: "Phone location"
        val at = intent.getStringExtra(EXTRA_AT)
        // The label also becomes the activity title.
        title = label

        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
        }
        val web = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true // Leaflet needs it.
            settings.domStorageEnabled = true
        }
        root.addView(web)
        setContentView(root)

        // One missing coordinate is enough to skip the map, since the marker and circle need both.
        if (lat.isNaN() || lng.isNaN()) {
            // No usable point: say so instead of placing a marker. loadDataWithBaseURL takes the page
            // as it is, so the '#' of the colour does not end it as a URL fragment would.
            web.loadDataWithBaseURL(
                null, "<html><body style='font-family:sans-serif;padding:24px;color:#444'>" +
                "No location has been reported for this phone yet. " +
                "Use <b>Find the phone</b> to ask it now.</body></html>",
                "text/html", "utf-8", null
            )
            // Returning here keeps NaN out of pageHtml, which writes the numbers straight into the
            // script.
            return
        }
        // Relative URLs in the generated page resolve against the tile host given as the base URL.
        web.loadDataWithBaseURL("https://tile.openstreetmap.org/", pageHtml(lat, lng, label, at), "text/html", "utf-8", null)
    }

    private fun pageHtml(lat: Double, lng: Double, label: String, at: String?): String {
        // Entity-escaped so the label is safe in page text, attributes and the popup's JS string.
        val safeLabel = label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;").replace("\\", "&#92;")
        // For a value shaped like yyyy-MM-ddTHH:mm:ss followed by fractions or a zone, take(19)
        // keeps date and time to the second and the 'T' becomes a space; a null time gives an
        // empty string.
        val seen = at?.let { "Last seen: ${it.take(19).replace('T', ' ')}" }.orEmpty()
        // Lat and lng go into the markup and script as Kotlin's Double text, the bar adds " · Last
        // seen" only when seen is not empty, and the circle's radius is 60 metres in Leaflet.
        return """
        <!DOCTYPE html><html><head>
        <meta name='viewport' content='width=device-width, initial-scale=1'/>
        <link rel='stylesheet' href='https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.min.css'/>
        <style>
          html,body,#map{height:100%;margin:0}
          #bar{position:absolute;z-index:1000;left:12px;right:12px;bottom:16px;background:#fff;border-radius:14px;
               box-shadow:0 6px 20px rgba(0,0,0,.25);padding:12px 14px;font-family:system-ui,sans-serif}
          #bar b{font-size:15px;color:#172A4A}#bar small{color:#667;display:block;margin-top:2px}
          #bar a{display:inline-block;margin-top:10px;background:#172A4A;color:#fff;text-decoration:none;
                 padding:9px 14px;border-radius:10px;font-weight:600;font-size:14px}
        </style></head><body>
        <div id='map'></div>
        <div id='bar'><b>$safeLabel</b><small>$lat, $lng${if (seen.isNotEmpty()) " · $seen" else ""}</small>
          <a href='geo:$lat,$lng?q=$lat,$lng($safeLabel)'>Open directions</a></div>
        <script src='https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.min.js'></script>
        <script>
          var map=L.map('map',{zoomControl:true}).setView([$lat,$lng],16);
          L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',
            {maxZoom:19,attribution:'© OpenStreetMap'}).addTo(map);
          L.marker([$lat,$lng]).addTo(map).bindPopup('$safeLabel').openPopup();
          L.circle([$lat,$lng],{radius:60,color:'#B23A48',fillColor:'#B23A48',fillOpacity:.12}).addTo(map);
        </script></body></html>
        """.trimIndent()
    }

    /**
     * Intent extra keys that callers must use; EXTRA_LABEL and EXTRA_AT may be left out.
     */
    companion object {
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        const val EXTRA_LABEL = "label"
        const val EXTRA_AT = "at"
    }
}
