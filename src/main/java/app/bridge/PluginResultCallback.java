/*
 * Adapts ResultCallback to a plugin call. Both outcomes build the same errCode, errMsg and data
 * shape, so only errCode tells them apart, and it is 0 on success.
 */
package app.bridge;

/** Hands the result to the plugin call as {@code {errCode, errMsg, data}}. */
public final class PluginResultCallback implements ResultCallback {
    public final com.getcapacitor.PluginCall call;

    public PluginResultCallback(com.getcapacitor.PluginCall call) {
        this.call = call;
    }

    @Override
    public final void onSuccess(String data) {
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        res.put("errCode", 0);
        res.put("errMsg", "");
        res.put("data", data);
        call.resolve(res);
    }

    @Override
    public final void onError(int errCode, String errMsg) {
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        res.put("errCode", errCode);
        // A null message becomes an empty string.
        res.put("errMsg", errMsg == null ? "" : errMsg);
        res.put("data", "");
        call.resolve(res);
    }
}
