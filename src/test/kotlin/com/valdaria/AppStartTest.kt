/*
 * Checks what starting the application leaves behind. It expects a "messages" notification channel
 * with its name, description, high importance and default notification sound. It also expects a
 * React host built from a package list that starts with React Native's core package and ends with
 * the app's SoundPreviewPackage.
 */
package com.valdaria

import android.app.NotificationManager
import android.media.RingtoneManager
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@LazyApplication(LazyLoad.ON)
class AppStartTest : AppTest() {
  @Test
  fun onCreateMakesTheMessagesChannelAndTheHostGetsTheLocalPackage() {
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("messages")
    assertEquals("Messages", channel.name)
    assertEquals(app.getString(R.string.notification_channel_messages_description), channel.description)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.sound)

    // Reading reactHost makes the app build its host through DefaultReactHost, which
    // ReactNativeStandIn intercepts to record the package list checked below.
    app.reactHost
    assertTrue(ReactNativeStandIn.packages.first() is MainReactPackage)
    assertTrue(ReactNativeStandIn.packages.last() is SoundPreviewPackage)
  }
}
