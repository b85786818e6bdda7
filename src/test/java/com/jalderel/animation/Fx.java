/*
 * Starts, once per JVM, a StudioServer in a temporary home directory, points the program at it
 * through system properties, then starts the JavaFX platform and the application. It offers
 * helpers that run work on the FX thread and block the test thread for at most 15 seconds, waiting
 * on a FutureTask, on a CompletableFuture completed by a service callback, or on a polled
 * condition. The server and app fields are set by start and read afterwards by the tests and the
 * helpers.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.fail;

import app.rest.Callback;
import app.rest.Result;

import com.jalderel.animation.views.PrimaryView;

import i18n.BundleLoader;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import studio.StudioServer;

/**
 * Test support: JavaFX (headless), the studio server stand-in and the program, started once.
 */
public final class Fx {

    /**
     * Set by start; tests read it, e.g. for the line to add to known_hosts.
     */
    public static StudioServer server;
    public static AnimationApplication app;

    private Fx() {
    }

    /**
     * Synchronized together with the app check, because Platform.startup may run only once per JVM
     * and a second server would take new ports.
     */
    public static synchronized void start() throws Exception {
        if (app != null) {
            return;
        }
        Path home = Files.createTempDirectory("studio-test");
        // Redirected before the program starts, so files it writes under the home directory, such
        // as ~/.ssh/known_hosts, stay in the temporary directory.
        System.setProperty("user.home", home.toString());
        server = new StudioServer(home.resolve("server"));
        server.start(0, 0);
        // Both ports are passed as 0 and the actual ones are read back from the server for these
        // properties.
        System.setProperty("studio.host", "http://localhost:" + server.getHttpPort());
        System.setProperty("media.host", "localhost");
        System.setProperty("media.port", String.valueOf(server.getSftpPort()));
        CountDownLatch started = new CountDownLatch(1);
        // The startup callback runs on the FX thread once the platform is up; the latch holds the
        // test thread until then.
        Platform.startup(started::countDown);
        started.await();
        // Keeps the platform running when no window is left, so later tests can still use it.
        Platform.setImplicitExit(false);
        // init and start are called directly on the FX thread, init first, with a new Stage.
        app = call(() -> {
            AnimationApplication application = new AnimationApplication();
            application.init();
            application.start(new Stage());
            return application;
        });
    }

    public static <T> T call(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // get rethrows a failure of the task wrapped in an ExecutionException and throws a
        // TimeoutException after 15 seconds.
        return future.get(15, TimeUnit.SECONDS);
    }

    public static void run(Runnable task) throws Exception {
        call(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Queues the task and returns without waiting.
     */
    public static void later(Runnable task) {
        Platform.runLater(task);
    }

    /** Calls a service on the FX thread and waits for its callback's result. */
    public static <T> Result<T> await(Consumer<Callback<T>> call) throws Exception {
        CompletableFuture<Result<T>> result = new CompletableFuture<>();
        // The service is called on the FX thread with result::complete as its callback, so the
        // callback may fire on any thread and only its first result counts.
        Platform.runLater(() -> call.accept(result::complete));
        return result.get(15, TimeUnit.SECONDS);
    }

    public static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked on the FX thread about every 50 ms; after 15 seconds
            // without a true result the test fails.
            if (call(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    public static String text(String key) {
        return BundleLoader.getBundle().getString(key);
    }

    /** Waits for a toast whose message contains the text, then clears the toasts. */
    public static void toast(String text) throws Exception {
        // Matches every node with the toast style class, each of which is cast to Labeled, by
        // whether its text contains the given text.
        waitUntil(() -> app.getScene().getRoot().lookupAll(".toast").stream()
                .anyMatch(n -> ((Labeled) n).getText().contains(text)));
        clearToasts();
    }

    public static void clearToasts() throws Exception {
        // Casts the root to Pane and removes every direct child carrying the toast class.
        run(() -> ((Pane) app.getScene().getRoot()).getChildren().removeIf(n -> n.getStyleClass().contains("toast")));
    }

    public static Node find(String selector) throws Exception {
        return call(() -> app.getScene().lookup(selector));
    }

    /** The root of the open dialog, once it shows. */
    public static Parent dialog() throws Exception {
        waitUntil(() -> Window.getWindows().stream().anyMatch(Fx::isDialog));
        // Takes the first showing window whose root carries the dialog style class.
        return call(() -> Window.getWindows().stream().filter(Fx::isDialog).findFirst().get().getScene().getRoot());
    }

    private static boolean isDialog(Window window) {
        return window.isShowing() && window.getScene().getRoot().getStyleClass().contains("dialog");
    }

    /** A view of the program loaded as the program loads it, with its presenter. */
    public static FXMLLoader load(String fxml) throws Exception {
        return call(() -> {
            // The fxml path resolves against PrimaryView's location, with the program's resource
            // bundle.
            FXMLLoader loader = new FXMLLoader(PrimaryView.class.getResource(fxml), BundleLoader.getBundle());
            loader.load();
            return loader;
        });
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
