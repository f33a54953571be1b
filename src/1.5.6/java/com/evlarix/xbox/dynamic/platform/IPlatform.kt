/*
 * Defines what a login platform provides: app and platform setup hooks, callback-based login and
 * parameter lookups, and forwarding of the host activity's lifecycle and result events.
 */
package com.evlarix.xbox.dynamic.platform

import android.content.Intent
import com.evlarix.xbox.dynamic.data.PlatformLoginData

interface IPlatform {

    fun appAttachBaseContext(): Unit

    fun initApp(): Unit

    fun init(complete: () -> Unit): Unit

    fun login(complete: (PlatformLoginData) -> Unit): Unit

    fun getPlatformParam(key: String, complete: (String?) -> Unit): Unit

    fun onStart(): Unit

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onResume(): Unit

    fun onPause(): Unit

    fun onStop(): Unit

    fun onDestroy(): Unit
}
