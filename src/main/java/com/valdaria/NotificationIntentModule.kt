/*
 * Carries notification routing data from Android intents to JavaScript. MainActivity hands each
 * launch or new intent to handleIntent, which parses the extras into a four-key payload, stores it
 * as pending and emits a notificationIntent event if a live context is registered. The pending
 * payload and active context live in the companion object and are shared by all instances.
 * JavaScript can also pull the payload once through consumeInitialNotificationIntent.
 */
package com.valdaria

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class NotificationIntentModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "NotificationIntentModule"
    override fun canOverrideExistingModule(): Boolean = false

    /**
     * The context is registered both here and in initialize, so a payload stored before the module
     * existed is emitted as soon as either runs.
     */
    init {
        registerReactContext(reactContext)
    }

    override fun initialize() {
        super.initialize()
        registerReactContext(reactContext)
    }

    @ReactMethod
    fun consumeInitialNotificationIntent(promise: Promise) {
        // Read-and-clear: each payload resolves at most once, and later calls resolve null until
        // handleIntent stores another.
        // handleIntent stores under the same lock, so a payload arriving meanwhile is not wiped.
        val payload = synchronized(NotificationIntentModule) {
            pendingPayload.also { pendingPayload = null }
        }
        promise.resolve(payload?.toWritableMap())
    }

    @ReactMethod
    fun addListener(eventName: String) {
        if (eventName == EVENT_NAME) {
            listenerCount += 1
        }
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // Negative counts clamp to zero, and the total never drops below zero; for example, 3
        // listeners minus 5 leaves 0.
        val normalizedCount = count.toInt().coerceAtLeast(0)
        listenerCount = (listenerCount - normalizedCount).coerceAtLeast(0)
    }

    override fun invalidate() {
        // The shared context is cleared only if it still belongs to this instance, so a newer
        // module's registration survives an older one's teardown.
        if (activeReactContext == reactContext) {
            activeReactContext = null
        }
        super.invalidate()
    }

    companion object {
        private const val EVENT_NAME = "notificationIntent"
        private var pendingPayload: Map<String, String>? = null
        private var activeReactContext: ReactApplicationContext? = null

        fun handleIntent(intent: Intent?) {
            // Intents with no extras, or with only blank routing fields, return here and leave any
            // earlier pending payload intact.
            val payload = parseIntent(intent) ?: return
            synchronized(this) { pendingPayload = payload }
            // The payload stays pending after it is emitted, so consumeInitialNotificationIntent
            // can still return it later.
            emitPayload(activeReactContext, payload)
        }

        private fun registerReactContext(reactContext: ReactApplicationContext) {
            activeReactContext = reactContext
            pendingPayload?.let { emitPayload(reactContext, it) }
        }

        private fun emitPayload(
            reactContext: ReactContext?,
            payload: Map<String, String>,
        ) {
            // With no registered context, or one without an active instance, nothing is emitted
            // and only the pending copy remains.
            if (reactContext == null || !reactContext.hasActiveReactInstance()) return

            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, payload.toWritableMap())
        }

        private fun parseIntent(intent: Intent?): Map<String, String>? {
            val extras = intent?.extras ?: return null
            val targetScreen = extras.getString("target_screen").orEmpty()
            val type = extras.getString("notification_type").orEmpty()
            val conversationId = extras.getString("conversation_id").orEmpty()
            val siteId = extras.getString("site_id").orEmpty()

            // One non-blank field is enough to build a payload; for example, only site_id set
            // gives empty strings for the other three keys.
            if (
                targetScreen.isBlank() &&
                    type.isBlank() &&
                    conversationId.isBlank() &&
                    siteId.isBlank()
            ) {
                return null
            }

            return mapOf(
                "targetScreen" to targetScreen,
                "type" to type,
                "conversationId" to conversationId,
                "siteId" to siteId,
            )
        }

        /**
         * Missing keys become empty strings, so JavaScript always receives all four fields.
         */
        private fun Map<String, String>.toWritableMap(): WritableMap {
            val writableMap = Arguments.createMap()
            writableMap.putString("targetScreen", this["targetScreen"].orEmpty())
            writableMap.putString("type", this["type"].orEmpty())
            writableMap.putString("conversationId", this["conversationId"].orEmpty())
            writableMap.putString("siteId", this["siteId"].orEmpty())
            return writableMap
        }
    }

    private var listenerCount = 0
}
