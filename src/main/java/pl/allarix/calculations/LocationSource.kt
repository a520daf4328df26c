/*
 * Origin of a location fix; GPS fixes suppress recent network fixes.
 */
package pl.allarix.calculations

enum class LocationSource { GPS, NETWORK }
