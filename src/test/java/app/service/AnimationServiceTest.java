/*
 * Exercises AnimationService end to end against the server started by Fx.start, waiting on each
 * call's real callback through Fx.await. Every test begins logged in as a new user whose name
 * includes System.nanoTime, so accounts never clash. Several tests then log out to check that
 * write calls answer NOTLOGIN while listing still works. The tests cover gallery add and list,
 * image fetch and counters, tracing a PNG or text into path points, file upload, download and
 * delete, MP4 export with audio, and the large export that first sends the capture over SFTP with
 * a host key check.
 */
package app.service;

import static com.jalderel.animation.Fx.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.auth.TokenManager;
import app.auth.TokenResponse;
import app.rest.Result;
import app.rest.Status;

import com.gluonhq.connect.GluonObservableList;
import com.jalderel.animation.Fx;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AnimationServiceTest {

    private String user;

    /**
     * Fx.start returns at once after its first call, so the server and program start once for all
     * test classes.
     */
    @BeforeAll
    static void startAll() throws Exception {
        start();
    }

    @BeforeEach
    void loggedIn() throws Exception {
        // The user is registered and then logged in, in that order, before each test; both calls
        // must finish before the test body runs.
        user = "service" + System.nanoTime();
        Fx.<String>await(c -> UserService.registerUser(user, "pw", user, c));
        Fx.<TokenResponse>await(c -> TokenManager.getInstance().login(user, "pw", c));
    }

    private static void logout() throws Exception {
        // The token is cleared on the FX thread, where the services also run.
        run(() -> TokenManager.getInstance().clear());
    }

    /**
     * Fails the calling test, with the server's error as its message, unless the add reports
     * SUCCESS, and returns the data the tests use as the new item's id.
     */
    private static String add(String name, byte[] screenshot) throws Exception {
        Result<String> added = Fx.<String>await(c -> AnimationService.addAnimation(name, new byte[] {1}, screenshot, c));
        assertEquals(Status.SUCCESS, added.getStatus(), added.getError());
        return added.getData();
    }

    private static List<String> names() throws Exception {
        // Names of the gallery items listed for the current session, logged in or not.
        return Fx.<GluonObservableList<AnimationDto>>await(AnimationService::listAnimations).getData().stream().map(AnimationDto::getName).toList();
    }

    /** A PNG with a filled square in its middle. */
    private static byte[] png() throws Exception {
        // A 20 by 20 white image whose red square covers pixels 5 through 14 on both axes, the
        // range the tracing test expects its points in.
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.RED);
        g.fillRect(5, 5, 10, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    void addedAnimationIsListedForTheUserAndEveryone() throws Exception {
        add("mine", png());
        // Logged in, the list holds only this user's item; after logout the public list must still
        // contain it, possibly among others.
        assertEquals(List.of("mine"), names());
        logout();
        assertTrue(names().contains("mine"));
        assertEquals(Status.NOTLOGIN, Fx.<String>await(c -> AnimationService.addAnimation("x", new byte[] {1}, new byte[0], c)).getStatus());
    }

    @Test
    void imageAndCountsOfAnItem() throws Exception {
        // The screenshot is plain text bytes, so the image fetched back from
        // gallery/<id>/screenshot.png compares equal as a string.
        String id = add("counted", "screen".getBytes());
        assertEquals("screen", Fx.<String>await(c -> AnimationService.getImage("gallery/" + id + "/screenshot.png", c)).getData());
        assertEquals(Status.FAIL, Fx.<String>await(c -> AnimationService.getImage("nothing.png", c)).getStatus());
        // Each call returns the new count, so two views give "1" then "2"; the first reference
        // gives "1", and an id of -1 fails.
        for (String count : new String[] {"1", "2"}) {
            assertEquals(count, Fx.<String>await(c -> AnimationService.addViewCount(Long.valueOf(id), c)).getData());
        }
        assertEquals("1", Fx.<String>await(c -> AnimationService.addRefCount(Long.valueOf(id), c)).getData());
        assertEquals(Status.FAIL, Fx.<String>await(c -> AnimationService.addRefCount(-1L, c)).getStatus());
    }

    @Test
    void imageIsTracedToPaths() throws Exception {
        byte[] png = png();
        List<ImagePathDto> path = Fx.<GluonObservableList<ImagePathDto>>await(c -> AnimationService.imageToPath(png, c)).getData();
        List<ImagePathDto> outside = Fx.<GluonObservableList<ImagePathDto>>await(c -> AnimationService.imageToOutside(png, c)).getData();
        // Both tracings must be non-empty, start with type 0 and keep every point inside the
        // square, 5 to 14; the outside trace must also end with type 4 and have fewer points.
        for (List<ImagePathDto> points : List.of(path, outside)) {
            assertFalse(points.isEmpty());
            assertEquals(0, points.get(0).getType());
            assertTrue(points.stream().allMatch(p -> p.getX() >= 5 && p.getX() <= 14 && p.getY() >= 5 && p.getY() <= 14));
        }
        assertEquals(4, outside.get(outside.size() - 1).getType());
        assertTrue(path.size() > outside.size());
        // Bytes that are not an image fail instead of giving an empty list.
        assertEquals(Status.FAIL, Fx.<GluonObservableList<ImagePathDto>>await(c -> AnimationService.imageToPath(new byte[] {1}, c)).getStatus());
    }

    @Test
    void textIsTurnedIntoItsGlyphOutline() throws Exception {
        List<PathPoint> small = Fx.<GluonObservableList<PathPoint>>await(c -> AnimationService.textToPath(20, "Hi", c)).getData();
        List<PathPoint> large = Fx.<GluonObservableList<PathPoint>>await(c -> AnimationService.textToPath(40, "Hi", c)).getData();
        assertEquals(0, small.get(0).getType());
        assertTrue(small.stream().anyMatch(p -> p.getType() == 4));
        // Doubling the size from 20 to 40 must keep the point count and make the widest x about
        // twice as large, within 0.1 of a ratio of 2.
        assertEquals(small.size(), large.size());
        double widthSmall = small.stream().mapToDouble(PathPoint::getX).max().getAsDouble();
        double widthLarge = large.stream().mapToDouble(PathPoint::getX).max().getAsDouble();
        assertEquals(2, widthLarge / widthSmall, 0.1);
    }

    @Test
    void uploadedAnimationIsDownloadedThenDeleted() throws Exception {
        byte[] bytes = {7, 8, 9};
        // Uploaded bytes come back equal, a delete succeeds once, and after it both the download
        // and a second delete fail.
        assertEquals(Status.SUCCESS, Fx.<String>await(c -> AnimationService.uploadAnimation("doc.json", bytes, c)).getStatus());
        assertArrayEquals(bytes, Fx.<byte[]>await(c -> AnimationService.downloadAnimation("doc.json", c)).getData());
        assertEquals(Status.SUCCESS, Fx.<String>await(c -> AnimationService.deleteAnimation("doc.json", c)).getStatus());
        assertEquals(Status.FAIL, Fx.<byte[]>await(c -> AnimationService.downloadAnimation("doc.json", c)).getStatus());
        assertEquals(Status.FAIL, Fx.<String>await(c -> AnimationService.deleteAnimation("doc.json", c)).getStatus());
        logout();
        assertEquals(Status.NOTLOGIN, Fx.<String>await(c -> AnimationService.uploadAnimation("doc.json", bytes, c)).getStatus());
    }

    @Test
    void exportWithUploadedAudio() throws Exception {
        assertEquals(Status.SUCCESS, Fx.<String>await(c -> AnimationService.uploadAudio("voice.wav", new byte[] {1, 2}, c)).getStatus());
        // The result is named after the title plus .mp4; listing an audio file that was never
        // uploaded fails with an error naming it.
        assertEquals("film.mp4", Fx.<String>await(c -> AnimationService.exportMp4("film", new byte[] {3}, List.of("voice.wav"), "voice.wav", c)).getData());
        Result<String> unknown = Fx.<String>await(c -> AnimationService.exportMp4("film", new byte[] {3}, List.of("other.wav"), null, c));
        assertEquals(Status.FAIL, unknown.getStatus());
        assertTrue(unknown.getError().contains("other.wav"));
        logout();
        assertEquals(Status.NOTLOGIN, Fx.<String>await(c -> AnimationService.uploadAudio("voice.wav", new byte[] {1}, c)).getStatus());
    }

    @Test
    void bigExportGoesBySftpFirst() throws Exception {
        File capture = Files.createTempFile("capture", ".json").toFile();
        Files.write(capture.toPath(), new byte[] {4, 5, 6});
        // a media host whose key is not in ~/.ssh/known_hosts is refused
        assertEquals(Status.FAIL, Fx.<String>await(c -> AnimationService.exportMp4Big(capture, capture.getName(), List.of(), null, c)).getStatus());
        File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
        knownHosts.getParentFile().mkdirs();
        Files.writeString(knownHosts.toPath(), server.knownHostsLine());
        assertEquals(capture.getName() + ".mp4",
                Fx.<String>await(c -> AnimationService.exportMp4Big(capture, capture.getName(), List.of(), null, c)).getData());
        // With a name other than the capture file's own, the export fails even though the local
        // file exists.
        Result<String> missing = Fx.<String>await(c -> AnimationService.exportMp4Big(capture, "never-sent", List.of(), null, c));
        assertEquals(Status.FAIL, missing.getStatus());
        // each upload's SSH session is closed
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Connect thread")));
    }
}
