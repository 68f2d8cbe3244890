/*
 * Runs NotificationActionReceiver against notifications that the sound module really posts. A
 * dismiss intent is taken from the posted message's deleteIntent and delivered again. An id of 0,
 * or no id at all, cancels every notification. The open action starts MainActivity with three
 * flags and four string extras, and absent extras arrive as empty strings.
 */
package com.valdaria

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

@LazyApplication(LazyLoad.ON)
class NotificationActionReceiverTest : AppTest() {
  private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

  /**
   * Messages are synced as enabled, repeating, with the chime, and visitors as enabled, once, with
   * the default sound. So the message lands on the silent channel, where its tone repeats, and the
   * visitor lands on the visitors' default channel, as the assertions below expect.
   */
  private fun postMessageAndVisitor() {
    val sounds = module<SoundPreviewModule>()
    sounds.syncNotificationPreferences(true, "repeat", "chime", true, "once", "default", promise())
    sounds.displayIncomingNotification("new_message", "Ana", "Hello", "c1", "s1", promise())
    sounds.displayIncomingNotification("new_visitor", "Bo", "Arrived", "", "s1", promise())
  }

  @Test
  fun theDismissIntentStopsRepeatsAndCancelsThatNotification() {
    postMessageAndVisitor()
    val message = notifications.activeNotifications.single { it.notification.channelId == "livechat_runtime_messages_silent" }
    // The PendingIntent's shadow exposes the Intent it wraps, so the test delivers exactly what
    // the system would send when the notification is swiped away.
    val dismiss = shadowOf(message.notification.deleteIntent).savedIntent
    NotificationActionReceiver().onReceive(app, dismiss)

    assertEquals(listOf("livechat_runtime_visitors_default"), notifications.activeNotifications.map { it.notification.channelId })
    // Counting tones before and after five idle seconds shows that no repeat fires after
    // dismissal. SoundPreviewModuleTest shows repeats every 1.8 seconds, so two more would
    // otherwise have played.
    val tones = ShadowToneGenerator.getPlayedTones().size
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)
    // Dismissing must not open any activity.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun anActionWithoutAnIdCancelsEveryNotification() {
    postMessageAndVisitor()
    // The first delivery passes 0 explicitly and the second leaves the extra out; both must clear
    // every active notification.
    NotificationActionReceiver().onReceive(app, Intent("com.valdaria.DISMISS_NOTIFICATION").putExtra("notification_id", 0))
    assertEquals(0, notifications.activeNotifications.size)
    postMessageAndVisitor()
    NotificationActionReceiver().onReceive(app, Intent("com.valdaria.DISMISS_NOTIFICATION"))
    assertEquals(0, notifications.activeNotifications.size)
  }

  @Test
  fun theOpenActionStartsMainActivityWithTheFourExtras() {
    val open = Intent("com.valdaria.OPEN_NOTIFICATION").putExtra("notification_type", "new_message").putExtra("conversation_id", "c1")
    NotificationActionReceiver().onReceive(app, open)

    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    // Masking with the expected flags checks that all three are set and ignores any others the
    // intent carries.
    assertEquals(flags, started.flags and flags)
    // site_id and target_screen were never supplied, yet both arrive as empty strings rather than
    // null.
    assertEquals(
        listOf("new_message", "c1", "", ""),
        listOf("notification_type", "conversation_id", "site_id", "target_screen").map { started.getStringExtra(it) })
  }
}
