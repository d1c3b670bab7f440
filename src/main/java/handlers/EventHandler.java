/*
 * Receives the IM SDK's listener calls as (method name, arguments); FizzImSdkPlugin.attach sets one.
 */
package handlers;

@FunctionalInterface
public interface EventHandler {
    void onEvent(String method, Object[] args);
}
