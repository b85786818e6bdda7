/*
 * Receives the access token once TokenManager has a valid one.
 */
package app.auth;

public interface ReadyCallback {
    void onReady(String token);
}
