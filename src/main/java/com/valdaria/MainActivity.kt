package com.valdaria

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A notification tap that cold-starts the app delivers its extras here.
    NotificationIntentModule.handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent() calls see this newer intent rather than the
    // launch one.
    setIntent(intent)
    // A tap while MainActivity is already running arrives here instead of onCreate.
    NotificationIntentModule.handleIntent(intent)
  }

  /**
   * Nome do componente principal.
   * Usado pelo lado nativo para identificar a tela inicial.
   */
  override fun getMainComponentName(): String = "ValdaRiaMobileNative"

  /**
   * Configura o delegate que inicializa o React Activity
   * e habilita ou desabilita o Fabric conforme DefaultNewArchitectureEntryPoint.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled
      )
}
