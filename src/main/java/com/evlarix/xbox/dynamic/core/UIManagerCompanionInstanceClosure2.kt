package com.evlarix.xbox.dynamic.core

// The lazy initializer of UIManager.instance.
internal object UIManagerCompanionInstanceClosure2 : () -> UIManager {
    override fun invoke(): UIManager = UIManager()
}
