// Stand-in for the studio server (a sign-in service plus storage and an mp4 renderer),
// used for local runs and tests. This file: the plain sign-in stand-in (no real Keycloak):
// in-memory accounts plus access and refresh tokens.
package studio;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;

final class Accounts {

    static final class User {
        final long id;
        final String name;
        final long created;
        volatile String password;

        User(long id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.created = System.currentTimeMillis();
        }
    }

    /** What a token stands for: a user's sign-in session, until a point in time. */
    private record Grant(User user, String session, long expires) {
    }

    private final int accessSeconds;
    private final int refreshSeconds;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Grant> access = new HashMap<>();
    private final Map<String, Grant> refresh = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Accounts(int accessSeconds, int refreshSeconds) {
        this.accessSeconds = accessSeconds;
        this.refreshSeconds = refreshSeconds;
    }

    /** Registers a user; false when the name is taken. */
    synchronized boolean create(String name, String password) {
        if (users.containsKey(name)) {
            return false;
        }
        users.put(name, new User(users.size() + 1, name, password));
        return true;
    }

    /** A TokenResponse for a password sign-in, or an error object. */
    synchronized JsonObject login(String name, String password) {
        User user = users.get(name);
        if (user == null || !user.password.equals(password)) {
            return error("invalid_grant", "Invalid user credentials");
        }
        return issue(user, UUID.randomUUID().toString());
    }

    /** A new TokenResponse for a live refresh token (which is used up), or an error object. */
    synchronized JsonObject refresh(String token) {
        Grant grant = token == null ? null : refresh.remove(token);
        if (grant == null || grant.expires() <= System.currentTimeMillis()) {
            return error("invalid_grant", "Invalid refresh token");
        }
        return issue(grant.user(), grant.session());
    }

    /** The user of a live access token, or null. */
    synchronized User user(String accessToken) {
        Grant grant = accessToken == null ? null : access.get(accessToken);
        return grant == null || grant.expires() <= System.currentTimeMillis() ? null : grant.user();
    }

    synchronized void setPassword(User user, String password) {
        user.password = password;
    }

    private JsonObject issue(User user, String session) {
        long now = System.currentTimeMillis();
        access.values().removeIf(g -> g.expires() <= now);
        refresh.values().removeIf(g -> g.expires() <= now);
        String accessToken = newToken();
        String refreshToken = newToken();
        access.put(accessToken, new Grant(user, session, now + accessSeconds * 1000L));
        refresh.put(refreshToken, new Grant(user, session, now + refreshSeconds * 1000L));
        return Json.createObjectBuilder()
                .add("access_token", accessToken)
                .add("expires_in", accessSeconds)
                .add("refresh_expires_in", refreshSeconds)
                .add("refresh_token", refreshToken)
                .add("token_type", "bearer")
                .add("not-before-policy", 0)
                .add("session_state", session)
                .add("scope", "profile email")
                .build();
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static JsonObject error(String error, String description) {
        return Json.createObjectBuilder().add("error", error).add("error_description", description).build();
    }
}
