package com.evlarix.xbox.dynamic.utils

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * 无界面的 Fragment, 申请一个权限并回调一次结果
 */
class PermissionFragment(
    private val permission: String = "",
    private val callback: (Boolean) -> Unit = {}
) : Fragment() {

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        callback(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重建时(旋转/进程恢复)申请已在进行中, 结果仍会回到这里
        if (savedInstanceState == null) launcher.launch(permission)
    }
}
