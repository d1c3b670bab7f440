/*
 * Adapts ResultCallback to a plugin call. Both outcomes build the same errCode, errMsg and data
 * shape, so only errCode tells them apart, and it is 0 on success.
 */
package app.bridge;

/** Hands the result to the plugin call as {@code {errCode, errMsg, data}}. */
public final class PluginResultCallback implements ResultCallback {
    public final com.getcapacitor.f0_2 call;

    public PluginResultCallback(com.getcapacitor.f0_2 call) {
        this.call = call;
    }

    @Override
    public final void onSuccess(String data) {
        com.getcapacitor.x_2 res = new com.getcapacitor.x_2();
        res.b(0, "errCode");
        res.e("errMsg", "");
        res.e("data", data);
        call.h(res);
    }

    @Override
    public final void onError(int errCode, String errMsg) {
        com.getcapacitor.x_2 res = new com.getcapacitor.x_2();
        res.b(errCode, "errCode");
        // A null message becomes an empty string.
        res.e("errMsg", errMsg == null ? "" : errMsg);
        res.e("data", "");
        call.h(res);
    }
}
