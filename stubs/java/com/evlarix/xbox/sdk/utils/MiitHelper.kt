// Stand-in for the XBox SDK's MiitHelper, the bridge to the device's OAID service (MSA), which is
// not here: it answers asynchronously, as the service does, with an OAID derived from the device id.
package com.evlarix.xbox.sdk.utils

import android.app.Application
import java.util.UUID

class MiitHelper {
    companion object {
        @Volatile
        private var loaded = false

        fun loadLib() {
            loaded = true
        }
    }

    fun initOaid(application: Application) {
        if (!loaded) return
        Thread {
            val id = DeviceUtils.getDeviceId() ?: ""
            DeviceUtils.oaid = UUID.nameUUIDFromBytes("$id/${application.packageName}".toByteArray()).toString()
        }.start()
    }
}
