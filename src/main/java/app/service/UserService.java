/*
 * Client calls for user accounts built on ApiClient. Registration is a JSON post to
 * /keycloak/create with no Authorization header, while updatePassword and getUserInfo run inside
 * TokenManager.runWithToken and send the token as a bearer header. Each method hands its converter
 * and the caller's Callback to a new ApiClient. No method here catches exceptions, so anything
 * thrown while building or sending a request escapes to the caller or out of the lambda instead of
 * reaching the callback.
 */
package app.service;

import app.auth.TokenManager;
import app.rest.ApiClient;
import app.rest.Callback;

import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.JsonInputConverter;
import com.gluonhq.connect.converter.StringInputConverter;

import java.net.URLEncoder;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonObject;

public class UserService {
    private static UserService instance;

    public static UserService getInstance() {
        // Creates the single instance on the first call; the second null check under the class
        // lock stops two racing threads from both creating one. The request methods are static and
        // do not use it.
        if (instance == null) {
            synchronized (UserService.class) {
                if (instance == null) {
                    instance = new UserService();
                }
            }
        }
        return instance;
    }

    private UserService() {

    }

    /**
     * Registers a user; the JSON body carries userName, emailAddress, firstName, lastName and password.
     */
    public static void registerUser(String username, String password, String nickname, Callback<String> callback) {
        InputStreamInputConverter<String> converter = new StringInputConverter();
        // nickname fills firstName, and emailAddress and lastName are sent as empty strings.
        // JsonObjectBuilder.add rejects null values with NullPointerException, so a null username,
        // password or nickname stops the call before anything is sent.
        JsonObject data = Json.createObjectBuilder()
                .add("userName", username)
                .add("emailAddress", "")
                .add("firstName", nickname)
                .add("lastName", "")
                .add("password", password)
                .build();
        new ApiClient<String>().send(ApiClient.METHOD_POST
                , ApiClient.CONTENT_TYPE_JSON
                , "/keycloak/create"
                , data.toString()
                , converter
                , null
                , callback);
    }

    public static void updatePassword(String newpassword, Callback<String> callback) {
        TokenManager.getInstance().runWithToken(callback, (token) -> {
            InputStreamInputConverter<String> converter = new StringInputConverter();
            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);
            // The password is URL-encoded so that characters like & or = stay inside the single
            // form field; a&b is sent as newPassword=a%26b.
            String encodedPassword = newpassword == null ? null : URLEncoder.encode(newpassword);
            new ApiClient<String>().send(ApiClient.METHOD_POST
                    , ApiClient.CONTENT_TYPE_FORM_URLENCODED
                    , "/user/update/password"
                    , "newPassword=" + encodedPassword
                    , converter
                    , headers
                    , callback);
        });
    }

    public static void getUserInfo(Callback<UserInfo> callback) {
        TokenManager.getInstance().runWithToken(callback, (token) -> {
            // The response body is parsed as JSON into a UserInfo object, which is what the
            // callback receives.
            InputStreamInputConverter<UserInfo> converter = new JsonInputConverter<>(UserInfo.class);
            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);
            new ApiClient<UserInfo>().send(ApiClient.METHOD_GET
                    , null
                    , "/user/info"
                    , null
                    , converter
                    , headers
                    , callback);
        });
    }
}
