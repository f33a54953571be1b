// Stand-in for the XBox SDK's ICompletionHandler: the host's callback when init is done.
package com.evlarix.xbox.sdk.open

interface ICompletionHandler {
    fun complete()
}
