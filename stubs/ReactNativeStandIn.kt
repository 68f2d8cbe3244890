// Stand-in for React Native's native runtime: Hermes, JSI, Fabric and libreactnative.so are native
// Android code that cannot load on a desktop JVM. It replaces that host only, with React Native's
// own test hooks and Mockito: SoLoader runs in test mode, the feature flags use their JVM accessor,
// the React host is a mock that records the packages it is built from and the JS components it is
// asked to render, and Arguments.createMap builds React Native's pure-Java map. Install it before
// Robolectric creates the Application (@LazyApplication); robolectric.properties instruments
// com.facebook.react.soloader, so SoLoader's merged-library mapping loads no native code.
package com.valdaria

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.SoLoader
import org.mockito.Answers.RETURNS_DEFAULTS
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic

object ReactNativeStandIn {
  /** The package list that the app built its React host from. */
  var packages: List<ReactPackage> = emptyList()
  /** The JS components that the host was asked to render, in order. */
  val renderedComponents = mutableListOf<String>()

  fun install(): AutoCloseable {
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
    packages = emptyList()
    renderedComponents.clear()
    val host =
        mock(ReactHost::class.java) { call ->
          if (call.method.name != "createSurface") return@mock RETURNS_DEFAULTS.answer(call)
          renderedComponents += call.getArgument<String>(1)
          val view = ReactRootView(call.getArgument<Context>(0))
          mock(ReactSurface::class.java) {
            if (it.method.name == "getView") view else RETURNS_DEFAULTS.answer(it)
          }
        }
    val hosts =
        mockStatic(DefaultReactHost::class.java) { call ->
          if (!call.method.name.startsWith("getDefaultReactHost")) return@mockStatic call.callRealMethod()
          @Suppress("UNCHECKED_CAST")
          packages = call.arguments[1] as List<ReactPackage>
          host
        }
    val maps =
        mockStatic(Arguments::class.java) { call ->
          if (call.method.name == "createMap") JavaOnlyMap() else call.callRealMethod()
        }
    return AutoCloseable {
      maps.close()
      hosts.close()
    }
  }
}
