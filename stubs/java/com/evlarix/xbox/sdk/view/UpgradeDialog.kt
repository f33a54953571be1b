// Stand-in for the XBox SDK's UpgradeDialog: a CommonDialog that stays open until the user answers.
package com.evlarix.xbox.sdk.view

import android.content.Context

class UpgradeDialog(
    context: Context,
    cancelable: Boolean,
    themeResId: Int,
    content: CharSequence,
    listener: OnCloseListener
) : CommonDialog(context, cancelable, themeResId, content, listener)
