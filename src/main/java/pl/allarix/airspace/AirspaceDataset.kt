/*
 * Bundles a list of airspace zones with an AirspaceFileInfo.
 */
package pl.allarix.airspace

data class AirspaceDataset(
    val zones: List<AirspaceZone>,
    val info: AirspaceFileInfo,
)
