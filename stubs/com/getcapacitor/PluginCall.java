// Stand-in for Capacitor's PluginCall: the options the web side sent, and its answer, handed to
// the listener given with the call as {success: true, data} or {success: false, error}.
package com.getcapacitor;

public class PluginCall {

    public interface Listener {
        void onAnswer(JSObject answer);
    }

    private final JSObject options;
    private final Listener listener;

    public PluginCall(JSObject options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    public String getString(String name) {
        return options.optString(name, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        listener.onAnswer(new JSObject().put("success", true).put("data", data));
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        listener.onAnswer(new JSObject().put("success", false).put("error", error));
    }
}
