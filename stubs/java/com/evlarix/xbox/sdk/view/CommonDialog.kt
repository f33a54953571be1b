// Stand-in for the XBox SDK's CommonDialog: a title, a (spannable, clickable) content and
// positive/negative buttons that report to an OnCloseListener.
package com.evlarix.xbox.sdk.view

import android.app.Dialog
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

open class CommonDialog(
    context: Context,
    cancelable: Boolean,
    themeResId: Int,
    content: CharSequence,
    private val listener: OnCloseListener
) : Dialog(context, themeResId) {

    interface OnCloseListener {
        fun onClick(dialog: Dialog?, confirm: Boolean)
    }

    private val titleView = TextView(context)
    private val contentView = TextView(context)
    private val positive = Button(context)
    private val negative = Button(context)

    init {
        setCancelable(cancelable)
        titleView.visibility = View.GONE
        contentView.text = content
        contentView.movementMethod = LinkMovementMethod.getInstance()
        positive.text = context.getString(android.R.string.ok)
        negative.text = context.getString(android.R.string.cancel)
        positive.setOnClickListener { listener.onClick(this, true) }
        negative.setOnClickListener { listener.onClick(this, false) }
        val buttons = LinearLayout(context)
        buttons.addView(negative)
        buttons.addView(positive)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.addView(titleView)
        root.addView(contentView)
        root.addView(buttons)
        setContentView(root)
    }

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setPositiveButton(text: String?): CommonDialog {
        positive.text = text
        positive.visibility = if (text == null) View.GONE else View.VISIBLE
        return this
    }

    // null hides the button
    fun setNegativeButton(text: String?): CommonDialog {
        negative.text = text
        negative.visibility = if (text == null) View.GONE else View.VISIBLE
        return this
    }
}
