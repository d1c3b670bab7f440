/*
 * One callback class with two entry points. The constructor captures two objects and a tag;
 * onActivityResult casts them according to the tag, while deliverCapture always treats them as a
 * Uri and a ValueCallback. Tag 0 completes a plugin permission request: it takes the oldest saved call for
 * the plugin, records permission states in shared preferences, and then either fails that call or
 * re-invokes the plugin method reflectively with it. Any other tag does nothing there.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.util.PermissionHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Callback that holds two captured values; {@link #tag} selects what it does.
 */
public final class ActivityResultHandler implements ActivityResultCallback {

    /**
     * 0 selects the permission-result path in onActivityResult, and every other value does
     * nothing there.
     */
    public final int tag;
    public final Object target;
    public final Object extra;

    public ActivityResultHandler(Object target, Object extra, int tag) {
        this.tag = tag;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (this.tag) {
            case 0: {
                Plugin plugin = (Plugin) this.target;
                Method method = (Method) this.extra;
                Map permissions = (Map) result;
                Bridge bridge = plugin.bridge;
                // Saved permission call ids are queued per plugin id. poll removes and returns the
                // head, so results are matched to calls in arrival order, and it yields null on an
                // empty queue.
                PluginCall call = bridge.getPermissionCall(plugin.getPluginHandle().getId());

                // Record the state of each permission in shared preferences
                Activity context = plugin.bridge.getActivity();
                SharedPreferences prefs = context.getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE);
                Iterator entries = permissions.entrySet().iterator();
                while (entries.hasNext()) {
                    Object entry = entries.next();
                    String key = (String) ((Map.Entry) entry).getKey();
                    boolean granted = ((Boolean) ((Map.Entry) entry).getValue()).booleanValue();
                    SharedPreferences.Editor editor;
                    if (granted) {
                        // A granted permission with no stored state needs no edit. Otherwise its
                        // stored state is removed.
                        if (prefs.getString(key, null) == null) continue;
                        editor = prefs.edit();
                        editor.remove(key);
                        editor.apply();
                    } else {
                        editor = prefs.edit();
                        // The value stored for a denied permission is one of two state strings,
                        // chosen by shouldShowRequestPermissionRationale for that permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(context, key)) {
                            editor.putString(key, "prompt-with-rationale");
                        } else {
                            editor.putString(key, "denied");
                        }

                        editor.apply();
                    }
                }

                // Fail the call if any requested permission is missing from AndroidManifest.xml
                boolean someDenied = false;

                // Keys are copied to an array because the same list is passed to getUndefinedPermissions below.
                // The loop stops at the first permission for which hasDefinedPermission returns false.
                String[] permissionList = (String[]) permissions.keySet().toArray(new String[0]);
                int count = permissionList.length;
                int index = 0;
                while (index < count) {
                    if (!PermissionHelper.hasDefinedPermission(context, permissionList[index])) {
                        someDenied = true;
                        break;
                    }
                    index++;
                }

                if (someDenied) {
                    StringBuilder exception = new StringBuilder();
                    exception.append("Missing the following permissions in AndroidManifest.xml:\n");
                    String[] missing = PermissionHelper.getUndefinedPermissions(context, permissionList);
                    int missingCount = missing.length;
                    int i = 0;
                    while (i < missingCount) {
                        exception.append(missing[i] + "\n");
                        ++i;
                    }

                    // The call is failed with the collected lines, and the plugin method is not
                    // re-invoked.
                    if (call != null) call.reject(exception.toString(), null, (Exception) null);
                    return;
                }

                // Call the method again with the saved call
                try {
                    // setAccessible allows non-public plugin methods to be invoked, with the saved
                    // call as the only argument.
                    method.setAccessible(true);
                    method.invoke(plugin, call);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    // Reflection failures, including exceptions thrown by the plugin method
                    // itself, are printed and fail the saved call.
                    ex.printStackTrace();
                    if (call != null) call.reject(ex.toString(), null, ex);
                }
                return;
            }
        }
    }

    public void deliverCapture(ActivityResult result) {
        // Only a result whose code equals Activity.RESULT_OK delivers the captured Uri, as a
        // one-element array. Any other result delivers null.
        Uri uri = (Uri) this.target;
        ((ValueCallback) this.extra).onReceiveValue((result.getResultCode() == Activity.RESULT_OK) ? new Uri[]{uri} : null);
    }
}
