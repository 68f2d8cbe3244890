/*
 * Handles broadcasts from notification actions. Every broadcast first stops active alerts for the
 * notification id. Only the open action then launches MainActivity, copying the four routing
 * extras that NotificationIntentModule parses.
 */
package com.valdaria

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing id extra yields 0.
    val notificationId = intent.getIntExtra(SoundPreviewModule.EXTRA_NOTIFICATION_ID, 0)
    val action = intent.action.orEmpty()

    SoundPreviewModule.stopAllActiveAlerts(context, notificationId)

    // Any other action, including an empty one, ends here once the alerts are stopped.
    if (action != SoundPreviewModule.ACTION_OPEN_NOTIFICATION) {
      return
    }

    val appIntent =
        Intent(context, MainActivity::class.java).apply {
          this.action = SoundPreviewModule.ACTION_OPEN_NOTIFICATION
          // NEW_TASK is required to start an activity from a receiver; CLEAR_TOP with SINGLE_TOP
          // reuses a running MainActivity, which then receives onNewIntent.
          addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                  Intent.FLAG_ACTIVITY_CLEAR_TOP or
                  Intent.FLAG_ACTIVITY_SINGLE_TOP,
          )
          putExtra(
              "notification_type",
              intent.getStringExtra("notification_type").orEmpty(),
          )
          putExtra(
              "conversation_id",
              intent.getStringExtra("conversation_id").orEmpty(),
          )
          putExtra("site_id", intent.getStringExtra("site_id").orEmpty())
          putExtra(
              "target_screen",
              intent.getStringExtra("target_screen").orEmpty(),
          )
        }

    context.startActivity(appIntent)
  }
}
