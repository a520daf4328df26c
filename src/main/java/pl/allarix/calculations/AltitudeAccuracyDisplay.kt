/*
 * Turns a GPS fix into a short label, an ARGB colour and a spoken-style description of its
 * vertical accuracy, with separate results for an inactive or stale fix and for missing accuracy
 * data.
 */
package pl.allarix.calculations

import pl.allarix.model.GeoPosition

data class AltitudeAccuracyDisplay(val value: String, val color: Int, val description: String) {
    companion object {
        fun from(position: GeoPosition?, gpsActive: Boolean, nowMillis: Long): AltitudeAccuracyDisplay {
            // A fix counts as current from 5 s ahead of now to 15 s old, so clock skew between fix
            // and device is tolerated.
            if (!gpsActive || position == null || nowMillis - position.timestampMillis !in -5_000..15_000) {
                return AltitudeAccuracyDisplay("GPS NIEAKT.", 0xFFFFC107.toInt(), "Brak aktualnego pomiaru GPS")
            }

            val verticalAccuracy = position.verticalAccuracyMeters
                ?.takeIf { position.altitudeMeters.isFinite() && it.isFinite() && it >= 0.0 }
                ?: return AltitudeAccuracyDisplay("BRAK DANYCH", 0xFFB0C8D3.toInt(), "GPS nie podaje dokładności wysokości")

            // Rounds up and never shows less than 1 m, e.g. 0.3 gives ±1 m and 4.2 gives ±5 m.
            val roundedAccuracy = kotlin.math.ceil(verticalAccuracy).toLong().coerceAtLeast(1L)
            // The bands use the unrounded value, so 4.5 shows ±5 m in the first band while 5.5
            // shows ±6 m in the second.
            val color = when {
                verticalAccuracy <= 5.0 -> 0xFF69F0AE.toInt()
                verticalAccuracy <= 15.0 -> 0xFFFFC107.toInt()
                else -> 0xFFFF7272.toInt()
            }
            return AltitudeAccuracyDisplay(
                value = "±$roundedAccuracy m",
                color = color,
                description = "Szacowany błąd wysokości GPS plus minus $roundedAccuracy metrów, poziom ufności 68 procent",
            )
        }
    }
}
