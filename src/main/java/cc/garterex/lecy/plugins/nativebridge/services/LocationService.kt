/*
 * Answers one-shot location requests through the caller's completion, with either a JSON success
 * holding lat, lng, accuracy and timestamp or a coded error. With Play Services it asks the fused
 * provider for a current fix and falls back to its last location. Otherwise it subscribes to a
 * LocationManager provider on the main looper and races the first update against a timeout that
 * falls back to the last known fix.
 */
package cc.garterex.lecy.plugins.nativebridge.services

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import org.json.JSONObject

class LocationService(private val context: Context) {

    /**
     * Checked once on first use and cached for this instance, so a later change in availability is
     * not seen.
     */
    private val hasPlayServices by lazy {
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    private val fusedClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    private val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    fun getLocation(
        id: String,
        params: JSONObject,
        completion: (JSONObject) -> Unit
    ) {
        if (hasPlayServices) {
            getLocationFused(id, params, completion)
        } else {
            getLocationLegacy(id, params, completion)
        }
    }

    private fun getLocationFused(
        id: String,
        params: JSONObject,
        completion: (JSONObject) -> Unit
    ) {
        // Fused requests default to high accuracy, and any value other than low or medium,
        // including unknown strings, also maps to high.
        val priority = when (params.optString("accuracy", "high")) {
            "low" -> Priority.PRIORITY_LOW_POWER
            "medium" -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
            else -> Priority.PRIORITY_HIGH_ACCURACY
        }

        // The token source is never cancelled here, so the request runs until the fused client
        // completes it.
        val cts = CancellationTokenSource()

        fusedClient.getCurrentLocation(priority, cts.token)
            .addOnSuccessListener { location ->
                if (location != null) {
                    completion(BridgeResponse.success(id, toJson(location)))
                } else {
                    // A successful call with no fix is not yet an error, because the cached last
                    // location gets one more chance before LOCATION_UNAVAILABLE.
                    fusedLastLocation(id, completion)
                }
            }
            .addOnFailureListener { e ->
                completion(
                    BridgeResponse.error(
                        id,
                        "LOCATION_ERROR",
                        e.message ?: "Failed to get location"
                    )
                )
            }
    }

    private fun fusedLastLocation(id: String, completion: (JSONObject) -> Unit) {
        fusedClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    completion(BridgeResponse.success(id, toJson(location)))
                } else {
                    completion(
                        BridgeResponse.error(
                            id,
                            "LOCATION_UNAVAILABLE",
                            "No location available"
                        )
                    )
                }
            }
            .addOnFailureListener { e ->
                completion(
                    BridgeResponse.error(
                        id,
                        "LOCATION_ERROR",
                        e.message ?: "Failed to get last location"
                    )
                )
            }
    }

    private fun getLocationLegacy(
        id: String,
        params: JSONObject,
        completion: (JSONObject) -> Unit
    ) {
        // Timeout defaults to 10000 ms and accuracy to medium, unlike the fused path's high
        // default.
        val timeout = params.optInt("timeoutMs", 10_000).toLong()
        val accuracy = params.optString("accuracy", "medium")

        // Example: best or high selects GPS, low the passive provider, and medium or anything
        // unknown the network provider.
        val provider = when (accuracy) {
            "low" -> LocationManager.PASSIVE_PROVIDER
            "high", "best" -> LocationManager.GPS_PROVIDER
            else -> LocationManager.NETWORK_PROVIDER
        }

        val handler = Handler(Looper.getMainLooper())
        // Ensures only one completion. Whichever comes first of an update, the timeout or a
        // request failure sets this flag, and the others then return without answering. Listener
        // and timeout both run on the main looper, so their checks do not interleave.
        var hasResponded = false

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (hasResponded) return
                hasResponded = true
                // Unsubscribes so only this first fix is used, while the still-posted timeout
                // later finds the flag set and does nothing.
                locationManager.removeUpdates(this)
                completion(BridgeResponse.success(id, toJson(location)))
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }

        val timeoutRunnable = Runnable {
            if (!hasResponded) {
                hasResponded = true
                locationManager.removeUpdates(listener)

                // Only the chosen provider's cached fix is tried before reporting TIMEOUT.
                val lastKnown = locationManager.getLastKnownLocation(provider)
                if (lastKnown != null) {
                    completion(BridgeResponse.success(id, toJson(lastKnown)))
                } else {
                    completion(
                        BridgeResponse.error(
                            id,
                            "TIMEOUT",
                            "Location request timed out"
                        )
                    )
                }
            }
        }

        // Posted before subscribing, so a request that never delivers still ends after the
        // timeout.
        handler.postDelayed(timeoutRunnable, timeout)

        try {
            locationManager.requestLocationUpdates(
                provider,
                0L,
                0f,
                listener,
                Looper.getMainLooper()
            )
        } catch (e: Exception) {
            // Covers failures such as a SecurityException when location permission is missing, and
            // the flag also stops the already posted timeout from answering again.
            if (!hasResponded) {
                hasResponded = true
                completion(
                    BridgeResponse.error(
                        id,
                        "LOCATION_ERROR",
                        e.message ?: "Failed to request location"
                    )
                )
            }
        }
    }

    private fun toJson(location: Location) = JSONObject().apply {
        put("lat", location.latitude)
        put("lng", location.longitude)
        // Accuracy is widened from float to double, and timestamp is the fix time in milliseconds
        // since the epoch.
        put("accuracy", location.accuracy.toDouble())
        put("timestamp", location.time)
    }
}
