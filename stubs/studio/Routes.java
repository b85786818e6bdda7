// Stand-in for the studio server (a sign-in service plus storage and an mp4 renderer),
// used for local runs and tests. This file: the HTTP calls.
package studio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;

final class Routes implements HttpHandler {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final Path dataDir;
    private final Path galleryDir;
    private final Path sftpHome;
    private final Accounts accounts;
    private final Gallery gallery = new Gallery();

    Routes(Path dataDir, Path sftpHome, Accounts accounts) {
        this.dataDir = dataDir;
        this.galleryDir = dataDir.resolve("gallery");
        this.sftpHome = sftpHome;
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Http.Fail e) {
            Http.text(ex, e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Http.text(ex, 500, "server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Accounts.User user = null;
        if (path.startsWith("/user/") || path.startsWith("/animation/")) {
            user = accounts.user(bearer(ex));
            if (user == null) {
                throw new Http.Fail(401, "not logged in");
            }
        }
        switch (ex.getRequestMethod() + " " + path) {
            case "POST /keycloak/create" -> create(ex);
            case "POST /keycloak/token" -> token(ex);
            case "GET /keycloak/refreshtoken" -> Http.json(ex, accounts.refresh(ex.getRequestHeaders().getFirst("refreshtoken")));
            case "GET /keycloak/getall" -> Http.json(ex, gallery.list(null, Http.query(ex).get("os")));
            case "GET /keycloak/image" -> image(ex);
            case "POST /keycloak/addViewNum" -> count(ex, true);
            case "POST /keycloak/addRefNum" -> count(ex, false);
            case "POST /keycloak/text2path" -> text2path(ex);
            case "POST /keycloak/image2path" -> Http.json(ex, Tracer.boundary(image(Http.multipart(ex))));
            case "POST /keycloak/image2Outside" -> Http.json(ex, Tracer.outside(image(Http.multipart(ex))));
            case "GET /user/info" -> info(ex, user);
            case "POST /user/update/password" -> password(ex, user);
            case "POST /animation/add" -> add(ex, user);
            case "GET /animation/getall" -> Http.json(ex, gallery.list(user.name, Http.query(ex).get("os")));
            case "POST /animation/upload" -> store(ex, user, "files");
            case "GET /animation/download" -> download(ex, user);
            case "POST /animation/delete" -> delete(ex, user);
            case "POST /animation/uploadAudio" -> store(ex, user, "audio");
            case "POST /animation/exportmp4" -> exportMp4(ex, user);
            case "POST /animation/exportmp4big" -> exportMp4Big(ex, user);
            default -> throw new Http.Fail(404, "not found");
        }
    }

    /** The token of an "Authorization: bearer ..." header, or null. */
    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.regionMatches(true, 0, "bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        try {
            return Json.createReader(new StringReader(new String(Http.body(ex), StandardCharsets.UTF_8))).readObject();
        } catch (JsonException | IllegalStateException e) {
            throw new Http.Fail(400, "malformed JSON");
        }
    }

    // --- sign-in ---

    private void create(HttpExchange ex) throws IOException {
        JsonObject body = jsonBody(ex);
        String name = Http.required(body.getString("userName", null), "userName");
        String password = Http.required(body.getString("password", null), "password");
        Http.text(ex, 200, accounts.create(name, password) ? "201" : "409");
    }

    private void token(HttpExchange ex) throws IOException {
        JsonObject body = jsonBody(ex);
        Http.json(ex, accounts.login(body.getString("username", ""), body.getString("password", "")));
    }

    private void info(HttpExchange ex, Accounts.User user) throws IOException {
        // no purchases are recorded here: validTime is always null (a trial account)
        Http.json(ex, Json.createObjectBuilder()
                .add("userName", user.name)
                .add("passWord", user.password)
                .add("createTime", TIME.format(Instant.ofEpochMilli(user.created).atZone(ZoneId.systemDefault())))
                .addNull("validTime")
                .build());
    }

    private void password(HttpExchange ex, Accounts.User user) throws IOException {
        accounts.setPassword(user, Http.required(Http.form(ex).get("newPassword"), "newPassword"));
        Http.text(ex, 200, "password changed");
    }

    // --- gallery ---

    private void add(HttpExchange ex, Accounts.User user) throws IOException {
        Map<String, byte[]> parts = Http.multipart(ex);
        String name = Http.required(Http.text(parts, "name"), "name");
        String os = Http.text(parts, "os");
        byte[] ffxml = parts.get("ffxml");
        byte[] screenshot = parts.get("screenshot");
        if (ffxml == null || ffxml.length == 0) {
            throw new Http.Fail(400, "ffxml missing");
        }

        long id = gallery.newId();
        Path dir = Files.createDirectories(galleryDir.resolve(Long.toString(id)));
        Files.write(dir.resolve("animation.ffxml"), ffxml);
        String shot = null;
        if (screenshot != null && screenshot.length > 0) {
            Files.write(dir.resolve("screenshot.png"), screenshot);
            shot = "gallery/" + id + "/screenshot.png";
        }
        gallery.add(new Gallery.Item(id, user.name, name, os == null ? "" : os, "gallery/" + id + "/animation.ffxml", shot));
        Http.text(ex, 200, Long.toString(id));
    }

    /** A gallery file by the path handed out in getall; nothing outside the gallery folder. */
    private void image(HttpExchange ex) throws IOException {
        String path = Http.required(Http.query(ex).get("path"), "path");
        Path file;
        try {
            file = dataDir.resolve(path).normalize();
        } catch (InvalidPathException e) {
            throw new Http.Fail(400, "bad path");
        }
        if (!file.startsWith(galleryDir) || !Files.isRegularFile(file)) {
            throw new Http.Fail(404, "not found");
        }
        String type = path.endsWith(".png") ? "image/png" : "application/octet-stream";
        Http.send(ex, 200, type, Files.readAllBytes(file));
    }

    private void count(HttpExchange ex, boolean view) throws IOException {
        long id;
        try {
            id = Long.parseLong(Http.required(Http.form(ex).get("id"), "id").trim());
        } catch (NumberFormatException e) {
            throw new Http.Fail(400, "bad id");
        }
        int n = gallery.count(id, view);
        if (n < 0) {
            throw new Http.Fail(404, "unknown id");
        }
        Http.text(ex, 200, Integer.toString(n));
    }

    // --- tracing ---

    private void text2path(HttpExchange ex) throws IOException {
        Map<String, String> form = Http.form(ex);
        String text = form.get("text");
        int size;
        try {
            size = Integer.parseInt(Http.required(form.get("size"), "size").trim());
        } catch (NumberFormatException e) {
            throw new Http.Fail(400, "bad size");
        }
        if (text == null || size < 1 || size > 2000) {
            throw new Http.Fail(400, text == null ? "text missing" : "size out of range");
        }
        Http.json(ex, Tracer.text(text, size));
    }

    private static BufferedImage image(Map<String, byte[]> parts) throws IOException {
        byte[] data = parts.get("screenshot");
        BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) {
            throw new Http.Fail(400, "screenshot missing or not an image");
        }
        return img;
    }

    // --- user files, audio and export ---

    private Path userDir(Accounts.User user, String kind) throws IOException {
        return Files.createDirectories(dataDir.resolve("users").resolve(Long.toString(user.id)).resolve(kind));
    }

    /** Stores a multipart upload (name, file) in the user's folder of that kind. */
    private void store(HttpExchange ex, Accounts.User user, String kind) throws IOException {
        Map<String, byte[]> parts = Http.multipart(ex);
        String name = Http.fileName(Http.text(parts, "name"));
        byte[] file = parts.get("file");
        if (file == null) {
            throw new Http.Fail(400, "file missing");
        }
        Files.write(userDir(user, kind).resolve(name), file);
        Http.text(ex, 200, name);
    }

    private void download(HttpExchange ex, Accounts.User user) throws IOException {
        Path file = userDir(user, "files").resolve(Http.fileName(Http.query(ex).get("filename")));
        if (!Files.isRegularFile(file)) {
            throw new Http.Fail(404, "not found");
        }
        Http.send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private void delete(HttpExchange ex, Accounts.User user) throws IOException {
        String name = Http.fileName(Http.form(ex).get("name"));
        if (!Files.deleteIfExists(userDir(user, "files").resolve(name))) {
            throw new Http.Fail(404, "not found");
        }
        Http.text(ex, 200, "deleted");
    }

    /** Every ;-separated sound and the background must be audio the user uploaded. */
    private void checkAudio(Accounts.User user, String sound, String background) throws IOException {
        Path audio = userDir(user, "audio");
        String all = (sound == null ? "" : sound) + ";" + (background == null ? "" : background);
        for (String s : all.split(";")) {
            s = s.trim();
            if (!s.isEmpty() && !s.equals("null") && !Files.isRegularFile(audio.resolve(Http.fileName(s)))) {
                throw new Http.Fail(400, "unknown audio: " + s);
            }
        }
    }

    /** The renderer stand-in: checks the inputs and keeps the capture; no real video is made. */
    private void exportMp4(HttpExchange ex, Accounts.User user) throws IOException {
        Map<String, byte[]> parts = Http.multipart(ex);
        String name = Http.fileName(Http.text(parts, "name"));
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) {
            throw new Http.Fail(400, "file missing");
        }
        checkAudio(user, Http.text(parts, "sound"), Http.text(parts, "background"));
        Files.write(userDir(user, "exports").resolve(name), file);
        // Although the answer names an .mp4 file, no file by that name is written: the uploaded
        // capture is stored unchanged in the user's exports folder under the plain name, and no
        // mp4 is rendered from it.
        Http.text(ex, 200, name + ".mp4");
    }

    /** Same, for a capture that arrived by SFTP as /home/sftpuser/name (moved into the user's exports). */
    private void exportMp4Big(HttpExchange ex, Accounts.User user) throws IOException {
        Map<String, String> form = Http.form(ex);
        String name = Http.fileName(form.get("name"));
        Path capture = sftpHome.resolve(name);
        if (!Files.isRegularFile(capture)) {
            throw new Http.Fail(400, "file not found");
        }
        checkAudio(user, form.get("sound"), form.get("background"));
        Files.move(capture, userDir(user, "exports").resolve(name), StandardCopyOption.REPLACE_EXISTING);
        // As in exportMp4, the answer names an .mp4 file, but the capture is only moved,
        // unrendered and under its plain name, so no file by the answered name exists in exports.
        Http.text(ex, 200, name + ".mp4");
    }
}
