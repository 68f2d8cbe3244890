/*
 * Checks that SoundPreviewPackage creates exactly three native modules for the host, with these
 * names and in this order.
 */
package com.valdaria

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@LazyApplication(LazyLoad.ON)
class SoundPreviewPackageTest : AppTest() {
  @Test
  fun handsTheThreeModulesToTheHost() {
    assertEquals(listOf("SoundPreviewModule", "NotificationIntentModule", "AppVersionModule"), modules().map { it.name })
  }
}
