package com.valdaria

import android.app.NotificationManager
import android.content.Intent
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * Starts the app as a device does: Robolectric creates MainApplication, then launches MainActivity
 * from the launcher and again from a notification tap. Run it with `mvn -B clean test -Dtest=LaunchApp`.
 */
@LazyApplication(LazyLoad.ON)
class LaunchApp : AppTest() {
  @Test
  fun launch() {
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("messages")
    println("Notification channel: id=${channel.id} name=${channel.name} importance=${channel.importance}")

    Robolectric.buildActivity(MainActivity::class.java).setup()
    val tap =
        Intent(app, MainActivity::class.java)
            .putExtra("notification_type", "new_message")
            .putExtra("conversation_id", "conversation-42")
            .putExtra("site_id", "site-7")
            .putExtra("target_screen", "conversation")
    Robolectric.buildActivity(MainActivity::class.java, tap).setup()
    println("JS component rendered: ${ReactNativeStandIn.renderedComponents.joinToString()}")

    println("Notification payload: ${consumePayload()}")
  }
}
