/*
 * Keeps one process-wide set of access and refresh tokens, obtains them by posting credentials in
 * login, and renews the access token through the refresh endpoint in runWithToken before handing
 * it to a ReadyCallback. Both paths store the response fields in memory and write the refresh
 * token, its lifetime and its issue time to two files in the application's private directory, so
 * loadRefreshToken can restore them when memory holds none. isTokenValid and runWithToken share
 * the same expiry arithmetic over tokenTimestamp, and clear wipes both the fields and the files.
 */
package app.auth;

import com.jalderel.animation.AnimationApplication;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.JsonInputConverter;

import app.rest.ApiClient;
import app.rest.Callback;
import app.rest.Result;
import app.rest.Status;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonObject;

public class TokenManager {
 
    private String accessToken;
    private int expiresIn;
    private int refreshExpiresIn;
    private String refreshToken;
    /**
     * Millisecond time at which the current tokens were issued; both expiry checks count from it,
     * and after a reload it comes from the saved file rather than from a fresh response.
     */
    private long tokenTimestamp;
    
    private static TokenManager instance;
    
    /**
     * Creates the single instance lazily on first call; the second null check inside the lock
     * stops two threads that both saw null from each building one.
     */
    public static TokenManager getInstance() {
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager();
                }
            }
        }
        return instance;
    }

    private TokenManager() {}

    public final boolean isTokenValid() {
        // The access token counts as expired one second early: with expiresIn 300 and issue time T
        // it is accepted only until T + 299000 ms. Once it is expired, the answer depends on
        // whether a refresh could still succeed.
        if (accessToken == null || tokenTimestamp + expiresIn * 1000 - 1000 < System.currentTimeMillis()) {
            if (refreshToken == null) {
                try {
                    loadRefreshToken();
                } catch (Exception ex) {
                    return false;
                }
            }
            if (refreshToken == null) {
                return false;
            }
            // The refresh token gets a ten-second margin: with refreshExpiresIn 1800 it is
            // accepted until T + 1790000 ms.
            if (tokenTimestamp + refreshExpiresIn * 1000 - 10000 < System.currentTimeMillis()) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Delivers a token to fun either at once, while the access token is inside its margin, or
     * after an asynchronous refresh request; every failure goes to callback as NOTLOGIN instead,
     * and fun is then not called.
     */
    public final void runWithToken(Callback callback, ReadyCallback fun) {
        // access token is still valid
        if (accessToken != null && tokenTimestamp + expiresIn * 1000 - 1000 >= System.currentTimeMillis()) {
            // hand the token over directly
            fun.onReady(accessToken);
            // stop process at this case
            return;
        }
        
        // Shared exit for every refresh outcome: it turns null, FAIL and NOTLOGIN into NOTLOGIN
        // for callback, and on success reads the accessToken field, which tokenCallback has just
        // replaced.
        Callback refreshCallback = (Result t) -> {
            if (t == null) {
                callback.onFinished(new Result(Status.NOTLOGIN, "refreshtoken return null"));
                return;
            }
            if (t.getStatus() == Status.FAIL || t.getStatus() == Status.NOTLOGIN) {
                callback.onFinished(new Result(Status.NOTLOGIN, t.getError()));
                return;
            }
            // pass the token to callback for downstream calling
            fun.onReady(accessToken);
        };
        
        // access token is missing or expired:
        // try to refresh it with the refresh token
        if (refreshToken == null) {
            try {
                loadRefreshToken();
            } catch (Exception ex) {
                refreshCallback.onFinished(new Result(Status.NOTLOGIN, ex.getMessage()));
                return;
            }
        }
        
        // refreshToken is not found/expired
        if (this.refreshToken == null) {
            refreshCallback.onFinished(new Result(Status.NOTLOGIN, "refreshToken is null"));
            return;
        }
        // Same ten-second margin as isTokenValid; a reloaded token is measured from the issue time
        // saved with it.
        if (this.tokenTimestamp + this.refreshExpiresIn * 1000 - 10000 < System.currentTimeMillis()) {
            refreshCallback.onFinished(new Result(Status.NOTLOGIN, "refreshToken is expired"));
            return;
        }

        Pair<String, String> header = new Pair<>("refreshtoken", this.refreshToken);
        final InputStreamInputConverter<TokenResponse> converter = new JsonInputConverter<>(TokenResponse.class);
        final Callback<TokenResponse> tokenCallback = r -> {
            // the refresh request did not succeed
            if (r.getStatus() == Status.FAIL || r.getStatus() == Status.NOTLOGIN) {
                refreshCallback.onFinished(r);
                return;
            }
            
            // A Result that carries a non-blank error text is treated as a failure even when its
            // status is SUCCESS.
            if (r.getError() != null && !r.getError().trim().equals("")) {
                refreshCallback.onFinished(new Result(Status.FAIL, r.getError()));
                return;
            }
            
            if (r.getData().getError() != null && !r.getData().getError().trim().equals("")) {
                // the server refused the saved login: forget it
                clear();
                refreshCallback.onFinished(new Result(Status.FAIL, r.getData().getError()));
                return;
            }
            
            // The issue time is taken when the response arrives, and all four fields are replaced
            // together, including the new refresh token the response returns.
            this.tokenTimestamp = System.currentTimeMillis();
            this.accessToken = r.getData().getAccessToken();
            this.expiresIn = r.getData().getExpiresIn();
            this.refreshExpiresIn = r.getData().getRefreshExpiresIn();
            this.refreshToken = r.getData().getRefreshToken();
            
            // A failed save only prints a message; the new tokens stay usable in memory, but a
            // later start may reload an older token or none.
            try {
                this.saveRefreshToken(this.refreshToken, this.refreshExpiresIn, this.tokenTimestamp);
            } catch (Exception ex) {
                System.out.println("Save refreshToken failed." + ex.getMessage());
            }
            refreshCallback.onFinished(r);
        };
        // send request for refresh token in header
        final ApiClient<TokenResponse> client = new ApiClient<>();
        client.send(ApiClient.METHOD_GET, null, "/keycloak/refreshtoken", null, converter, header, tokenCallback);
    }

    /**
     * Posts username and password as a JSON object and, on success, stores the tokens exactly as a
     * refresh does; unlike a refresh, an error text in the response body does not clear the saved
     * tokens.
     */
    public final void login(String username, String password, Callback<TokenResponse> callback) {
        final InputStreamInputConverter<TokenResponse> converter = new JsonInputConverter<>(TokenResponse.class);
                
        final Callback<TokenResponse> tokenCallback = (r) -> {
            // the request not success
            if (r.getStatus() == Status.FAIL || r.getStatus() == Status.NOTLOGIN) {
                callback.onFinished(r);
                return;
            }
            
            if (r.getError() != null && !r.getError().trim().equals("")) {
                callback.onFinished(new Result(Status.FAIL, r.getError()));
                return;
            }
            if (r.getData().getError() != null && !r.getData().getError().trim().equals("")) {
                callback.onFinished(new Result(Status.FAIL, r.getData().getError()));
                return;
            }
            
            this.tokenTimestamp = System.currentTimeMillis();
            this.accessToken = r.getData().getAccessToken();
            this.expiresIn = r.getData().getExpiresIn();
            this.refreshExpiresIn = r.getData().getRefreshExpiresIn();
            this.refreshToken = r.getData().getRefreshToken();
            
            try {
                this.saveRefreshToken(this.refreshToken, this.refreshExpiresIn, this.tokenTimestamp);
            } catch (Exception ex) {
                System.out.println("Save refreshToken failed." + ex.getMessage());
            }
            callback.onFinished(r);
        };
        // send request
        JsonObject data = Json.createObjectBuilder().add("username", username).add("password", password).build();
        final ApiClient<TokenResponse> client = new ApiClient<>();
        client.send(ApiClient.METHOD_POST, ApiClient.CONTENT_TYPE_JSON, "/keycloak/token", data.toString(), converter, null, tokenCallback);
    }

    /**
     * Overwrites two files: one with the raw refresh token, the other with lifetime and issue time
     * joined by a bar, e.g. 1800|5000, which loadRefreshToken splits apart.
     */
    private static void saveRefreshToken(String token, int expiredTime, long timestamp) throws IOException {
        File file = new File(AnimationApplication.getPrivateeDir(), "refreshToken");
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(token);
        }
        
        File file2 = new File(AnimationApplication.getPrivateeDir(), "refreshExpiresIn");
        try (FileWriter writer2 = new FileWriter(file2, false)) {
            writer2.write(expiredTime + "|" + timestamp);
        }
    }

    /**
     * Does nothing when a refresh token is already held; otherwise reads both files whole, and a
     * missing file raises the IOException that callers turn into a failed check.
     */
    private void loadRefreshToken() throws IOException {
        if (this.refreshToken != null) {
            return;
        }
        
        File file = new File(AnimationApplication.getPrivateeDir(), "refreshToken");
        try (FileReader reader = new FileReader(file)) {
            char[] chars = new char[8192];
            StringBuilder out = new StringBuilder();
            int len;
            while ((len = reader.read(chars)) >= 0) {
                out.append(chars, 0, len);
            }
            this.refreshToken = out.toString();
        }
        
        File file2 = new File(AnimationApplication.getPrivateeDir(), "refreshExpiresIn");
        try (FileReader reader = new FileReader(file2)) {
            char[] chars = new char[8192];
            StringBuilder out = new StringBuilder();
            int len;
            while ((len = reader.read(chars)) >= 0) {
                out.append(chars, 0, len);
            }
            // Lifetime and issue time are applied only when the text splits into exactly two
            // parts; a non-numeric part throws NumberFormatException.
            String[] items = out.toString().split("\\|");
            if (items.length == 2) {
                this.refreshExpiresIn = Integer.parseInt(items[0]);
                this.tokenTimestamp = Long.parseLong(items[1]);
            }
        }
    }
    
    /**
     * Resets every token field and deletes both saved files, so a following isTokenValid or
     * runWithToken finds no refresh token and reports not logged in.
     */
    public final void clear() {
        this.tokenTimestamp = 0;
        this.accessToken = null;
        this.expiresIn = 0;
        this.refreshExpiresIn = 0;
        this.refreshToken = null;
        
        File file = new File(AnimationApplication.getPrivateeDir(), "refreshToken");
        if(file.exists()) {
            file.delete();
        }
        File file2 = new File(AnimationApplication.getPrivateeDir(), "refreshExpiresIn");
        if(file2.exists()) {
            file2.delete();
        }
    }
}
