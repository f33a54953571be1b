package com.evlarix.xbox.dynamic.core

// Hands the platform's parameter value to the host's callback.
internal class SDKInnerGetPlatformParamClosure(
    private val complete: (String?) -> Unit
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        complete(value)
    }
}
