package com.evlarix.xbox.dynamic.core

import com.evlarix.xbox.dynamic.data.PlatformLoginData

// Hands the platform's login answer to the host's callback.
internal class SDKInnerLoginClosure(
    private val complete: (PlatformLoginData) -> Unit
) : (PlatformLoginData) -> Unit {
    override fun invoke(data: PlatformLoginData) {
        complete(data)
    }
}
