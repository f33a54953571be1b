package com.evlarix.xbox.dynamic.core

// The lazy initializer of UIManager.instance.
internal object UIManagerInstanceClosure : () -> UIManager {
    override fun invoke(): UIManager = UIManager()
}
