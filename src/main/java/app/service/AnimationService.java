/*
 * Static client for the animation backend: each method builds a request body or form fields,
 * optional headers and an input converter, then hands them with the caller's Callback to a new
 * ApiClient. Requests to /animation paths run inside TokenManager.runWithToken and carry the token
 * as a bearer Authorization header, while requests to /keycloak paths send no headers. Most
 * methods catch exceptions raised while building or sending, print them, and report a FAIL Result
 * with the exception message to the same callback, so success and failure arrive through one path.
 * Several requests send the current Platform name as os. exportMp4Big differs by first pushing a
 * file over SFTP with JSch on the calling thread.
 */
package app.service;

import app.auth.TokenManager;
import app.rest.ApiClient;
import app.rest.BytesInputConverter;
import app.rest.Callback;
import app.rest.Result;
import app.rest.Status;
import app.rest.TextInputConverter;

import com.gluonhq.charm.down.Platform;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.converter.JsonIterableInputConverter;
import com.gluonhq.connect.converter.StringInputConverter;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.util.Pair;

/**
 * Holds a lazily created single instance, but every request method is static and can be called
 * without it.
 */
public class AnimationService {

    private static AnimationService instance;

    public static AnimationService getInstance() {
        // The outer check skips the lock once the instance exists; the inner check under the class
        // lock keeps two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (AnimationService.class) {
                if (instance == null) {
                    instance = new AnimationService();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private AnimationService() {

    }

    /**
     * One multipart request to /animation/add: name and platform go as form fields, and the two
     * byte arrays go as file parts named ffxml and screenshot.
     */
    public static void addAnimation(String name, byte[] ffxml, byte[] screenshot, Callback<String> callback) {
        TokenManager.getInstance().runWithToken(callback, (token) -> {
            InputStreamInputConverter<String> converter = new StringInputConverter();

            // The header value is the word bearer, a space and the token; for token abc it is
            // bearer abc.
            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);

            List<Pair<String, String>> formData = new ArrayList<>();
            formData.add(new Pair<>("name", name));
            // Platform.getCurrent().name() gives the enum constant name of the running platform,
            // the same string used for os in the other requests.
            formData.add(new Pair<>("os", Platform.getCurrent().name()));

            List<Pair<String, byte[]>> files = new ArrayList<>();
            files.add(new Pair<>("ffxml", ffxml));
            files.add(new Pair<>("screenshot", screenshot));
            // An exception from sendMultipart is printed and turned into a FAIL Result with its
            // message, so the callback hears of it instead of the exception leaving the lambda.
            try {
                new ApiClient<String>().sendMultipart("/animation/add", formData, files, converter, headers, callback);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
            }
        });
    }

    /**
     * Picks the endpoint by token state: with a valid token it calls /animation/getall with a
     * bearer header, otherwise /keycloak/getall with no headers. Both append os as a query
     * parameter and decode the response into AnimationDto items for a GluonObservableList.
     */
    public static void listAnimations(Callback<GluonObservableList<AnimationDto>> callback) {
        if (TokenManager.getInstance().isTokenValid()) {
            TokenManager.getInstance().runWithToken(callback, (token) -> {
                // JsonIterableInputConverter reads the response as an iterable of AnimationDto,
                // which is why sendList is used rather than send.
                InputStreamIterableInputConverter<AnimationDto> converter = new JsonIterableInputConverter<>(AnimationDto.class);

                Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);
                try {
                    new ApiClient<AnimationDto>().sendList(
                            ApiClient.METHOD_GET,
                            null,
                            "/animation/getall" + "?os=" + Platform.getCurrent().name(),
                            null,
                            converter,
                            headers,
                            callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
                }

            });
        } else {
            // Anonymous branch: same converter and os filter, but null headers, so no
            // Authorization header goes out.
            InputStreamIterableInputConverter<AnimationDto> converter = new JsonIterableInputConverter<>(AnimationDto.class);
            try {
                new ApiClient<AnimationDto>().sendList(
                        ApiClient.METHOD_GET,
                        null,
                        "/keycloak/getall" + "?os=" + Platform.getCurrent().name(),
                        null,
                        converter,
                        null,
                        callback);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
            }
        }

    }

    /**
     * Fetches an image by server path, which is URL-encoded for the query; a/b c becomes a%2Fb+c.
     * There is no try block here, so an exception thrown by send reaches the caller rather than
     * the callback.
     */
    public static void getImage(String path, Callback<String> callback) {
        String encode = URLEncoder.encode(path);
        InputStreamInputConverter<String> converter = new TextInputConverter();
        new ApiClient<String>().send(ApiClient.METHOD_GET,
                null,
                "/keycloak/image?path=" + encode,
                null,
                converter,
                null,
                callback);
    }

    /**
     * Posts the id as a form body to /keycloak/addViewNum with no Authorization header; id 42
     * gives the body id=42.
     */
    public static void addViewCount(Long id, Callback<String> callback) {
        InputStreamInputConverter<String> converter = new StringInputConverter();
        new ApiClient<String>().send(ApiClient.METHOD_POST,
                ApiClient.CONTENT_TYPE_FORM_URLENCODED,
                "/keycloak/addViewNum",
                "id=" + id,
                converter,
                null,
                callback);
    }

    /**
     * Same request shape as addViewCount, sent to /keycloak/addRefNum.
     */
    public static void addRefCount(Long id, Callback<String> callback) {
        InputStreamInputConverter<String> converter = new StringInputConverter();
        new ApiClient<String>().send(ApiClient.METHOD_POST,
                ApiClient.CONTENT_TYPE_FORM_URLENCODED,
                "/keycloak/addRefNum",
                "id=" + id,
                converter,
                null,
                callback);
    }

    /**
     * Sends the bytes as a single multipart file part named screenshot, with no form fields and no
     * headers, and decodes the response as a list of ImagePathDto.
     */
    public static void imageToPath(byte[] screenshot, Callback<GluonObservableList<ImagePathDto>> callback) {
        InputStreamIterableInputConverter<ImagePathDto> converter = new JsonIterableInputConverter<>(ImagePathDto.class);

        List<Pair<String, byte[]>> files = new ArrayList<>();
        files.add(new Pair<>("screenshot", screenshot));
        try {
            new ApiClient<ImagePathDto>().sendMultipartList("/keycloak/image2path", null, files, converter, null, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
        }
    }

    /**
     * Identical to imageToPath except for the /keycloak/image2Outside endpoint.
     */
    public static void imageToOutside(byte[] screenshot, Callback<GluonObservableList<ImagePathDto>> callback) {
        InputStreamIterableInputConverter<ImagePathDto> converter = new JsonIterableInputConverter<>(ImagePathDto.class);

        List<Pair<String, byte[]>> files = new ArrayList<>();
        files.add(new Pair<>("screenshot", screenshot));
        try {
            new ApiClient<ImagePathDto>().sendMultipartList("/keycloak/image2Outside", null, files, converter, null, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
        }
    }

    /**
     * Posts size and URL-encoded text as a form body to /keycloak/text2path and decodes a list of
     * PathPoint. For example, fontSize 24 and text a b give size=24&text=a+b.
     */
    public static void textToPath(int fontSize, String text, Callback<GluonObservableList<PathPoint>> callback) {
        InputStreamIterableInputConverter<PathPoint> converter = new JsonIterableInputConverter<>(PathPoint.class);

        try {
            // Encoding stops characters such as & and = in the text from being read as extra form
            // fields.
            String encode = URLEncoder.encode(text);
            new ApiClient<PathPoint>().sendList(
                    ApiClient.METHOD_POST,
                    ApiClient.CONTENT_TYPE_FORM_URLENCODED,
                    "/keycloak/text2path",
                    "size=" + fontSize + "&text=" + encode,
                    converter,
                    null,
                    callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
        }

    }

    /**
     * Multipart upload to /animation/upload with name as the only form field and the bytes as a
     * file part named file; unlike addAnimation, no os field is sent.
     */
    public static void uploadAnimation(String name, byte[] file, Callback<String> callback) {
        TokenManager.getInstance().runWithToken(callback, (token) -> {
            InputStreamInputConverter<String> converter = new StringInputConverter();

            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);

            List<Pair<String, String>> formData = new ArrayList<>();
            formData.add(new Pair<>("name", name));

            List<Pair<String, byte[]>> files = new ArrayList<>();
            files.add(new Pair<>("file", file));

            try {
                new ApiClient<String>().sendMultipart("/animation/upload", formData, files, converter, headers, callback);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
            }
        });
    }

    /**
     * Requests /animation/download with the URL-encoded file name and reads the body as raw bytes
     * through BytesInputConverter. There is no try block, so an exception from send leaves the
     * runWithToken lambda instead of reaching the callback as FAIL.
     */
    public static void downloadAnimation(String filename, Callback<byte[]> callback) {
        TokenManager.getInstance().runWithToken(callback, (token) -> {
            String encode = URLEncoder.encode(filename);
            InputStreamInputConverter<byte[]> converter = new BytesInputConverter();

            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);
            new ApiClient<byte[]>().send(ApiClient.METHOD_GET,
                    null,
                    "/animation/download?filename=" + encode,
                    null,
                    converter,
                    headers,
                    callback);
        });
    }

    /**
     * Posts name and os as a form body to /animation/delete. The two-argument URLEncoder.encode
     * declares UnsupportedEncodingException, which is why it sits inside the try; a null name
     * makes encode throw NullPointerException, and the same catch reports that as FAIL.
     */
    public static void deleteAnimation(String name, Callback<String> callback) {

        TokenManager.getInstance().runWithToken(callback, (token) -> {
            InputStreamInputConverter<String> converter = new StringInputConverter();
            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);
            try {
                String encode = URLEncoder.encode(name, "UTF-8");
                new ApiClient<String>().send(
                        ApiClient.METHOD_POST,
                        ApiClient.CONTENT_TYPE_FORM_URLENCODED,
                        "/animation/delete",
                        "name=" + encode + "&os=" + Platform.getCurrent().name(),
                        converter,
                        headers,
                        callback);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
            }
        });
    }

    /**
     * Joins the sound names with semicolons, then sends name, os, sound and background as form
     * fields and the cap bytes as the file part named file to /animation/exportmp4.
     */
    public static void exportMp4(String name, byte[] cap, List<String> sounds, String backgroundMusic, Callback<String> callback) {
        String soundStr = "";
        // A name is put after a semicolon only once soundStr is non-empty: ["a","b","c"] gives
        // a;b;c, an empty list gives an empty string, and ["","b"] gives b because the leading
        // empty name leaves soundStr empty.
        for (String soundName : sounds) {
            if (soundStr.equals("")) {
                soundStr = soundName;
            } else {
                soundStr = soundStr + ";" + soundName;
            }
        }
        // The lambda can capture only effectively final locals, and soundStr is reassigned in the
        // loop, so its final value is copied into strSound.
        String strSound = soundStr;
        TokenManager.getInstance().runWithToken(callback, (token) -> {
            InputStreamInputConverter<String> converter = new StringInputConverter();

            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);

            List<Pair<String, String>> formData = new ArrayList<>();
            formData.add(new Pair<>("name", name));
            formData.add(new Pair<>("os", Platform.getCurrent().name()));
            formData.add(new Pair<>("sound", strSound));
            formData.add(new Pair<>("background", backgroundMusic));

            List<Pair<String, byte[]>> files = new ArrayList<>();
            files.add(new Pair<>("file", cap));

            try {
                new ApiClient<String>().sendMultipart("/animation/exportmp4", formData, files, converter, headers, callback);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
            }
        });
    }

    /**
     * Same multipart shape as uploadAnimation, sent to /animation/uploadAudio.
     */
    public static void uploadAudio(String name, byte[] file, Callback<String> callback) {
        TokenManager.getInstance().runWithToken(callback, (token) -> {
            InputStreamInputConverter<String> converter = new StringInputConverter();

            Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);

            List<Pair<String, String>> formData = new ArrayList<>();
            formData.add(new Pair<>("name", name));

            List<Pair<String, byte[]>> files = new ArrayList<>();
            files.add(new Pair<>("file", file));
            try {
                new ApiClient<String>().sendMultipart("/animation/uploadAudio", formData, files, converter, headers, callback);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
            }
        });


    }

    /**
     * Works in two stages. First the local file is uploaded over SFTP on the calling thread; only
     * after the session is closed is the form request to /animation/exportmp4big made inside
     * runWithToken. Any exception in the SFTP stage, such as a refused host key or a failed login,
     * skips the request and reaches the outer catch, which reports FAIL.
     */
    public static void exportMp4Big(File file, String name, List<String> sounds, String backgroundMusic, Callback<String> callback) {
        try {
            JSch jsch = new JSch();
            // Host keys are checked against this known_hosts file; with StrictHostKeyChecking set
            // to yes below, a server whose key is absent or different makes connect throw.
            jsch.setKnownHosts("~/.ssh/known_hosts");
            Session jschSession = null;
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");

            // Host, port and password come from the system properties media.host, media.port and
            // media.password, each with a built-in default when the property is unset.
            String mediaHost = System.getProperty("media.host", "media-host.example");
            // The host name is resolved here and the session connects to the numeric address, so
            // an unknown host fails with UnknownHostException before any SSH work starts.
            InetAddress address = InetAddress.getByName(mediaHost);

            jschSession = jsch.getSession("sftpuser", address.getHostAddress(), Integer.getInteger("media.port", 22));
            jschSession.setPassword(System.getProperty("media.password", "<SFTP_PASSWORD>"));
            jschSession.setConfig(config);

            // the capture is uploaded over SFTP first, then the export is requested by file name
            jschSession.connect();
            ChannelSftp channelSftp = (ChannelSftp) jschSession.openChannel("sftp");
            channelSftp.connect();
            // put copies the local file to the remote directory under its own name; /tmp/cap.dat
            // becomes /home/sftpuser/cap.dat.
            channelSftp.put(file.getAbsolutePath(), "/home/sftpuser/" + file.getName());
            // The channel and session are closed before the HTTP request, so the upload has
            // finished by the time the export is requested.
            channelSftp.exit();
            jschSession.disconnect();

            // Uses the same semicolon joining as exportMp4.
            String soundStr = "";
            for (String soundName : sounds) {
                if (soundStr.equals("")) {
                    soundStr = soundName;
                } else {
                    soundStr = soundStr + ";" + soundName;
                }
            }
            String strSound = soundStr;

            TokenManager.getInstance().runWithToken(callback, (token) -> {
                InputStreamInputConverter<String> converter = new StringInputConverter();
                Pair<String, String> headers = new Pair<>("Authorization", "bearer " + token);
                try {
                    // Unlike exportMp4, these values go in a URL-encoded form body, so name, sound
                    // and background are each encoded; a joined list such as a;b is sent as a%3Bb.
                    String encode = URLEncoder.encode(name, "UTF-8");
                    String encodedSound = strSound == null ? null : URLEncoder.encode(strSound, "UTF-8");
                    String encodedBackground = backgroundMusic == null ? null : URLEncoder.encode(backgroundMusic, "UTF-8");
                    new ApiClient<String>().send(ApiClient.METHOD_POST,
                            ApiClient.CONTENT_TYPE_FORM_URLENCODED,
                            "/animation/exportmp4big",
                            "name=" + encode + "&os=" + Platform.getCurrent().name()
                                    + "&sound=" + encodedSound + "&background=" + encodedBackground,
                            converter,
                            headers,
                            callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
                }
            });

        } catch (Exception e) {
            // This outer catch covers the SFTP stage and anything thrown synchronously while
            // runWithToken is being called.
            e.printStackTrace();
            callback.onFinished(new Result<>(Status.FAIL, e.getMessage()));
        }
    }

}
