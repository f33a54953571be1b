/*
 * Shows the app's global prompts on the activity held by Utils.activity: a press-twice-to-exit
 * check, upgrade dialogs, a first-launch privacy consent dialog and a permission prompt. Checks
 * that can end a flow early, such as the stored consent flag or permissions already granted, run
 * on the calling thread and call the completion callback directly. Building and showing dialogs is
 * posted to the main thread through CoroutineUtils.main. The privacy and permission flows both use
 * a CommonDialog whose close listener decides whether to continue, close the task's activities, or
 * ask again.
 */
package com.evlarix.xbox.dynamic.core

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.evlarix.xbox.dynamic.data.UpdateData
import com.evlarix.xbox.dynamic.utils.AndroidUtils
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.dynamic.utils.PermissionUtils
import com.evlarix.xbox.sdk.core.ResManager
import com.evlarix.xbox.sdk.utils.SharedPreferencesUtils
import com.evlarix.xbox.sdk.utils.Utils
import com.evlarix.xbox.sdk.view.CommonDialog
import com.evlarix.xbox.sdk.webview.DWebView

class UIManager {

    companion object {

        /**
         * Created on first access; the synchronized lazy mode makes concurrent first calls share
         * one object.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED, UIManagerInstanceClosure)
    }

    /**
     * Time in milliseconds of the last back press that did not exit. At 0 the first press can
     * never exit, because 0 + 2000 is below any current clock value.
     */
    private var backPressedTime = 0L

    fun showBackPressed(): Boolean {
        // Two presses within 2000 ms exit. A press at t=10000 stores 10000; one at 11500 passes
        // 12000 > 11500 and finishes every activity in the task; one at 12500 fails and restarts
        // the window. Only the exiting path returns true.
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            //退出
            Utils.activity!!.finishAffinity()
            return true
        }
        // The hint is posted to the main thread, while the timestamp below is written on the
        // calling thread.
        CoroutineUtils.main(UIManagerShowBackPressedClosure())
        backPressedTime = System.currentTimeMillis()
        return false
    }

    @Deprecated("升级弹窗, 请使用 upgradeDialog()")
    fun upgradePopup(version: String, apkPath: String) {
        CoroutineUtils.main(UIManagerUpgradePopupClosure(version, apkPath))
    }

    /**
     * Only forwards the update data and APK path to a closure run on the main thread.
     */
    fun upgradeDialog(data: UpdateData, apkPath: String) {
        CoroutineUtils.main(UIManagerUpgradeDialogClosure(data, apkPath))
    }

    @Deprecated("隐私政策弹窗, 请使用 privacyDialog()")
    fun privacyPopup(complete: () -> Unit) {
        val context = Utils.activity!!
        val IS_FIRST_LAUNCH_KEY = "isFirstLaunch4XBox"
        // This older flow stores the flag as a string, and only "true" skips the popup.
        // privacyDialog reads the same key through readBol.
        val isFirstLaunch = SharedPreferencesUtils(context).read(IS_FIRST_LAUNCH_KEY, "false")
        if (isFirstLaunch == "true") {
            complete()
            return
        }
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        // Converted from dp to pixels here and passed to the closure, truncated by toInt; at
        // density 2.0, 380 dp becomes 760 px.
        val dp380 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 380f, context.resources.displayMetrics).toInt()
        val dp120 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, context.resources.displayMetrics).toInt()
        val dp40 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, context.resources.displayMetrics).toInt()
        val dp20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()
        val dp15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, context.resources.displayMetrics).toInt()
        val dp10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics).toInt()
        CoroutineUtils.main(
            UIManagerPrivacyPopupClosure(
                context,
                dp20,
                dp15,
                appName,
                dp120,
                dp40,
                dp10,
                dp380,
                IS_FIRST_LAUNCH_KEY,
                complete
            )
        )
    }

    fun privacyDialog(complete: () -> Unit) {
        val context = Utils.activity!!
        val IS_FIRST_LAUNCH_KEY = "isFirstLaunch4XBox"
        // Once consent is stored, complete runs at once on the calling thread and no dialog is
        // built.
        val isFirstLaunch = SharedPreferencesUtils(context).readBol(IS_FIRST_LAUNCH_KEY, false)
        if (isFirstLaunch) {
            complete()
            return
        }
        // Null until the main-thread block below assigns it. A link tapped before then opens in an
        // external viewer through ACTION_VIEW; after that it opens in an in-app web view.
        var dialog: CommonDialog? = null
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val privacy = SpannableStringBuilder(String.format(ResManager.getString("xbox_privacy_content"), appName))
        val agreement = ResManager.getString("xbox_privacy_click_agreement")
        val policy = ResManager.getString("xbox_privacy_click_policy")
        // The formatted text must contain both phrases, because their offsets feed setSpan.
        // indexOf marks only the first occurrence of each.
        val agreementStart = privacy.indexOf(agreement)
        val agreementEnd = agreementStart + agreement.length
        val policyStart = privacy.indexOf(policy)
        val policyEnd = policyStart + policy.length
        val textColor = ResManager.getIdentifier("xbox_font_privacy_click", ResManager.TYPE.COLOR)
        privacy.setSpan(object : ClickableSpan() { //点击《用户协议》

            @SuppressLint("RtlHardcoded")
            override fun onClick(widget: View) {
                val privacyUrl = ChannelHelper.instance.getPrivacyAgreementUrl()
                // With a dialog present, the dialog is hidden while a full-screen focusable popup
                // shows the page, and dismissing the popup shows the dialog again.
                if (dialog == null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
                    context.startActivity(intent)
                } else {
                    val webView = DWebView(context)
                    webView.loadUrl(privacyUrl)
                    val popupWindow = PopupWindow(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
                    popupWindow.setOnDismissListener {
                        dialog?.show()
                    }
                    popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    popupWindow.showAtLocation(context.window?.decorView, Gravity.CENTER, 0, 0)
                    dialog?.hide()
                }
            }
        }, agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Built the same way as the agreement span, over the policy phrase's range.
        privacy.setSpan(object : ClickableSpan() { //点击《隐私政策》

            @SuppressLint("RtlHardcoded")
            override fun onClick(widget: View) {
                val privacyUrl = ChannelHelper.instance.getPrivacyAgreementUrl()
                if (dialog == null) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
                    context.startActivity(intent)
                } else {
                    val webView = DWebView(context)
                    webView.loadUrl(privacyUrl)
                    val popupWindow = PopupWindow(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
                    popupWindow.setOnDismissListener {
                        dialog?.show()
                    }
                    popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    popupWindow.showAtLocation(context.window?.decorView, Gravity.CENTER, 0, 0)
                    dialog?.hide()
                }
            }
        }, policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacy.setSpan(ForegroundColorSpan(textColor), agreementStart, agreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacy.setSpan(ForegroundColorSpan(textColor), policyStart, policyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The range runs from agreementStart to policyEnd, so it covers both phrases only when the
        // agreement phrase comes first.
        privacy.getSpans(agreementStart, policyEnd, UnderlineSpan::class.java).forEach { //去掉下划线
            privacy.removeSpan(it)
        }
        // Assigning dialog here is what switches link taps from the external viewer to the in-app
        // popup.
        CoroutineUtils.main {
            dialog = CommonDialog(
                context, false, 0, privacy, object : CommonDialog.OnCloseListener {
                    // Confirming stores the flag so later calls skip straight to complete;
                    // declining finishes all activities of the task. Both paths dismiss the
                    // dialog.
                    override fun onClick(dialog: Dialog?, confirm: Boolean) {
                        if (confirm) {
                            SharedPreferencesUtils(context).writeBol(IS_FIRST_LAUNCH_KEY, true)
                            complete()
                        } else {
                            context.finishAffinity()
                        }
                        dialog?.dismiss()
                    }
                }
            )
            dialog?.setTitle(ResManager.getString("xbox_privacy_title"))
            dialog?.setPositiveButton(ResManager.getString("xbox_privacy_confirm"))
                ?.setNegativeButton(ResManager.getString("xbox_privacy_cancel"))
            dialog?.show()
        }
    }

    /**
     * 权限弹窗
     */
    fun permissionPopup(permissions: Array<String>, content: String, canReject: Boolean = true, complete: () -> Unit) {
        val activity = Utils.activity!!
        // Counts the permissions already granted. When all are granted, including an empty array
        // where 0 equals 0, complete runs on the calling thread without a dialog.
        var totalAuthCount = 0
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED) totalAuthCount++
        }
        if (totalAuthCount == permissions.size) {
            complete()
            return
        }
        CoroutineUtils.main {
            // Records whether one request has already been denied. The first denial only sets this
            // flag; a later denial sends the user to the app's settings page. The dialog stays
            // open in both cases.
            var reject = false //拒绝提示
            val commonDialog = CommonDialog(activity, false, 0, content, object : CommonDialog.OnCloseListener {
                override fun onClick(dialog: Dialog?, confirm: Boolean) {
                    if (confirm) CoroutineUtils.main {
                        val result = PermissionUtils.requestPermissions(activity, permissions)
                        // Every entry in the result must be granted. A single denied permission
                        // takes the reject branch.
                        if (result.all { it.value }) {
                            //允许授权
                            complete()
                            dialog?.dismiss()
                        } else if (reject) {
                            AndroidUtils.goToAppSettings(activity, activity.packageName)
                        } else {
                            reject = true
                        }
                    } else dialog?.dismiss()
                }
            })
            // When rejection is not allowed, the negative button is cleared by passing null.
            if (!canReject) {
                commonDialog.setNegativeButton(null)
            }
            commonDialog.show()
        }
    }
}
