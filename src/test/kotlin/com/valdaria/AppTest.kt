package com.valdaria

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android does, with React Native's native runtime replaced by the stand-in.
 * Each subclass carries @LazyApplication(LazyLoad.ON), so the stand-in is in place before
 * Robolectric creates MainApplication.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  private lateinit var standIn: AutoCloseable
  protected lateinit var app: MainApplication

  @Before
  fun startApp() {
    standIn = ReactNativeStandIn.install()
    app = RuntimeEnvironment.getApplication() as MainApplication
  }

  @After
  fun stopStandIn() = standIn.close()

  /** The modules as the React host creates them, on a React context with no live instance. */
  protected fun modules(context: BridgeReactContext = BridgeReactContext(app)) =
      @Suppress("DEPRECATION") SoundPreviewPackage().createNativeModules(context)

  protected inline fun <reified T> module(context: BridgeReactContext = BridgeReactContext(app)) =
      modules(context).filterIsInstance<T>().single()

  /** A promise as JS passes it. */
  protected fun promise(): Promise = mock(Promise::class.java)

  /** The calls that settled the promise, as "resolve" or "reject" with their arguments. */
  protected fun Promise.settled(): List<Pair<String, List<Any?>>> =
      mockingDetails(this).invocations.map { it.method.name to it.arguments.toList() }

  protected fun Promise.resolved(): Any? = settled().single { it.first == "resolve" }.second.single()

  /** What JS reads from consumeInitialNotificationIntent now. */
  protected fun consumePayload(module: NotificationIntentModule = module()): Any? {
    val promise = promise()
    module.consumeInitialNotificationIntent(promise)
    return promise.resolved()
  }
}
