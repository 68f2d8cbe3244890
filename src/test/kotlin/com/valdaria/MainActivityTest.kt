/*
 * Launches MainActivity through Robolectric and reads, via NotificationIntentModule, the payload
 * JS would get. A tap turns the four extras into map keys, and the payload is handed out once. A
 * later onNewIntent replaces both the activity's intent and the pending payload, and a launcher
 * start leaves no payload.
 */
package com.valdaria

import android.content.Intent
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@LazyApplication(LazyLoad.ON)
class MainActivityTest : AppTest() {
  /**
   * The intent a notification tap delivers; only conversation_id differs between taps.
   */
  private fun tap(conversationId: String) =
      Intent(app, MainActivity::class.java)
          .putExtra("notification_type", "new_message")
          .putExtra("conversation_id", conversationId)
          .putExtra("site_id", "s1")
          .putExtra("target_screen", "conversation")

  @Test
  fun aNotificationTapRendersTheAppAndHandsItsPayloadToJsOnce() {
    val activity = Robolectric.buildActivity(MainActivity::class.java, tap("c1")).setup()
    assertEquals(listOf("ValdaRiaMobileNative"), ReactNativeStandIn.renderedComponents)
    val payload = JavaOnlyMap.of("targetScreen", "conversation", "type", "new_message", "conversationId", "c1", "siteId", "s1")
    assertEquals(payload, consumePayload())
    // A second read returns null because consuming the payload clears it.
    assertNull(consumePayload())

    val next = tap("c2")
    activity.newIntent(next)
    assertSame(next, activity.get().intent)
    // Only conversationId changes in the expected map, so the assertion shows that onNewIntent
    // replaced the payload with the second tap's values.
    payload.putString("conversationId", "c2")
    assertEquals(payload, consumePayload())
    activity.pause().stop().destroy()
  }

  @Test
  fun aLauncherStartLeavesNoPayload() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertNull(consumePayload())
  }
}
