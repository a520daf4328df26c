/*
 * Permission checks for the location tracker. Fine location alone gates start, while either fine
 * or coarse permission is enough for removing updates.
 */
package pl.allarix.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

fun Context.hasFineLocationPermission(): Boolean =
    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

internal fun Context.hasAnyLocationPermission(): Boolean =
    hasFineLocationPermission() ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
