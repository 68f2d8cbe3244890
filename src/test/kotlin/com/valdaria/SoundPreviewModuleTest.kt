/*
 * Tests SoundPreviewModule against Robolectric's notification manager and tone generator, with
 * RingtoneManager.getRingtone intercepted so each ringtone play and stop is logged as text. Each
 * test syncs preferences or keeps the defaults, then previews, picks or displays sounds. It
 * advances the main looper to observe timed repeats and cancellation. Built-in keys play
 * ToneGenerator tones, while "default" and "custom:<uri>" keys play ringtones, and the tests
 * assert channels, posted notifications and both sound logs.
 */
package com.valdaria

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.BridgeReactContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration
import kotlin.concurrent.thread

@LazyApplication(LazyLoad.ON)
class SoundPreviewModuleTest : AppTest() {
  /**
   * The system default notification URI, which the "default" key and the default-sound channels
   * are expected to use.
   */
  private val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
  private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
  private lateinit var sounds: SoundPreviewModule

  /** What the device's ringtones were told to do: "play <uri>" or "stop <uri>". */
  private val ringtoneCalls = mutableListOf<String>()
  /**
   * Opened before each test and closed after it, so the static interception never outlives one
   * test.
   */
  private lateinit var ringtones: MockedStatic<RingtoneManager>

  @Before
  fun recordSounds() {
    // Robolectric keeps played tones in static shadow state, so they are reset before each test.
    ShadowToneGenerator.reset()
    ringtones =
        mockStatic(RingtoneManager::class.java) { call ->
          if (call.method.name != "getRingtone") return@mockStatic call.callRealMethod()
          mock(Ringtone::class.java) {
            if (it.method.name == "play" || it.method.name == "stop") ringtoneCalls += "${it.method.name} ${call.arguments[1]}"
            null
          }
        }
    // Created after the static mock opens, so any getRingtone call the module makes, even while
    // being built, is recorded.
    sounds = module()
  }

  @After
  fun stopRecording() = ringtones.close()

  /**
   * Each played tone as (tone type, duration in milliseconds), the form the assertions compare.
   */
  private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }

  /**
   * Advances the main looper's clock and runs the delayed callbacks due in that span; 1.7 becomes
   * 1700 ms.
   */
  private fun idle(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

  /**
   * Only messages carry a conversation id; the resolved value tells whether the notification was
   * posted.
   */
  private fun display(type: String = "new_message"): Any? {
    val promise = promise()
    sounds.displayIncomingNotification(type, "Ana", "Hello", if (type == "new_message") "c1" else "", "s1", promise)
    return promise.resolved()
  }

  /**
   * Each triple is (enabled, mode, sound key), first for messages and then for visitors, in the
   * order syncNotificationPreferences takes them; a successful sync resolves true.
   */
  private fun sync(messages: Triple<Boolean, String, String>, visitors: Triple<Boolean, String, String>) {
    val promise = promise()
    sounds.syncNotificationPreferences(
        messages.first, messages.second, messages.third, visitors.first, visitors.second, visitors.third, promise)
    assertEquals(true, promise.resolved())
  }

  @Test
  fun previewPlaysTonesDefaultCustomAndNothingForNoneUntilStopped() {
    // The keys are two built-in tones, "none", "default", a custom URI and an unknown key, and
    // each preview resolves true. Each new ringtone preview stops the previous one, so the log
    // alternates play and stop. The unknown key plays the default URI.
    for (key in listOf("chime", "soft-bell", "none", "default", "custom:content://media/7", "unknown")) {
      val promise = promise()
      sounds.previewNotificationSound(key, promise)
      assertEquals(true, promise.resolved())
    }
    sounds.stopPreview(promise())

    // chime plays TONE_PROP_ACK for 220 ms and soft-bell plays TONE_CDMA_PIP for 320 ms; "none"
    // plays neither a tone nor a ringtone.
    assertEquals(listOf(ToneGenerator.TONE_PROP_ACK to 220L, ToneGenerator.TONE_CDMA_PIP to 320L), tones())
    assertEquals(
        listOf("play $defaultUri", "stop $defaultUri", "play content://media/7", "stop content://media/7",
            "play $defaultUri", "stop $defaultUri"),
        ringtoneCalls)
  }

  @Test
  fun thePickerNeedsAnActivityOpensOnceAndResolvesTheChosenSound() {
    // The context has no current activity yet, so the first pick rejects with
    // "sound_picker_unavailable".
    val context = BridgeReactContext(app)
    sounds = module(context)
    val noActivity = promise()
    sounds.pickNotificationSound("default", noActivity)
    assertEquals("sound_picker_unavailable", noActivity.settled().single().second[0])

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Makes the activity current for the context, which the picker needs before it can launch.
    context.onHostResume(activity)
    // One round trip: start the picker and check its action, request code and preselected URI.
    // Then check that a second call while it is open rejects as busy, and deliver the result
    // through the context.
    fun pick(current: String, resultCode: Int, picked: Uri?): Any? {
      val promise = promise()
      sounds.pickNotificationSound(current, promise)
      val started = shadowOf(activity).nextStartedActivityForResult
      assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.action)
      assertEquals(44871, started.requestCode)
      // "default" preselects the default notification URI; a "custom:" key preselects the URI
      // after the prefix.
      assertEquals(
          if (current == "default") defaultUri else Uri.parse(current.removePrefix("custom:")),
          started.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri::class.java))

      val busy = promise()
      sounds.pickNotificationSound("default", busy)
      assertEquals("sound_picker_busy", busy.settled().single().second[0])

      context.onActivityResult(activity, 44871, resultCode, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
      return promise.resolved()
    }
    // Picking the default URI resolves "default", another URI resolves "custom:" plus that URI,
    // and a cancelled picker resolves null.
    assertEquals("default", pick("custom:content://media/7", Activity.RESULT_OK, defaultUri))
    assertEquals("custom:content://media/9", pick("default", Activity.RESULT_OK, Uri.parse("content://media/9")))
    assertNull(pick("default", Activity.RESULT_CANCELED, null))

    // No picker on the device: JS calls come from the native-modules thread, so the launch runs later on the UI thread.
    shadowOf(app).checkActivities(true)
    val noPicker = promise()
    // The call returns on its own thread before anything settles; idling the main looper runs the
    // posted launch, which fails and rejects.
    thread { sounds.pickNotificationSound("default", noPicker) }.join()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("sound_picker_failed", noPicker.settled().single().second[0])
    // The failed launch leaves no picker marked open, so the next call is rejected as failed
    // rather than busy.
    val again = promise()
    sounds.pickNotificationSound("default", again)
    assertEquals("sound_picker_failed", again.settled().single().second[0])
  }

  @Test
  fun syncedPreferencesPickTheChannelTheSoundAndWhetherToPost() {
    // Messages are disabled with the default sound, and visitors are enabled, once, with a custom
    // sound.
    sync(Triple(false, "once", "default"), Triple(true, "once", "custom:content://media/7"))
    // Four runtime channels exist; each silent one has no sound, and each default one has the
    // default URI.
    val channels = notifications.notificationChannels.filter { it.id.startsWith("livechat_runtime_") }
    assertEquals(
        mapOf(
            "livechat_runtime_messages_default" to defaultUri, "livechat_runtime_messages_silent" to null,
            "livechat_runtime_visitors_default" to defaultUri, "livechat_runtime_visitors_silent" to null),
        channels.associate { it.id to it.sound })

    // The disabled type is not posted and resolves false. The visitor posts on its silent channel
    // while the module plays the custom ringtone itself, once.
    assertEquals(false, display("new_message"))
    assertEquals(true, display("new_visitor"))
    assertEquals(listOf("livechat_runtime_visitors_silent"), notifications.activeNotifications.map { it.notification.channelId })
    assertEquals(listOf("play content://media/7"), ringtoneCalls)
  }

  @Test
  fun byDefaultAMessagePostsOnTheSoundingChannelWithItsActionsAndReplacesItself() {
    // With no synced preferences a message posts on the sounding channel, and the module itself
    // plays neither a tone nor a ringtone.
    assertEquals(true, display())
    val posted = notifications.activeNotifications.single()
    val notification = posted.notification
    assertEquals("livechat_runtime_messages_default", notification.channelId)
    assertEquals("Ana", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("Hello", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    assertEquals(listOf("Open chat", "View notifications"), notification.actions.map { it.title.toString() })
    // This deleteIntent is what NotificationActionReceiverTest delivers to dismiss a message.
    assertNotNull(notification.deleteIntent)
    assertEquals(emptyList<String>(), ringtoneCalls + tones().map { it.toString() })

    // A second display with the same arguments replaces the first, leaving one active notification
    // with the original id.
    display()
    assertEquals(listOf(posted.id), notifications.activeNotifications.map { it.id })
  }

  @Test
  fun repeatModeReplaysEvery1_8SecondsThenCancelsAfter60Seconds() {
    // Repeat mode posts on the silent channel and plays the chime at once, then every 1.8 seconds:
    // none by 1.7 s, the second at 1.8 s and the third at 3.6 s.
    sync(Triple(true, "repeat", "chime"), Triple(true, "once", "default"))
    display()
    assertEquals("livechat_runtime_messages_silent", notifications.activeNotifications.single().notification.channelId)
    assertEquals(1, tones().size)
    idle(1.7)
    assertEquals(1, tones().size)
    idle(0.1)
    assertEquals(2, tones().size)
    idle(1.8)
    assertEquals(3, tones().size)

    // By 63.6 s the notification is cancelled and repeats have stopped, since ten more idle
    // seconds add no tones.
    idle(60.0)
    assertEquals(0, notifications.activeNotifications.size)
    val played = tones().size
    idle(10.0)
    assertEquals(played, tones().size)
  }

  @Test
  fun stopAlertsEndsRepeatsAndPreviewAndCancelsAll() {
    // Both types repeat and a custom preview is playing, so stopActiveNotificationAlerts has three
    // sound sources to end.
    sync(Triple(true, "repeat", "chime"), Triple(true, "repeat", "default"))
    display("new_message")
    display("new_visitor")
    sounds.previewNotificationSound("custom:content://media/7", promise())
    val promise = promise()
    sounds.stopActiveNotificationAlerts(promise)

    assertEquals(true, promise.resolved())
    assertEquals(0, notifications.activeNotifications.size)
    // The preview's ringtone is stopped last. The snapshot then shows that neither a repeat nor a
    // preview sounds during ten idle seconds.
    assertEquals("stop content://media/7", ringtoneCalls.last())
    val played = ringtoneCalls.size to tones().size
    idle(10.0)
    assertEquals(played, ringtoneCalls.size to tones().size)
  }
}
