/*
 * Calls AppVersionModule.getInstalledVersion with a mocked promise, once for the installed test
 * package, which resolves its manifest version name, and once for a package the package manager
 * does not know, which rejects.
 */
package com.valdaria

import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.spy
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@LazyApplication(LazyLoad.ON)
class AppVersionModuleTest : AppTest() {
  @Test
  fun resolvesTheManifestVersionNameAndRejectsWhenThePackageIsUnknown() {
    val promise = promise()
    module<AppVersionModule>().getInstalledVersion(promise)
    assertEquals("1.0.0", promise.resolved())

    // The spy keeps the real context but reports a package name that is not installed, so the
    // lookup fails and the rejection's first argument is the code "app_version_unavailable".
    val unknown = spy(BridgeReactContext(app))
    doReturn("com.valdaria.missing").`when`(unknown).packageName
    val failed = promise()
    module<AppVersionModule>(unknown).getInstalledVersion(failed)
    assertEquals("app_version_unavailable", failed.settled().single().second[0])
  }
}
