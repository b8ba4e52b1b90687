/*
 * Formats a placemark as a one-line JSON object. Quotes become apostrophes, backslashes are
 * dropped, and descriptions stop at 60 characters.
 */
package com.zenvalin.aprsclient

object KmlPlacemarkJsonMapper : (KmlPlacemark) -> CharSequence {
    override fun invoke(p: KmlPlacemark): CharSequence {
        val name = p.name.replace("\"", "'").replace("\\", "")
        val desc = p.desc.replace("\"", "'").replace("\\", "").take(60)
        return """{"name":"$name","desc":"$desc","lat":${p.lat},"lon":${p.lon}}"""
    }
}
