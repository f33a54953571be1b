/*
 * Asks for Android runtime permissions from suspend code and returns a map of permission name to
 * granted flag. The public entry picks an overload by the context's type. Each overload walks the
 * array in order and suspends on one permission until its answer arrives. A permission that is
 * already held, or any permission below API 23, resolves true at once. Otherwise a
 * PermissionFragment is added with a callback that resumes the waiting coroutine.
 */
package com.evlarix.xbox.dynamic.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

object PermissionUtils {
    /**
     * 检查并请求动态权限。
     *
     * @param context 上下文
     * @param permissions 需要请求的权限列表
     * @return 权限请求结果，键为权限名，值为是否通过
     */
    suspend fun requestPermissions(context: Context, permissions: Array<String>): Map<String, Boolean> = coroutineScope {
        // FragmentActivity is tested before Activity because it is a subclass. Any other Context,
        // such as an application context, yields an empty map without asking.
        when (context) {
            is FragmentActivity -> {
                requestPermissions(context, permissions)
            }
            is Activity -> {
                requestPermissions(context, permissions)
            }
            else -> {
                emptyMap()
            }
        }
    }

    private suspend fun requestPermissions(activity: FragmentActivity, permissions: Array<String>): Map<String, Boolean> = coroutineScope {
        // The loop is sequential, so an empty array gives an empty map and a repeated permission
        // keeps only its last answer.
        val result = mutableMapOf<String, Boolean>()
        for (permission in permissions) {
            result[permission] = requestSinglePermission(activity, permission)
        }
        result
    }

    private suspend fun requestPermissions(activity: Activity, permissions: Array<String>): Map<String, Boolean> = coroutineScope {
        val result = mutableMapOf<String, Boolean>()
        for (permission in permissions) {
            result[permission] = requestSinglePermission(activity, permission)
        }
        result
    }

    private suspend fun requestSinglePermission(activity: FragmentActivity, permission: String): Boolean = suspendCancellableCoroutine { continuation ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            continuation.resume(true)
        } else {
            // 创建一个新的 Fragment 以便在其生命周期内请求权限
            val fragment = PermissionFragment(permission) { isGranted ->
                continuation.resume(isGranted)
            }
            val fragmentManager = activity.supportFragmentManager
            // The fragment is added without a container under one fixed tag. Committing while
            // allowing state loss avoids the exception a plain commit throws after the activity
            // has saved its state.
            fragmentManager.beginTransaction().add(fragment, "permission_fragment").commitAllowingStateLoss()
        }
    }

    private suspend fun requestSinglePermission(activity: Activity, permission: String): Boolean = suspendCancellableCoroutine { continuation ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            continuation.resume(true)
        } else {
            // 创建一个新的 Fragment 以便在其生命周期内请求权限
            val fragment = PermissionFragment(permission) { isGranted ->
                continuation.resume(isGranted)
            }
            // From the public entry, this overload only receives activities that are not
            // FragmentActivity. The cast therefore yields null, and an ungranted permission
            // resolves false through the elvis branch.
            val fragmentManager = (activity as? FragmentActivity)?.supportFragmentManager
            fragmentManager?.beginTransaction()?.add(fragment, "permission_fragment")?.commitAllowingStateLoss()
                ?: continuation.resume(false) // 非 FragmentActivity 无法申请, 视为未授权
        }
    }
}
