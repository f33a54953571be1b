// Stand-in for the QQ open SDK (no registry serves it; QQ is not on this machine): a plain QQ that
// checks a share's parameters and answers through the listener with what it was given, and turns
// an activity result into the listener's answer as QQ's reply activity hands it back.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class Tencent {
    private static boolean permissionGranted;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        if (!permissionGranted || TextUtils.isEmpty(appId) || context == null) return null;
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (listener == null) return;
        int type = params.getInt("req_type", 1);
        String missing = null;
        if (activity == null) missing = "activity";
        else if (type == 5) {
            String image = params.getString("imageLocalUrl");
            if (image == null || !new File(image).isFile()) missing = "imageLocalUrl";
        } else if (TextUtils.isEmpty(params.getString("title"))) missing = "title";
        else if (TextUtils.isEmpty(params.getString("targetUrl"))) missing = "targetUrl";
        if (missing != null) {
            listener.onError(new UiError(-6, "传入参数有误!", missing + " is missing"));
            return;
        }
        JSONObject res = new JSONObject();
        try {
            res.put("ret", 0);
            res.put("appid", appId);
            for (String key : params.keySet()) res.put(key, params.get(key));
        } catch (JSONException ignored) {
        }
        listener.onComplete(res);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null || requestCode < 10100 || requestCode > 11199) return false;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        try {
            String response = data.getStringExtra("key_response");
            listener.onComplete(new JSONObject(response == null ? "{}" : response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "JSON解析错误", e.getMessage()));
        }
        return true;
    }
}
