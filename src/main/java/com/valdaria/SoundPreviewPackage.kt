/*
 * Registers the app's three native modules with React Native and supplies no view managers.
 * MainApplication adds this package to the host's package list, and each module is created with
 * the context passed in.
 */
package com.valdaria

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SoundPreviewPackage : ReactPackage {
    @Deprecated("Required by the ReactPackage API")
    override fun createNativeModules(
            reactContext: ReactApplicationContext
    ): List<NativeModule> =
            listOf(
                    SoundPreviewModule(reactContext),
                    NotificationIntentModule(reactContext),
                    AppVersionModule(reactContext),
            )

    @Deprecated("Required by the ReactPackage API")
    override fun createViewManagers(
            reactContext: ReactApplicationContext
    ): List<ViewManager<*, *>> = emptyList()
}
