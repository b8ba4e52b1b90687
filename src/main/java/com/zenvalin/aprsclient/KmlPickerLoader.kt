/*
 * Reads a KML document from a content Uri, parses its placemarks through the activity, and turns
 * them into a JSON array. It hands that array to the map WebView on the UI thread. load does the
 * reading and parsing on whatever thread calls it. Every result is posted to the UI thread: a
 * no-placemarks toast, the loaded overlay, or a parse-error toast.
 */
package com.zenvalin.aprsclient

import android.net.Uri
import android.widget.Toast

class KmlPickerLoader(private val activity: MainActivity, private val uri: Uri) {

    fun load() {
        try {
            // If the resolver returns no stream, load ends silently with no toast.
            val text = activity.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: return
            val placemarks = activity.parseKmlPlacemarks(text)
            if (placemarks.isEmpty()) {
                activity.runOnUiThread { showNoPlacemarks(activity) }
                return
            }
            // Each placemark is mapped by KmlPlacemarkJsonMapper, so two placemarks become
            // "[a,b]".
            val json = placemarks.joinToString(",", "[", "]", transform = KmlPlacemarkJsonMapper)
            activity.runOnUiThread { onKmlParsed(activity, json, placemarks) }
        } catch (e: Exception) {
            activity.runOnUiThread { showParseError(activity, e) }
        }
    }

    companion object {
        fun showNoPlacemarks(activity: MainActivity) {
            Toast.makeText(activity, "No placemarks found in KML", Toast.LENGTH_SHORT).show()
        }

        fun onKmlParsed(
            activity: MainActivity,
            json: String,
            placemarks: List<KmlPlacemark>,
        ) {
            activity.switchTab(0)
            // Drops one pair of wrapping single quotes only if both are present, then escapes the
            // JSON so it can sit inside the single-quoted JS argument below.
            val escaped = escapeJsSingleQuoted(json.removeSurrounding("'", "'"))
            activity.webView.evaluateJavascript("setKmlFeatures('$escaped');", null)
            // Set only after the features have been sent to the page.
            kmlOverlayActive = true
            Toast.makeText(activity, "${placemarks.size} KML placemarks loaded", Toast.LENGTH_SHORT).show()
        }

        fun showParseError(activity: MainActivity, e: Exception) {
            showToast("KML parse failed: ", e.message.toString(), activity, Toast.LENGTH_SHORT)
        }

        /**
         * Escapes characters that would end or break a single-quoted JavaScript string literal.
         * For example, it's becomes it\'s and a newline becomes \n. U+2028 and U+2029 are escaped
         * because JavaScript treats them as line terminators.
         */
        private fun escapeJsSingleQuoted(s: String): String {
            val sb = StringBuilder(s.length + 16)
            for (ch in s) {
                when (ch) {
                    '\\' -> sb.append("\\\\")
                    '\'' -> sb.append("\\'")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\u2028' -> sb.append("\\u2028")
                    '\u2029' -> sb.append("\\u2029")
                    else -> sb.append(ch)
                }
            }
            return sb.toString()
        }
    }
}
