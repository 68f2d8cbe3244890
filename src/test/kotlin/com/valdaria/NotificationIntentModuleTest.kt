/*
 * Covers NotificationIntentModule's two routes for a tap payload. The payload is either held in
 * static state until JS consumes it once, or emitted at once as a "notificationIntent" device
 * event while a module bound to a live React instance exists. It also checks the listener counter
 * that addListener and removeListeners keep, read through reflection.
 */
package com.valdaria

import android.content.Intent
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@LazyApplication(LazyLoad.ON)
class NotificationIntentModuleTest : AppTest() {
  private val tap = Intent().putExtra("notification_type", "new_message").putExtra("conversation_id", "c1")
  /**
   * Missing extras become empty strings, so the map always carries all four keys.
   */
  private val payload = JavaOnlyMap.of("targetScreen", "", "type", "new_message", "conversationId", "c1", "siteId", "")

  @Test
  fun aPayloadHasAllFourKeysIsReadOnceAndSurvivesAnIntentWithoutExtras() {
    val module = module<NotificationIntentModule>()
    NotificationIntentModule.handleIntent(tap)
    // Neither an intent whose only known extra is a blank site_id nor a null intent replaces the
    // stored payload, so the first tap's values are read back below.
    NotificationIntentModule.handleIntent(Intent().putExtra("site_id", " ").putExtra("other", "x"))
    NotificationIntentModule.handleIntent(null)
    assertEquals(payload, consumePayload(module))
    assertNull(consumePayload(module))
  }

  @Test
  fun listenersCountUpAndRemovalTruncatesWithoutGoingBelowZero() {
    val module = module<NotificationIntentModule>()
    // The counter is private, so reflection reads it; only "notificationIntent" listeners raise
    // it, giving 2 here.
    val count = NotificationIntentModule::class.java.getDeclaredField("listenerCount").apply { isAccessible = true }
    module.addListener("notificationIntent")
    module.addListener("notificationIntent")
    module.addListener("otherEvent")
    assertEquals(2, count.getInt(module))
    // 1.9 is truncated to 1, so 2 becomes 1; -3.0 leaves it at 1; removing 5 from 1 stops at 0
    // rather than going negative.
    module.removeListeners(1.9)
    module.removeListeners(-3.0)
    assertEquals(1, count.getInt(module))
    module.removeListeners(5.0)
    assertEquals(0, count.getInt(module))
  }

  @Test
  fun aLiveInstanceGetsEachPayloadAsAnEventUntilInvalidated() {
    val emitter = mock(RCTDeviceEventEmitter::class.java)
    val live = spy(BridgeReactContext(app))
    doReturn(true).`when`(live).hasActiveReactInstance()
    doReturn(emitter).`when`(live).getJSModule(RCTDeviceEventEmitter::class.java)

    // The payload is stored before the module exists; creating the module on a live context emits
    // it at once, as the verify just after shows.
    NotificationIntentModule.handleIntent(tap)
    val module = module<NotificationIntentModule>(live)
    verify(emitter).emit("notificationIntent", payload)
    NotificationIntentModule.handleIntent(Intent(tap).putExtra("site_id", "s2"))
    verify(emitter).emit("notificationIntent", JavaOnlyMap.of("targetScreen", "", "type", "new_message", "conversationId", "c1", "siteId", "s2"))

    // After invalidate the module stops emitting, so the next payload goes back into storage; the
    // final read clears that static state before later tests run.
    module.invalidate()
    NotificationIntentModule.handleIntent(tap)
    verifyNoMoreInteractions(emitter)
    consumePayload(module)
  }
}
