/*
 * One ARGB colour per airspace category for the zones drawn on maps; callers replace the alpha.
 * The zone data line takes its colour from the altitude status.
 */
package pl.allarix.airspace

object AirspacePalette {
    fun color(category: AirspaceCategory): Int = when (category) {
        AirspaceCategory.PROHIBITED -> 0xFFFF1744.toInt()
        AirspaceCategory.RESTRICTED -> 0xFFFF6D00.toInt()
        AirspaceCategory.DANGER -> 0xFFFFD600.toInt()
        AirspaceCategory.CONTROLLED -> 0xFF2979FF.toInt()
        AirspaceCategory.AERODROME -> 0xFF00B8D4.toInt()
        AirspaceCategory.TEMPORARY -> 0xFFD500F9.toInt()
        AirspaceCategory.RADIO -> 0xFF00C853.toInt()
        AirspaceCategory.DRONE -> 0xFF795548.toInt()
        AirspaceCategory.INFORMATION -> 0xFF90A4AE.toInt()
        AirspaceCategory.OTHER -> 0xFFBDBDBD.toInt()
    }

    fun color(status: AirspaceAltitudeStatus): Int = when (status) {
        AirspaceAltitudeStatus.SAFE -> 0xFF69F0AE.toInt()
        AirspaceAltitudeStatus.RESTRICTED -> 0xFFFF3030.toInt()
        AirspaceAltitudeStatus.UNKNOWN -> 0xFFFFD54F.toInt()
    }
}
