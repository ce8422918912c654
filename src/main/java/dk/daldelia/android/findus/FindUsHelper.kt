/*
 * Gathers stateless map helpers. They pick the freshest known device location and give the
 * distance between two points in kilometres. They save and load a FindUsDataHolder as JSON in
 * app-private files, and find the nearest entity in a list. The last two give a fallback map
 * centre and a zoom level for the configured country. Loading never returns null: on failure it
 * returns an empty holder with its error set, so callers should check error() before trusting the
 * lists.
 */
package dk.daldelia.android.findus

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.Log

import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.findus.model.FindUsEntityInterface
import dk.daldelia.android.findus.service.FindUsAbstractService
import dk.daldelia.android.util.ObjectMapperUtils

import java.io.FileNotFoundException
import java.math.BigDecimal

object FindUsHelper {

    /**
     * Either provider may have no fix, so the result can be null.
     */
    fun getLastBestLocation(locationManager: LocationManager): Location?
    {
        val locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        var assumedLocation = locationNet
        val GPSLocationTime: Long
        val NetLocationTime: Long
        // A missing fix counts as time 0, so any real fix beats it.
        GPSLocationTime = locationGPS?.time ?: 0
        NetLocationTime = locationNet?.time ?: 0
        // GPS wins only when strictly newer; on equal times the network fix is kept. Example: GPS
        // at 1000 and network at 900 gives 100 > 0, so GPS is returned.
        if (0 < GPSLocationTime - NetLocationTime) {
            assumedLocation = locationGPS
        }
        return assumedLocation
    }

    fun calculateDistanceFromMeTo(startLatitude: Double, startLongitude: Double,
                                  endLatitude: Double, endLongitude: Double): BigDecimal {
        // Scale 1 matches the one-decimal kilometre value returned below.
        var result = BigDecimal(0.0).setScale(1)
        // A start of exactly 0,0 is treated as no known position, and 0.0 is returned without
        // measuring.
        if (startLatitude == 0.0 && startLongitude == 0.0) {
            return result
        }
        val start = Location("LOCA")
        start.latitude = startLatitude
        start.longitude = startLongitude
        val end = Location("LOCB")
        end.latitude = endLatitude
        end.longitude = endLongitude
        val distanceInMeters = start.distanceTo(end)
        // Converts metres to km and rounds half up to one decimal. Example: 1234.5 m becomes
        // 1.2345 km, then 1.2.
        result = BigDecimal(distanceInMeters.toDouble()).divide(BigDecimal(1000)).setScale(1, BigDecimal.ROUND_HALF_UP)
        return result
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. Any exception is logged and reported
     * as false.
     */
    fun saveListToDisc(context: Context, data: FindUsDataHolder?, fileName: String?): Boolean {
        var result = false
        try {
            val fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)
            ObjectMapperUtils.getObjectMapper().writeValue(fos, data)
            fos.flush()
            fos.close()
            result = true
        } catch (e: Exception) {
            Log.e(FindUsHelper::class.java.simpleName, "Error saving in FindUsHelper", e)
        }
        return result
    }

    /**
     * A missing file is logged at info level and other failures at warning level; both return the
     * fresh holder with error set to ERROR.
     */
    fun loadFromDisc(context: Context, fileName: String?): FindUsDataHolder {
        var r = FindUsDataHolder()
        try {
            val streamIn = context.openFileInput(fileName)
            val holder: FindUsDataHolder = ObjectMapperUtils.getObjectMapper().readValue(streamIn, FindUsDataHolder::class.java)
            r = holder
        } catch (e: FileNotFoundException) {
            Log.i(FindUsHelper::class.java.simpleName, "File not found in FindUsHelper", e)
            r.setError(FindUsAbstractService.ErrorEnum.ERROR)
        } catch (e: Exception) {
            r.setError(FindUsAbstractService.ErrorEnum.ERROR)
            Log.w(FindUsHelper::class.java.simpleName, "Warning getting atms and branches from FindUsHelper", e)
        }
        return r
    }

    /**
     * Linear scan that keeps the first entity with the smallest distance. A later entity replaces
     * it only when strictly closer, so ties keep the earlier one. A null or empty list gives null.
     */
    fun findClosestMarker(markers: ArrayList<out FindUsEntityInterface>?): FindUsEntityInterface? {
        if (markers != null && !markers.isEmpty()) {
            var minDistance: FindUsEntityInterface = markers[0]
            for (i in 1 until markers.size) {
                val entity = markers[i]
                if (entity.distance!!.compareTo(minDistance.distance) < 0) {
                    minDistance = entity
                }
            }
            return minDistance
        }
        return null
    }

    val locationForCountry: Location
        get() {
            // With no app configuration the code is the empty string, which falls to the default
            // branch.
            val isoCode: String? = if (MobilebankApplication.getAppConfiguration() == null) "" else MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode()

            // Without a matching country code the location keeps latitude and longitude 0,0.
            val mapLocation = Location("NOGPS")

            when(isoCode) {
                "DK" -> {
                    mapLocation.latitude = 56.384630
                    mapLocation.longitude = 11.190294
                }
                "FO" -> {
                    mapLocation.latitude = 61.940647
                    mapLocation.longitude = -6.885750
                }
                "NO" -> {
                    mapLocation.latitude = 61.452044
                    mapLocation.longitude = 9.355628
                }
                "SE" -> {
                    mapLocation.latitude = 63.123268
                    mapLocation.longitude = 17.343256
                }
                else -> {
                    //will keep 0,0
                }
            }

            return mapLocation
        }

    val zoomLevelForCountry: Float
        get() {
            val isoCode: String? = if (MobilebankApplication.getAppConfiguration() == null) "" else MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode()
            // Unknown or missing country codes give zoom 0.
            return when(isoCode) {
                "DK" -> 5.5f
                "FO" -> 6.0f
                "NO" -> 4.0f
                "SE" -> 3.5f
                else -> 0f
            }
        }
}
