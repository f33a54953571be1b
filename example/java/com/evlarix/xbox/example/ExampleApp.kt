// Example host (plays the game app that loads the plug-in): forwards the Application calls to SDKInner.
package com.evlarix.xbox.example

import android.app.Application
import android.content.Context
import com.evlarix.xbox.dynamic.core.SDKInner

class ExampleApp : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        SDKInner.getInstance().appAttachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        SDKInner.getInstance().initApp(this)
    }
}
