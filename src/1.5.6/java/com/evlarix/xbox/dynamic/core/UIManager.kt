/*
 * Shows the app's shell-level prompts: a press-back-twice exit toast, a mandatory upgrade dialog
 * and a first-launch agreement dialog. Callers use the single lazily created instance, so the
 * back-press timestamp is shared by every caller. Each dialog is built and shown inside
 * CoroutineUtils.main against the activity returned by Utils.getActivity(). privacyPopup calls its
 * complete callback either at once, when a stored flag says the user already agreed, or only after
 * the agree button is tapped, which also stores that flag.
 */
package com.evlarix.xbox.dynamic.core

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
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
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.evlarix.xbox.dynamic.utils.ApkUtils
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.sdk.core.ResManager
import com.evlarix.xbox.sdk.utils.SharedPreferencesUtils
import com.evlarix.xbox.sdk.utils.Utils

import kotlin.system.exitProcess

class UIManager {
    /**
     * Time of the last back press that did not exit. It starts at 0, so the first press can never
     * fall inside the window.
     */
    private var backPressedTime: Long = 0
    fun showBackPressed(): Boolean {
        // Returns true only for a second press within 2000 ms of the stored one. For example, a
        // press at t=10000 stores 10000; a press at 11500 passes (12000 > 11500) and finishes the
        // task, while a press at 12500 fails and restarts the window from 12500.
        return if (backPressedTime + 2000 > System.currentTimeMillis()) {
            Utils.getActivity()!!.finishAffinity()
            true
        } else {
            // Only the toast is posted through CoroutineUtils.main. The timestamp update and the
            // false result happen immediately on the calling thread.
            CoroutineUtils.main {
                Toast.makeText(
                    Utils.getActivity(),
                    ResManager.getExitAppTips(), Toast.LENGTH_SHORT
                ).show()
            }
            backPressedTime = System.currentTimeMillis()
            false
        }
    }

    /**
     * The version is put into the message with String.format, so the message resource is expected
     * to hold a matching format specifier.
     */
    fun upgradePopup(version: String, apkPath: String) {
        CoroutineUtils.main {
            // The dialog cannot be cancelled, so the only ways out are installing the APK or the
            // negative button, which ends the process.
            AlertDialog.Builder(Utils.getActivity())
                .setTitle(ResManager.getXboxUpgradePopupTitle())
                .setMessage(String.format(ResManager.getXboxUpgradePopupMessage(), version))
                .setCancelable(false)
                .setPositiveButton(
                    ResManager.getXboxUpgradePopupPositiveButton()
                ) { _, _ -> ApkUtils.install(Utils.getActivity()!!, apkPath) }
                .setNegativeButton(
                    ResManager.getXboxUpgradePopupNegativeButton()
                ) { dialog: DialogInterface, _ ->
                    dialog.dismiss()
                    // Stops the whole process rather than closing the activity, so the app cannot
                    // continue without the upgrade.
                    exitProcess(0)
                }
                .show()
        }
    }

    fun privacyPopup(complete: () -> Unit) {
        val context: Activity = Utils.getActivity()!!
        // The flag is stored as a string. A missing key reads as "false", so the dialog appears
        // until "true" has been written.
        val IS_FIRST_LAUNCH_KEY = "isFirstLaunch4XBox"
        // The check runs on the calling thread, and complete runs there synchronously. The dialog
        // is never built in this case.
        if (SharedPreferencesUtils(context).read(IS_FIRST_LAUNCH_KEY, "false") == "true") {
            complete()
            return
        }
        // The app's display label is inserted twice into the welcome text below.
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()

        // 将dp换算为像素
        val dp380 =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                380f,
                context.resources.displayMetrics
            ).toInt()
        val dp120 =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                120f,
                context.resources.displayMetrics
            ).toInt()
        val dp40 =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                context.resources.displayMetrics
            ).toInt()
        // At a density of 3.0, for example, dp20 becomes 60 px. Fractional results are truncated
        // by toInt.
        val dp20 =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                context.resources.displayMetrics
            ).toInt()
        val dp15 =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15f,
                context.resources.displayMetrics
            ).toInt()
        val dp10 =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                context.resources.displayMetrics
            ).toInt()
        CoroutineUtils.main {
            val builder = AlertDialog.Builder(context)

            // 标题栏
            val title = TextView(context)
            title.text =
                Html.fromHtml("<font color='#000000' align='center'>" + "用户协议及隐私政策" + "</font>")
            title.setPadding(0, dp20, 0, dp15)
            title.gravity = Gravity.CENTER
            title.textSize = 18f
            title.setTextColor(Color.BLACK)

            // 构建SpannableStringBuilder来设置富文本内容
            val spanBuilder = SpannableStringBuilder(
                """欢迎使用“${appName}”!
"""
            )
            spanBuilder.append("""我们非常重视您的个人信息和隐私保护。在您使用“${appName}”服务之前，请仔细阅读""")
            // The whole bracketed string is one clickable region. Both agreement titles therefore
            // open the same URL, the one returned by SDKHelper.getPrivacyAgreementUrl().
            val span = SpannableString("《用户协议》《隐私政策》")
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val privacyUrl = SDKHelper.getInstance()!!.getPrivacyAgreementUrl()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
                    context.startActivity(intent)
                }
            }, 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 设置颜色并去掉下划线
            span.setSpan(
                ForegroundColorSpan(Color.parseColor("#C77DBB")), 0, span.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val underlineSpans =
                span.getSpans(0, span.length, UnderlineSpan::class.java)
            for (underlineSpan in underlineSpans) {
                span.removeSpan(underlineSpan)
            }
            spanBuilder.append(span)
            spanBuilder.append(
                """我们将严格按照经过您同意的各项条款使用您的个人信息，以便为您提供更好的服务。
请点击“同意”开始使用我们的产品和服务，我们将尽全力保护您的个人信息和隐私安全。"""
            )

            // 配置TextView
            val popupContent = TextView(context)
            // Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
            popupContent.movementMethod = LinkMovementMethod.getInstance()
            popupContent.text = spanBuilder
            // A white highlight keeps the tapped link from showing a visible press highlight on
            // the white background.
            popupContent.highlightColor = Color.WHITE
            popupContent.setPadding(dp20, 0, dp20, dp20)
            if (popupContent.getLayoutParams() is MarginLayoutParams) {
                val layoutParams =
                    popupContent.getLayoutParams() as MarginLayoutParams
                layoutParams.setMargins(dp20, 0, dp20, 0)
                popupContent.layoutParams = layoutParams
            }
            popupContent.textSize = 16f
            popupContent.setLineSpacing(8f, 1f)
            popupContent.setTextColor(Color.parseColor("#5C5C5C"))
            // This drawable becomes the dialog window background further down, giving the popup
            // white 30 px rounded corners.
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            shape.cornerRadius = 30f
            shape.setColor(Color.WHITE) // 设置背景为白色

            //按钮
            val buttonLayout = LinearLayout(context)
            buttonLayout.orientation = LinearLayout.HORIZONTAL
            buttonLayout.gravity = Gravity.CENTER_HORIZONTAL
            //拒绝按钮
            val cancelButton = Button(context)
            cancelButton.text = "暂时搁置"
            cancelButton.gravity = Gravity.CENTER
            cancelButton.layoutParams = LinearLayout.LayoutParams(dp120, dp40)
            // The params were just set to LinearLayout.LayoutParams, which extends
            // MarginLayoutParams, so this branch applies margins of 20dp left, 10dp right and 20dp
            // bottom.
            if (cancelButton.getLayoutParams() is MarginLayoutParams) {
                val layoutParams =
                    cancelButton.getLayoutParams() as MarginLayoutParams
                layoutParams.setMargins(dp20, 0, dp10, dp20)
                cancelButton.layoutParams = layoutParams
            }
            val shapeCancel = GradientDrawable()
            shapeCancel.shape = GradientDrawable.RECTANGLE
            // A corner radius of dp20 is half the dp40 button height, which gives the button fully
            // rounded ends.
            shapeCancel.cornerRadius = dp20.toFloat()
            shapeCancel.setColor(Color.parseColor("#D6D7D7"))
            cancelButton.background = shapeCancel

            cancelButton.setTextColor(Color.parseColor("#5C5C5C"))
            //同意按钮
            val confirmButton = Button(context)
            confirmButton.text = "我同意"
            confirmButton.gravity = Gravity.CENTER
            confirmButton.layoutParams = LinearLayout.LayoutParams(dp120, dp40)
            if (confirmButton.getLayoutParams() is MarginLayoutParams) {
                val layoutParams =
                    confirmButton.getLayoutParams() as MarginLayoutParams
                layoutParams.setMargins(dp20, 0, dp10, dp20)
                confirmButton.layoutParams = layoutParams
            }
            val shapeConfirm = GradientDrawable()
            shapeConfirm.shape = GradientDrawable.RECTANGLE
            shapeConfirm.cornerRadius = dp20.toFloat()
            shapeConfirm.setColor(Color.parseColor("#131314"))
            confirmButton.background = shapeConfirm

            confirmButton.setTextColor(Color.parseColor("#F6F6F7"))

            buttonLayout.addView(cancelButton)
            buttonLayout.addView(confirmButton)
            val linearLayout = LinearLayout(context)
            // The content column has a fixed width of 380dp and wraps its height.
            linearLayout.layoutParams = LinearLayout.LayoutParams(dp380, ViewGroup.LayoutParams.WRAP_CONTENT)
            linearLayout.orientation = LinearLayout.VERTICAL
            linearLayout.gravity = Gravity.CENTER_VERTICAL
            linearLayout.addView(popupContent)
            linearLayout.addView(buttonLayout)

            // Because the dialog is not cancelable, back presses and outside taps do not dismiss
            // it; only the two buttons close it.
            builder.setView(linearLayout).setCustomTitle(title).setCancelable(false)

            val dialog = builder.create()
            // The window is taken from the created dialog and styled before show(), so the rounded
            // background is in place when the dialog first appears.
            val window = dialog.window
            window!!.setBackgroundDrawable(shape)
            dialog.show()
            // The listeners refer to the dialog, so they are attached only after it has been
            // created.
            confirmButton.setOnClickListener { v: View? ->
                dialog.dismiss()
                // The flag is written only on agreement, so a user who declines sees the dialog
                // again on the next launch.
                SharedPreferencesUtils(context).write(IS_FIRST_LAUNCH_KEY, "true")
                complete.invoke()
            }
            cancelButton.setOnClickListener { v: View? ->
                dialog.dismiss()
                // Declining closes the activity and its affinity stack without storing anything
                // and without calling complete.
                context.finishAffinity()
            }
        }
    }

    companion object {
        /**
         * The synchronized lazy initialiser creates one UIManager on first access, and every
         * caller shares it.
         */
        val instance: UIManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UIManager() }
    }
}
