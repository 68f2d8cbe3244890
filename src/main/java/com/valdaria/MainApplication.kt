/*
 * Starts React Native and registers the app's messages notification channel when the process
 * starts. The React host is built lazily from the autolinked package list plus
 * SoundPreviewPackage. onCreate creates the channel before loading React Native, so the channel
 * exists before any JavaScript runs.
 */
package com.valdaria

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    // Added on top of the autolinked list so the three modules it provides are reachable from
    // JavaScript.
    packages.add(SoundPreviewPackage())

    getDefaultReactHost(
          context = applicationContext,
          packageList = packages,
        )
  }

  private fun createNotificationChannel() {
    // Notification channels exist only from API 26; on earlier versions nothing is created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    // If the notification service is unavailable, the channel is skipped without error.
    val manager =
        getSystemService(NotificationManager::class.java) ?: return
    val soundUri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val audioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    val channel =
        NotificationChannel(
            getString(R.string.notification_channel_messages_id),
            getString(R.string.notification_channel_messages_name),
            NotificationManager.IMPORTANCE_HIGH,
        )
    channel.description =
        getString(R.string.notification_channel_messages_description)
    channel.enableVibration(true)
    channel.enableLights(true)
    // Public visibility shows full notification content on the lock screen.
    channel.lockscreenVisibility =
        Notification.VISIBILITY_PUBLIC
    channel.setSound(soundUri, audioAttributes)

    // On later launches the same id keeps the existing channel's sound and importance; only its
    // name and description are updated.
    manager.createNotificationChannel(channel)
  }

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    loadReactNative(this)
  }

}
