/*
 * Bridges notification sound settings and local alerts between the React Native layer and Android.
 * Preferences for two alert kinds, messages and new visitors, are saved by
 * syncNotificationPreferences and read back by displayIncomingNotification, which picks a channel,
 * plays app-managed sound and optionally starts a timed repeat before posting the notification.
 * Tone and ringtone previews live in per-instance fields. Repeat callbacks, their handler and the
 * latest module live in the companion, so stopAllActiveAlerts works with only a Context. The
 * system ringtone picker is driven through an activity result listener that completes one stored
 * promise.
 */
package com.valdaria

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlin.math.abs

/**
 * Sound keys are 'none', 'chime', 'soft-bell', 'default' or 'custom:' followed by a URI string;
 * any other key plays as the default sound.
 */
class SoundPreviewModule(internal val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Per-type settings read from shared preferences; the delivery modes checked in this class are
     * 'once' and 'repeat', and sound holds a sound key.
     */
    data class NotificationPreference(
        val enabled: Boolean,
        val deliveryMode: String,
        val sound: String
    )

    /**
     * Main-looper handler used only to release the tone generator after a tone finishes.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Current preview players; each new play releases or stops the previous one, so at most one of
     * each is held.
     */
    private var toneGenerator: ToneGenerator? = null
    private var ringtone: Ringtone? = null
    /**
     * Pending promise of an open picker; while it is non-null, further pick requests are rejected
     * as busy.
     */
    private var soundPickerPromise: Promise? = null
    /**
     * Scheduled release of toneGenerator, kept so it can be cancelled when a newer tone or a stop
     * replaces it.
     */
    private var releaseToneRunnable: Runnable? = null

    private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            // Results for other request codes belong to other callers and are ignored.
            if (requestCode != PICKER_REQUEST_CODE) {
                return
            }

            // The promise is cleared before resolving, so a later duplicate result finds nothing
            // to complete.
            val promise = soundPickerPromise
            soundPickerPromise = null
            if (promise == null) {
                return
            }

            // Cancelling the picker resolves with null rather than rejecting.
            if (resultCode != Activity.RESULT_OK) {
                promise.resolve(null)
                return
            }

            // Android 13 added the typed getParcelableExtra; older versions need the deprecated
            // untyped form.
            val pickedUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            }

            // The picked URI is turned into a storable sound key; for example, the system default
            // URI becomes 'default'.
            promise.resolve(resolveStoredSoundKey(pickedUri))
        }
    }

    init {
        // The most recently constructed module becomes the one whose preview stopAllActiveAlerts
        // stops.
        activeModule = this
        reactContext.addActivityEventListener(activityEventListener)
    }

    override fun getName(): String = "SoundPreviewModule"

    /**
     * Stops any running preview first so previews never overlap, then plays the key; resolves true
     * once playback has started, not when it finishes.
     */
    @ReactMethod
    fun previewNotificationSound(soundKey: String, promise: Promise) {
        try {
            stopPreviewInternal()
            playSound(soundKey)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("sound_preview_failed", error)
        }
    }

    /**
     * Opens the system notification sound picker with currentSound preselected; the promise
     * resolves with a sound key, or null when cancelled.
     */
    @ReactMethod
    fun pickNotificationSound(currentSound: String, promise: Promise) {
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("sound_picker_unavailable", "No active activity available.")
            return
        }
        if (soundPickerPromise != null) {
            promise.reject("sound_picker_busy", "Sound picker is already open.")
            return
        }

        try {
            val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                // Built-in tones like 'chime' have no URI, so the picker preselects the default
                // notification sound for them.
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, resolvePickerUri(currentSound))
            }
            // The promise is stored before launching so the result callback can find it. The
            // launch is posted to the UI thread, so a failure there is caught there too.
            soundPickerPromise = promise
            activity.runOnUiThread {
                try {
                    activity.startActivityForResult(pickerIntent, PICKER_REQUEST_CODE)
                } catch (error: Exception) {
                    soundPickerPromise = null
                    promise.reject("sound_picker_failed", error)
                }
            }
        } catch (error: Exception) {
            // A failure while building the intent also clears the stored promise, so the next pick
            // is not rejected as busy.
            soundPickerPromise = null
            promise.reject("sound_picker_failed", error)
        }
    }

    /**
     * Stops only the preview players; repeating notification sounds keep running.
     */
    @ReactMethod
    fun stopPreview(promise: Promise) {
        stopPreviewInternal()
        promise.resolve(true)
    }

    @ReactMethod
    fun stopActiveNotificationAlerts(promise: Promise) {
        try {
            // No id is passed, so this stops every repeat, stops any preview on the latest module
            // and cancels all of the app's notifications.
            stopAllActiveAlerts(reactContext)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("stop_notification_alerts_failed", error)
        }
    }

    /**
     * Saves both alert kinds' settings under prefixed keys such as 'incoming_messages_sound';
     * apply() writes asynchronously, so the promise can resolve before the write reaches disk.
     */
    @ReactMethod
    fun syncNotificationPreferences(
        messagesEnabled: Boolean,
        messagesDeliveryMode: String,
        messagesSound: String,
        visitorsEnabled: Boolean,
        visitorsDeliveryMode: String,
        visitorsSound: String,
        promise: Promise
    ) {
        try {
            notificationPreferencesStore(reactContext)
                .edit()
                .putBoolean("${MESSAGES_PREFIX}_enabled", messagesEnabled)
                .putString("${MESSAGES_PREFIX}_delivery_mode", messagesDeliveryMode)
                .putString("${MESSAGES_PREFIX}_sound", messagesSound)
                .putBoolean("${VISITORS_PREFIX}_enabled", visitorsEnabled)
                .putString("${VISITORS_PREFIX}_delivery_mode", visitorsDeliveryMode)
                .putString("${VISITORS_PREFIX}_sound", visitorsSound)
                .apply()
            // Channels are created here so they exist before any notification is posted on Android
            // 8 and later.
            createRuntimeChannels(reactContext)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("notification_sync_failed", error)
        }
    }

    /**
     * Posts a local alert for an incoming event using the saved preference for its type; resolves
     * false when that type is disabled and true once posted.
     */
    @ReactMethod
    fun displayIncomingNotification(
        type: String,
        title: String,
        body: String,
        conversationId: String,
        siteId: String,
        promise: Promise
    ) {
        try {
            val preference = readPreference(reactContext, type)
            // The id is derived from content, so the same event shown twice reuses one
            // notification and one repeat slot.
            val notificationId = buildNotificationId(type, conversationId, siteId, title, body)
            if (!preference.enabled) {
                // Even when the type is disabled, a repeat already running for this id is stopped.
                stopRepeatingNotification(notificationId)
                promise.resolve(false)
                return
            }

            createRuntimeChannels(reactContext)
            // A running preview and any older repeat for this id are stopped so sounds do not
            // stack.
            stopPreviewInternal()
            stopRepeatingNotification(notificationId)

            // When the system channel sound applies ('default' with 'once'), the channel plays it
            // and the app stays silent to avoid a double sound. Otherwise the app plays the key
            // itself; for example, 'chime' with 'once' plays a 220 ms tone and posts on the silent
            // channel.
            if (!usesSystemNotificationSound(preference) && preference.sound != "none") {
                playSound(preference.sound)
            }
            // In repeat mode the first replay comes REPEAT_INTERVAL_MS after the immediate play;
            // for example, 'default' with 'repeat' plays now, then at about 1.8 s, 3.6 s and so on
            // until the 60 s window ends.
            if (preference.deliveryMode == "repeat" && preference.sound != "none") {
                startRepeatingNotificationSound(notificationId, preference.sound)
            }
            showLocalNotification(type, title, body, conversationId, siteId, preference, notificationId)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("local_notification_failed", error)
        }
    }

    /**
     * Stops every repeat in the shared map, including ones started by another instance, and
     * resolves any open picker with null so its caller is not left waiting.
     */
    override fun invalidate() {
        repeatCallbacks.keys.toList().forEach { notificationId ->
            stopRepeatingNotification(notificationId)
        }
        soundPickerPromise?.resolve(null)
        soundPickerPromise = null
        stopPreviewInternal()
        reactContext.removeActivityEventListener(activityEventListener)
        // Clears activeModule only when no newer instance has replaced it.
        if (activeModule == this) {
            activeModule = null
        }
        super.invalidate()
    }

    private fun showLocalNotification(
        type: String,
        title: String,
        body: String,
        conversationId: String,
        siteId: String,
        preference: NotificationPreference,
        notificationId: Int
    ) {
        // The open, dismiss and inbox intents use request codes id, id+1 and id+2 so each
        // PendingIntent stays distinct; FLAG_UPDATE_CURRENT refreshes the extras of a matching
        // one.
        val openIntent = PendingIntent.getActivity(
            reactContext,
            notificationId,
            buildNotificationLaunchIntent(
                notificationId,
                type,
                conversationId,
                siteId,
                if (conversationId.isNotBlank()) "conversation" else "notifications"
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val inboxIntent = PendingIntent.getActivity(
            reactContext,
            notificationId + 2,
            buildNotificationLaunchIntent(
                notificationId + 2,
                type,
                conversationId,
                siteId,
                "notifications"
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The delete intent fires when the notification is dismissed and carries the notification
        // id to NotificationActionReceiver.
        val dismissIntent = PendingIntent.getBroadcast(
            reactContext,
            notificationId + 1,
            buildNotificationActionIntent(
                ACTION_DISMISS_NOTIFICATION,
                notificationId,
                type,
                conversationId,
                siteId,
                "notifications"
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Repeat mode keeps the notification after a tap and times it out after
        // MAX_REPEAT_DURATION_MS, matching the sound window. In 'once' mode, reposting the same id
        // does not alert again, and a timeout of 0 sets none.
        val builder = NotificationCompat.Builder(
            reactContext,
            resolveChannelId(type, preference)
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setSubText("Acme Chat")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(preference.deliveryMode != "repeat")
            .setOnlyAlertOnce(preference.deliveryMode == "once")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDeleteIntent(dismissIntent)
            .setTimeoutAfter(if (preference.deliveryMode == "repeat") MAX_REPEAT_DURATION_MS else 0L)
            .setContentIntent(openIntent)
            .addAction(
                0,
                if (conversationId.isNotBlank()) "Open chat" else "Open notification",
                openIntent
            )
            .addAction(0, "View notifications", inboxIntent)

        // Before Android 8 there are no channels, so sound is set per notification: the system
        // sound for 'default' with 'once', otherwise none because the app plays it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (usesSystemNotificationSound(preference)) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            } else {
                builder.setSound(null)
            }
        }

        NotificationManagerCompat.from(reactContext).notify(notificationId, builder.build())
    }

    private fun playDefaultNotification() {
        // If no default URI exists, nothing plays.
        resolvePlaybackUri(DEFAULT_SOUND)?.let { playRingtone(it) }
    }

    /**
     * Named keys play built-in tones or the default sound, and other keys are treated as custom
     * URIs. An unknown or unparsable key falls back to the default; for example, 'beep' resolves
     * to null and the default plays.
     */
    internal fun playSound(soundKey: String) {
        when (soundKey) {
            "none" -> return
            "chime" -> {
                playTone(ToneGenerator.TONE_PROP_ACK, 220)
                return
            }
            "soft-bell" -> {
                playTone(ToneGenerator.TONE_CDMA_PIP, 320)
                return
            }
            DEFAULT_SOUND -> {
                playDefaultNotification()
                return
            }
        }

        resolvePlaybackUri(soundKey)?.let { playRingtone(it) } ?: playDefaultNotification()
    }

    /**
     * Releases any earlier generator and cancels its pending release before starting a new one at
     * volume 90 on the music stream. The release is scheduled 120 ms after the tone ends, so a 220
     * ms chime is released at 340 ms.
     */
    private fun playTone(toneType: Int, durationMs: Int) {
        releaseToneRunnable?.let(mainHandler::removeCallbacks)
        releaseToneRunnable = null
        toneGenerator?.release()
        val nextToneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
        nextToneGenerator.startTone(toneType, durationMs)
        toneGenerator = nextToneGenerator
        val nextRunnable = Runnable {
            toneGenerator?.release()
            toneGenerator = null
            releaseToneRunnable = null
        }
        mainHandler.postDelayed(nextRunnable, (durationMs + 120).toLong())
        releaseToneRunnable = nextRunnable
    }

    private fun playRingtone(soundUri: Uri) {
        // Stops the previous ringtone; if getRingtone returns null, the field becomes null and
        // nothing plays.
        ringtone?.stop()
        ringtone = RingtoneManager.getRingtone(reactContext, soundUri)?.apply {
            play()
        }
    }

    /**
     * Replaces any repeat for this id and registers the runnable in the shared map so
     * stopRepeatingNotification can cancel it by id.
     */
    private fun startRepeatingNotificationSound(notificationId: Int, soundKey: String) {
        stopRepeatingNotification(notificationId)
        val repeatRunnable = RepeatingSoundRunnable(
            startedAt = System.currentTimeMillis(),
            notificationId = notificationId,
            module = this,
            soundKey = soundKey
        )
        repeatCallbacks[notificationId] = repeatRunnable
        repeatHandler.postDelayed(repeatRunnable, REPEAT_INTERVAL_MS)
    }

    private fun buildNotificationId(
        type: String,
        conversationId: String,
        siteId: String,
        title: String,
        body: String
    ): Int {
        // Title and body are cut to 48 characters, so long texts that differ only after that point
        // map to the same id.
        val fingerprint = listOf(
            type,
            conversationId,
            siteId,
            title.take(48),
            body.take(48)
        ).joinToString("|")
        // Always yields a positive id: 0 maps to 1, Int.MIN_VALUE to Int.MAX_VALUE
        return when (val hash = fingerprint.hashCode()) {
            Int.MIN_VALUE -> Int.MAX_VALUE
            0 -> 1
            else -> abs(hash)
        }
    }

    private fun buildNotificationActionIntent(
        action: String,
        notificationId: Int,
        type: String,
        conversationId: String,
        siteId: String,
        targetScreen: String
    ): Intent {
        return Intent(reactContext, NotificationActionReceiver::class.java).apply {
            this.action = action
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            putExtra("notification_type", type)
            putExtra("conversation_id", conversationId)
            putExtra("site_id", siteId)
            putExtra("target_screen", targetScreen)
        }
    }

    private fun buildNotificationLaunchIntent(
        requestCode: Int,
        type: String,
        conversationId: String,
        siteId: String,
        targetScreen: String
    ): Intent {
        return Intent(reactContext, MainActivity::class.java).apply {
            // The action embeds the request code and target screen because intent equality ignores
            // extras; without them, PendingIntents for different notifications could collide.
            action = "$ACTION_OPEN_NOTIFICATION.$requestCode.$targetScreen"
            // These flags reuse an existing MainActivity at the top of the task instead of
            // starting another instance over it.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            putExtra("notification_type", type)
            putExtra("conversation_id", conversationId)
            putExtra("site_id", siteId)
            putExtra("target_screen", targetScreen)
        }
    }

    private fun resolvePlaybackUri(soundKey: String): Uri? {
        // 'default' maps to the system notification URI, falling back to the ringtone default when
        // no notification default is set.
        if (soundKey == DEFAULT_SOUND) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        }
        // Keys without the custom prefix, such as 'chime', have no URI.
        if (!soundKey.startsWith(CUSTOM_SOUND_PREFIX)) {
            return null
        }
        return try {
            Uri.parse(soundKey.removePrefix(CUSTOM_SOUND_PREFIX))
        } catch (e: Exception) {
            null
        }
    }

    private fun resolvePickerUri(currentSound: String): Uri? {
        return resolvePlaybackUri(currentSound) ?: RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
        )
    }

    /**
     * Inverse of resolvePlaybackUri for picker results: null, blank or the default URI become
     * 'default', and anything else becomes 'custom:' plus the URI string.
     */
    private fun resolveStoredSoundKey(uri: Uri?): String {
        val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)?.toString().orEmpty()
        val pickedUri = uri?.toString().orEmpty()
        if (pickedUri.isBlank() || pickedUri == defaultUri) {
            return DEFAULT_SOUND
        }
        return "$CUSTOM_SOUND_PREFIX$pickedUri"
    }

    /**
     * Cancels the pending release first so it cannot later release a generator created after this
     * stop.
     */
    private fun stopPreviewInternal() {
        releaseToneRunnable?.let(mainHandler::removeCallbacks)
        releaseToneRunnable = null
        ringtone?.stop()
        ringtone = null
        toneGenerator?.release()
        toneGenerator = null
    }

    /**
     * Repeat state lives here, shared by all module instances, so code holding only a Context can
     * stop alerts.
     */
    companion object {
        private const val DEFAULT_SOUND = "default"
        private const val CUSTOM_SOUND_PREFIX = "custom:"
        private const val PICKER_REQUEST_CODE = 44871
        private const val PREFS_NAME = "livechat_notification_preferences"
        private const val MESSAGES_PREFIX = "incoming_messages"
        private const val VISITORS_PREFIX = "incoming_visitors"
        private const val CHANNEL_MESSAGES_DEFAULT = "livechat_runtime_messages_default"
        private const val CHANNEL_MESSAGES_SILENT = "livechat_runtime_messages_silent"
        private const val CHANNEL_VISITORS_DEFAULT = "livechat_runtime_visitors_default"
        private const val CHANNEL_VISITORS_SILENT = "livechat_runtime_visitors_silent"
        private const val DEFAULT_DELIVERY_MODE = "once"
        /**
         * With a 1.8 s interval and a 60 s window, a repeat replays about 33 times after the first
         * play.
         */
        internal const val REPEAT_INTERVAL_MS = 1_800L
        internal const val MAX_REPEAT_DURATION_MS = 60_000L

        const val ACTION_OPEN_NOTIFICATION = "com.valdaria.OPEN_NOTIFICATION"
        const val ACTION_DISMISS_NOTIFICATION = "com.valdaria.DISMISS_NOTIFICATION"
        const val EXTRA_NOTIFICATION_ID = "notification_id"

        internal val repeatHandler = Handler(Looper.getMainLooper())
        /**
         * Maps a notification id to its pending repeat runnable; an entry exists only while that
         * repeat is scheduled.
         */
        private val repeatCallbacks = mutableMapOf<Int, Runnable>()
        private var activeModule: SoundPreviewModule? = null

        private fun notificationPreferencesStore(context: Context) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        private fun readPreference(context: Context, type: String): NotificationPreference {
            // Any type other than 'new_visitor' reads the message settings; missing values default
            // to enabled, 'once' and 'default'.
            val prefix = if (type == "new_visitor") VISITORS_PREFIX else MESSAGES_PREFIX
            val prefs = notificationPreferencesStore(context)
            return NotificationPreference(
                enabled = prefs.getBoolean("${prefix}_enabled", true),
                deliveryMode = prefs.getString("${prefix}_delivery_mode", DEFAULT_DELIVERY_MODE)
                    ?: DEFAULT_DELIVERY_MODE,
                sound = prefs.getString("${prefix}_sound", DEFAULT_SOUND) ?: DEFAULT_SOUND
            )
        }

        private fun createRuntimeChannels(context: Context) {
            // Notification channels exist only from Android 8.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }

            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // Each kind gets one channel with the system sound and one silent channel for
            // app-played sounds, because a channel's sound is fixed once it is created and cannot
            // follow per-event settings.
            val messageChannels = listOf(
                NotificationChannel(
                    CHANNEL_MESSAGES_DEFAULT,
                    "Runtime chat messages",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Foreground and background alerts for incoming visitor messages."
                    enableVibration(true)
                    setSound(soundUri, audioAttributes)
                },
                NotificationChannel(
                    CHANNEL_MESSAGES_SILENT,
                    "Runtime chat messages (custom sound)",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description =
                        "Foreground and background alerts for incoming visitor messages using app-managed sounds."
                    enableVibration(true)
                    setSound(null, null)
                }
            )

            val visitorChannels = listOf(
                NotificationChannel(
                    CHANNEL_VISITORS_DEFAULT,
                    "Runtime visitor alerts",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Foreground and background alerts for newly arrived visitors."
                    enableVibration(true)
                    setSound(soundUri, audioAttributes)
                },
                NotificationChannel(
                    CHANNEL_VISITORS_SILENT,
                    "Runtime visitor alerts (custom sound)",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Foreground and background alerts for newly arrived visitors using app-managed sounds."
                    enableVibration(true)
                    setSound(null, null)
                }
            )

            (messageChannels + visitorChannels).forEach(manager::createNotificationChannel)
        }

        /**
         * Ids with no scheduled repeat are ignored.
         */
        fun stopRepeatingNotification(notificationId: Int) {
            repeatCallbacks.remove(notificationId)?.let(repeatHandler::removeCallbacks)
        }

        fun stopAllActiveAlerts(context: Context, notificationId: Int? = null) {
            repeatCallbacks.keys.toList().forEach(::stopRepeatingNotification)
            activeModule?.stopPreviewInternal()
            val notificationManager = NotificationManagerCompat.from(context)
            // Null or 0 cancels every notification of the app rather than just one.
            if (notificationId != null && notificationId != 0) {
                notificationManager.cancel(notificationId)
            } else {
                notificationManager.cancelAll()
            }
        }

        /**
         * True only for 'default' with 'once'; in that case the channel or builder plays the sound
         * and the app does not.
         */
        private fun usesSystemNotificationSound(preference: NotificationPreference): Boolean {
            return preference.sound == DEFAULT_SOUND &&
                preference.deliveryMode == DEFAULT_DELIVERY_MODE
        }

        /**
         * For example, 'new_visitor' with 'default' and 'repeat' goes to the silent visitors
         * channel, since the app replays the sound itself.
         */
        private fun resolveChannelId(type: String, preference: NotificationPreference): String {
            val isVisitor = type == "new_visitor"
            return when {
                isVisitor && usesSystemNotificationSound(preference) -> CHANNEL_VISITORS_DEFAULT
                isVisitor -> CHANNEL_VISITORS_SILENT
                usesSystemNotificationSound(preference) -> CHANNEL_MESSAGES_DEFAULT
                else -> CHANNEL_MESSAGES_SILENT
            }
        }
    }
}
