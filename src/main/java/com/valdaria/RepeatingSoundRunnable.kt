/*
 * Replays a notification sound at a fixed interval by reposting itself on the shared repeat
 * handler. Once the repeat window measured from startedAt has elapsed, it drops its registration
 * and cancels the notification instead.
 */
package com.valdaria

import androidx.core.app.NotificationManagerCompat

internal class RepeatingSoundRunnable(
    private val startedAt: Long,
    private val notificationId: Int,
    private val module: SoundPreviewModule,
    private val soundKey: String
) : Runnable {
    override fun run() {
        // Stop repeating and clear the notification once the maximum repeat window has passed
        if (System.currentTimeMillis() - startedAt >= SoundPreviewModule.MAX_REPEAT_DURATION_MS) {
            SoundPreviewModule.stopRepeatingNotification(notificationId)
            NotificationManagerCompat.from(module.reactContext).cancel(notificationId)
            return
        }
        module.playSound(soundKey)
        SoundPreviewModule.repeatHandler.postDelayed(this, SoundPreviewModule.REPEAT_INTERVAL_MS)
    }
}
