package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The autolinked packages, which React Native's Gradle plugin generates in a Gradle build. This
 * app autolinks no library, so the list holds only React Native's core package.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
