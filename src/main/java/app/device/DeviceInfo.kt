/*
 * Builds a device identifier and normalized model and manufacturer names from an Android Context
 * when constructed. The id comes from SyeAPIConfig settings if set, otherwise from private
 * preferences.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import com.valvovik.sye.syeClient.SyeAPIConfig
import java.util.UUID

class DeviceInfo(context: Context) {
    companion object DeviceInfoHolder

    val deviceId: String
    val model: String
    val manufacturer: String
    val sdkVersionName: String
    val sdkVersion: Int

    init {
        val preferences: SharedPreferences = context.getSharedPreferences("SyePreferences", Context.MODE_PRIVATE)
        var deviceId = SyeAPIConfig.settings.getString("deviceId")
        // DeviceId from settings overrides any stored or created deviceId
        if (deviceId == null) {
            // With nothing stored, the fresh UUID is the default and is written back, so later
            // instances reuse it until the preferences are cleared.
            deviceId = preferences.getString("deviceId", UUID.randomUUID().toString())!!
            preferences.edit().putString("deviceId", deviceId).apply()
        }

        this.deviceId = deviceId
        val manufacturer = Build.MANUFACTURER.capitalize()
        var model = Build.MODEL
        // Strips a leading manufacturer from the model, e.g. manufacturer "Acme" and model "Acme
        // X1" give " X1", then "X1"; the match is case-sensitive against the capitalized
        // manufacturer.
        if (model.startsWith(manufacturer) && manufacturer.length <= model.length) {
            model = model.substring(manufacturer.length)
            if (model.startsWith("_") || model.startsWith(" ")) {
                model = model.substring(1)
            }
        }
        this.model = model.replace(" ", "_").capitalize()
        this.manufacturer = Build.MANUFACTURER.replace(" ", "_").capitalize()
        // Both values come from SDK_INT, e.g. 30 gives "30" and 30.
        sdkVersionName = Build.VERSION.SDK_INT.toString()
        sdkVersion = Build.VERSION.SDK_INT
        context.packageManager.apply {
            hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        }
    }
}
