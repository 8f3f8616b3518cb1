/*
 * Gives JavaScript, through Capacitor, the installed version and a manual update check. check
 * delegates to UpdateChecker.check with manual=true, so any postponement is bypassed, and settles
 * the call from the main-thread callback.
 */
package com.welnerix.redsky;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** JS face of UpdateChecker: a manual check returns what actually happened. */
@CapacitorPlugin(name = "Updates")
public class UpdatesPlugin extends Plugin {

    /**
     * Resolves with the installed versionName and versionCode; code is Integer.MAX_VALUE if the
     * lookup failed.
     */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject result = new JSObject();
        result.put("version", UpdateChecker.installedName(getContext()));
        result.put("code", UpdateChecker.installedCode(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void check(PluginCall call) {
        UpdateChecker.check(getActivity(), true, (latest, update) -> {
            if (latest == null) {
                // A null manifest means the fetch or parse failed, so the call is rejected rather
                // than resolved with update=false.
                call.reject("не удалось проверить обновления");
                return;
            }
            JSObject result = new JSObject();
            result.put("version", UpdateChecker.installedName(getContext()));
            result.put("latest", latest.versionName);
            // Any update bar has already been offered by the time this resolves.
            result.put("update", update);
            call.resolve(result);
        });
    }
}
