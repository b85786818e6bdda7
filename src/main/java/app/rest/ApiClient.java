/*
 * Builds a REST request from a method, a path and an optional content type, body and single
 * header, sends it to the host named by the studio.host system property or a built-in default, and
 * reports the result through a Callback. The send variants differ only in how the request is
 * assembled; each hands off to execute for one decoded object or executeList for a list. Both
 * executors register listeners on the observable that DataProvider returns, so the callback fires
 * later, with the decoded data as SUCCESS, NOTLOGIN for an HTTP 401, or FAIL for any other
 * exception.
 */
package app.rest;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.impl.connect.converter.JsonUtil;
import com.gluonhq.impl.connect.provider.RestListDataReader;
import com.gluonhq.impl.connect.provider.RestObjectDataReader;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Pair;

public final class ApiClient<T> {

    /**
     * Request method names and content types passed to RestClient; the form-data type is set only
     * by the multipart methods.
     */
    public static String METHOD_POST = "POST";
    public static String METHOD_GET = "GET";

    public static String CONTENT_TYPE_JSON = "application/json";
    private static String CONTENT_TYPE_FORM_DATA = "multipart/form-data";
    public static String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * A null contentType, body or header simply leaves that part out of the request, e.g.
     * TokenManager's refresh passes no type and no body but one header.
     */
    public final void send(String method, String contentType, String path, String body, InputStreamInputConverter<T> read, Pair<String, String> header, Callback<T> callback) {
        RestClient client = RestClient.create()
                .method(method)
                .host(System.getProperty("studio.host", "https://www.studio.example"))
                .path(path);
        
        if (contentType != null) client = client.contentType(contentType);

        if (body != null) client = client.dataString(body);

        if (header != null) client = client.header(header.getKey(), header.getValue());
        
        execute(client, read, callback);
    }
    
    public final void sendList(String method, String contentType, String path, String body, InputStreamIterableInputConverter<T> read, Pair<String, String> header, Callback<GluonObservableList<T>> callback) {
        RestClient client = RestClient.create()
                .method(method)
                .host(System.getProperty("studio.host", "https://www.studio.example"))
                .path(path);
        
        if (contentType != null) client = client.contentType(contentType);

        if (body != null) client = client.dataString(body);

        if (header != null) client = client.header(header.getKey(), header.getValue());
        
        executeList(client, read, callback);
    }

    /**
     * Sends a multipart POST whose parts are added string fields first, then byte fields, each in
     * list order; here both lists and the header must be non-null.
     */
    public final void sendMultipart(String path, List<Pair<String, String>> stringFields, List<Pair<String, byte[]>> byteFields, InputStreamInputConverter<T> read, Pair<String, String> header, Callback<T> callback) throws IOException {
        RestClient client = RestClient.create()
                .method(METHOD_POST)
                .host(System.getProperty("studio.host", "https://www.studio.example"))
                .path(path)
                .contentType(CONTENT_TYPE_FORM_DATA);
        
        for (Pair<String, String> field: stringFields) {
            client = client.multipartField(field.getKey(), field.getValue());
        }
        
        for (Pair<String, byte[]> field: byteFields) {
            client = client.multipartField(field.getKey(), field.getValue());
        }

        client = client.header(header.getKey(), header.getValue());
        
        execute(client, read, callback);
    }
    
    /**
     * Like sendMultipart but decodes a list; the string fields and header may be null here, the
     * byte field list may not.
     */
    public final void sendMultipartList(String path, List<Pair<String, String>> stringFields, List<Pair<String, byte[]>> byteFields, InputStreamIterableInputConverter<T> read, Pair<String, String> header, Callback<GluonObservableList<T>> callback) throws IOException {
        RestClient client = RestClient.create()
                .method(METHOD_POST)
                .host(System.getProperty("studio.host", "https://www.studio.example"))
                .path(path)
                .contentType(CONTENT_TYPE_FORM_DATA);

        if (stringFields != null) {
            for (Pair<String, String> field: stringFields) {
                client = client.multipartField(field.getKey(), field.getValue());
            }
        }
        
        for (Pair<String, byte[]> field: byteFields) {
            client = client.multipartField(field.getKey(), field.getValue());
        }

        if (header != null) client = client.header(header.getKey(), header.getValue());
        
        executeList(client, read, callback);
    }

    /**
     * Raises the logging level of the JSON helper on every call, then lets the listeners below
     * report the outcome of the retrieval asynchronously.
     */
    private static void execute(RestClient client, InputStreamInputConverter read, Callback callback) {
        Logger.getLogger(JsonUtil.class.getName()).setLevel(Level.FINE);
        
        RestObjectDataReader reader = client.createObjectDataReader(read);
        final GluonObservableObject observable = DataProvider.retrieveObject(reader);
        observable.initializedProperty().addListener((obs, ov, nv) -> {
            // Only the change to true means the data has arrived; the result wraps the decoded
            // object as SUCCESS.
            if (nv) {
                callback.onFinished(new Result(observable.get()));
            }
        });
        observable.exceptionProperty().addListener((obs, ov, nv) -> {
            // The HTTP status of the response decides the mapping: 401 becomes NOTLOGIN, which
            // TokenManager passes on as a need to log in, and anything else becomes FAIL with the
            // exception's message.
            int rc = reader.getRestDataSource().getResponseCode();
            if (rc == 401) {
                callback.onFinished(new Result(Status.NOTLOGIN, nv.getMessage()));
            } else {
                callback.onFinished(new Result(Status.FAIL, nv.getMessage()));
            }
        });
    }
    
    private static void executeList(RestClient client, InputStreamIterableInputConverter read, Callback callback) {
        Logger.getLogger(JsonUtil.class.getName()).setLevel(Level.FINE);
        
        RestListDataReader reader = client.createListDataReader(read);
        final GluonObservableList observable = DataProvider.retrieveList(reader);
        observable.initializedProperty().addListener((obs, ov, nv) -> {
            if (nv) {
                // Unlike execute, the whole observable list is passed as the data, not a single
                // element.
                callback.onFinished(new Result(observable));
            }
        });
        observable.exceptionProperty().addListener((obs, ov, nv) -> {
            int rc = reader.getRestDataSource().getResponseCode();
            if (rc == 401) {
                callback.onFinished(new Result(Status.NOTLOGIN, nv.getMessage()));
            } else {
                callback.onFinished(new Result(Status.FAIL, nv.getMessage()));
            }
        });
    }
    
    /**
     * Returns the host plus an image endpoint whose path query value is left open for the caller
     * to append.
     */
    public static String getImageUrl() {
        return System.getProperty("studio.host", "https://www.studio.example") + "/keycloak/image?path=";
    }
    
    /**
     * Same form as getImageUrl, for help videos.
     */
    public static String getHelpVideoUrl() {
        return System.getProperty("studio.host", "https://www.studio.example") + "/keycloak/helpvideo?path=";
    }
}
