/*
 * Exposes widget actions to the web layer through Capacitor. syncAuth and clearAuth write or erase
 * the stored login in WidgetState. syncAuth, clearAuth and refreshWidget each then redraw all
 * widgets through requestUpdateAll, so the new state shows at once.
 */
package ru.talrenia.app.widget;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    @PluginMethod
    public void syncAuth(PluginCall call) {
        // Only token is required; a missing userId, timezone or baseUrl arrives as null, which
        // writeAuth skips, so the values stored earlier stay.
        String token = call.getString("token");
        Integer userId = call.getInt("userId");
        String tz = call.getString("timezone");
        String baseUrl = call.getString("baseUrl");

        if (token == null || token.isEmpty()) {
            call.reject("token is required");
            return;
        }

        WidgetState state = new WidgetState(getContext());
        state.writeAuth(token, userId, tz, baseUrl);

        MomentWidgetProvider.requestUpdateAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void clearAuth(PluginCall call) {
        WidgetState state = new WidgetState(getContext());
        state.clearAuth();
        MomentWidgetProvider.requestUpdateAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void refreshWidget(PluginCall call) {
        MomentWidgetProvider.requestUpdateAll(getContext());
        call.resolve();
    }

    /**
     * Возвращает состояние auth в SharedPreferences widget-state
     * (только факт сохранения токена).
     */
    @PluginMethod
    public void getDiagnostic(PluginCall call) {
        WidgetState state = new WidgetState(getContext());
        JSObject ret = new JSObject();
        // Reports only whether a token is stored and never returns the token itself.
        ret.put("loggedIn", state.isLoggedIn());
        call.resolve(ret);
    }
}
