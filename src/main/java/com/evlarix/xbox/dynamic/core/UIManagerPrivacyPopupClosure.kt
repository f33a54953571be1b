/*
 * Builds and shows a privacy consent dialog on the given Activity entirely in code. It has a
 * custom title, a message with one inline link span, and a row of two buttons, all in a vertical
 * layout over a rounded white window background. The class is itself a suspend function taking a
 * CoroutineScope, so callers run it as a coroutine block. Confirm stores the first-launch flag and
 * calls onComplete, while cancel finishes the activity's task.
 */
package com.evlarix.xbox.dynamic.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.evlarix.xbox.sdk.core.ResManager
import com.evlarix.xbox.sdk.utils.SharedPreferencesUtils
import kotlinx.coroutines.CoroutineScope

/**
 * The size, width and height arguments are passed straight to setPadding, setMargins, corner radii
 * and LayoutParams, so they are pixel values. firstLaunchKey names the preference written on
 * consent.
 */
internal class UIManagerPrivacyPopupClosure(
    private val context: Activity,
    private val size20: Int,
    private val size15: Int,
    private val appName: String,
    private val width120: Int,
    private val height40: Int,
    private val margin10: Int,
    private val width380: Int,
    private val firstLaunchKey: String,
    private val onComplete: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val builder = AlertDialog.Builder(context)

        val title = TextView(context)
        // The ResManager string is wrapped in an HTML font tag and parsed, and the black text
        // color is also set directly below.
        title.text = Html.fromHtml("<font color='#000000' align='center'>${ResManager.getString("xbox_privacy_title")}</font>")
        title.setPadding(0, size20, 0, size15)
        title.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
        title.textSize = 18f
        title.setTextColor(Color.BLACK)

        // appName appears in two sentences, and the link span is spliced between them so the link
        // sits inline in the paragraph.
        val content = SpannableStringBuilder("欢迎使用“${appName}”!\n")
        content.append("我们非常重视您的个人信息和隐私保护。在您使用“${appName}”服务之前，请仔细阅读")
        val span = SpannableString("《用户协议》《隐私政策》")
        // One span covers the whole bracketed string, so tapping either document title opens the
        // same ChannelHelper URL in whatever app handles ACTION_VIEW for it.
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = ChannelHelper.instance.getPrivacyAgreementUrl()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
            }
        }
        span.setSpan(clickableSpan, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(Color.parseColor("#C77DBB")), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // 移除span上的下划线
        val spans = span.getSpans(0, span.length, UnderlineSpan::class.java)
        for (urlItem in spans) {
            span.removeSpan(urlItem)
        }
        content.append(span)
        content.append("我们将严格按照经过您同意的各项条款使用您的个人信息，以便为您提供更好的服务。\n请点击“同意”开始使用我们的产品和服务，我们将尽全力保护您的个人信息和隐私安全。")

        val popupContent = TextView(context)
        // 点击span生效
        popupContent.movementMethod = LinkMovementMethod.getInstance()
        popupContent.text = content
        // LinkMovementMethod paints the tapped span with this highlight color; white matches the
        // dialog background, so no press highlight is visible.
        popupContent.highlightColor = Color.WHITE
        popupContent.setPadding(size20, 0, size20, size20)
        if (popupContent.layoutParams is MarginLayoutParams) {
            val p = popupContent.layoutParams as MarginLayoutParams
            p.setMargins(size20, 0, size20, 0)
            popupContent.layoutParams = p
        }
        popupContent.textSize = 16f
        popupContent.setLineSpacing(8f, 1f)
        popupContent.setTextColor(ResManager.getIdentifier("xbox_font_dialog_content", ResManager.TYPE.COLOR))
        // This rounded white shape becomes the dialog window background after create(), replacing
        // the default frame.
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = 30f
        shape.setColor(Color.WHITE)

        val buttonLayout = LinearLayout(context)
        buttonLayout.orientation = LinearLayout.HORIZONTAL
        buttonLayout.gravity = Gravity.CENTER_HORIZONTAL
        val cancelButton = Button(context)
        cancelButton.text = ResManager.getString("xbox_privacy_cancel")
        cancelButton.gravity = Gravity.CENTER
        // LinearLayout.LayoutParams extends MarginLayoutParams, so the check below passes and the
        // margins apply. With size20 = 20, width120 = 120 and margin10 = 10, each button takes 20
        // + 120 + 10 = 150 px, so the row needs 300 px.
        cancelButton.layoutParams = LinearLayout.LayoutParams(width120, height40)
        if (cancelButton.layoutParams is MarginLayoutParams) {
            val p = cancelButton.layoutParams as MarginLayoutParams
            p.setMargins(size20, 0, margin10, size20)
            cancelButton.layoutParams = p
        }
        val shapeCancel = GradientDrawable()
        shapeCancel.shape = GradientDrawable.RECTANGLE
        shapeCancel.cornerRadius = size20.toFloat()
        shapeCancel.setColor(ResManager.getIdentifier("xbox_bg_dialog", ResManager.TYPE.COLOR))
        cancelButton.background = shapeCancel
        cancelButton.setTextColor(ResManager.getIdentifier("xbox_font_dialog_cancel", ResManager.TYPE.COLOR))
        val confirmButton = Button(context)
        confirmButton.text = ResManager.getString("xbox_privacy_confirm")
        confirmButton.gravity = Gravity.CENTER
        confirmButton.layoutParams = LinearLayout.LayoutParams(width120, height40)
        if (confirmButton.layoutParams is MarginLayoutParams) {
            val p = confirmButton.layoutParams as MarginLayoutParams
            p.setMargins(size20, 0, margin10, size20)
            confirmButton.layoutParams = p
        }
        val shapeConfirm = GradientDrawable()
        shapeConfirm.shape = GradientDrawable.RECTANGLE
        shapeConfirm.cornerRadius = size20.toFloat()
        shapeConfirm.setColor(ResManager.getIdentifier("xbox_bg_dialog_confirm", ResManager.TYPE.COLOR))
        confirmButton.background = shapeConfirm
        confirmButton.setTextColor(ResManager.getIdentifier("xbox_font_dialog_confirm", ResManager.TYPE.COLOR))
        // 添加按钮
        buttonLayout.addView(cancelButton)
        buttonLayout.addView(confirmButton)

        // 内容与按钮放在同一个纵向布局中
        val layout = LinearLayout(context)
        layout.layoutParams = LinearLayout.LayoutParams(width380, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.addView(popupContent)
        layout.addView(buttonLayout)

        // With setCancelable(false), back presses and outside touches do not dismiss the dialog,
        // so it closes only through one of the two buttons.
        val dialog = builder.setView(layout).setCustomTitle(title).setCancelable(false).create()
        dialog.window!!.setBackgroundDrawable(shape)
        dialog.show()
        // On consent the dialog is dismissed and the string "true" is saved under firstLaunchKey.
        // Only then does onComplete run, so the flag is written before the caller continues.
        confirmButton.setOnClickListener {
            dialog.dismiss()
            SharedPreferencesUtils(context).write(firstLaunchKey, "true")
            onComplete()
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
            // On refusal, finishAffinity finishes this activity and those below it in the task
            // that share its affinity, which leaves the app.
            context.finishAffinity()
        }
    }
}
