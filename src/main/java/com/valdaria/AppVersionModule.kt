/*
 * Exposes the installed app's version name to JavaScript through a promise by asking the package
 * manager about the app's own package.
 */
package com.valdaria

import android.content.pm.PackageManager
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppVersionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppVersionModule"

    @ReactMethod
    fun getInstalledVersion(promise: Promise) {
        try {
            // API 33 and later use the PackageInfoFlags overload; older releases fall back to the
            // deprecated int-flags form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.packageManager.getPackageInfo(
                    reactContext.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            }

            // A null versionName resolves as an empty string, not null.
            promise.resolve(packageInfo.versionName.orEmpty())
        } catch (error: Exception) {
            // Any lookup failure, such as the package not being found, rejects under this code.
            promise.reject("app_version_unavailable", error)
        }
    }
}
