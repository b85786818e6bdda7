// Stand-in for Gluon Glisten's MobileApplication (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.Transition;
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * An application of named views. Scene root = a StackPane "glass" holding the BorderPane layout
 * (top: AppBar, centre: current view), the NavigationDrawer overlay and the toasts.
 * Subclasses register their view factories in init().
 */
public abstract class MobileApplication extends Application {

    public static final String HOME_VIEW = "home";

    private static MobileApplication instance;

    private final Map<String, Supplier<View>> factories = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final AppBar appBar = new AppBar();
    private final NavigationDrawer drawer = new NavigationDrawer();
    private final BorderPane layout = new BorderPane();
    private View current;
    private Transition showTransition;
    private Scene scene;

    protected MobileApplication() {
        instance = this;
    }

    public static MobileApplication getInstance() {
        return instance;
    }

    /** Registers a view; it is created on the first switch to that name and then reused. */
    public void addViewFactory(String name, Supplier<View> factory) {
        factories.put(name, factory);
    }

    /** Shows the named view in the centre (unknown names are ignored). */
    public void switchView(String name) {
        View next = views.get(name);
        if (next == null) {
            Supplier<View> factory = factories.get(name);
            next = factory == null ? null : factory.get();
            if (next == null) {
                return;
            }
            views.put(name, next);
        }
        if (next == current) {
            return;
        }
        drawer.close();
        if (showTransition != null) { // the previous view may still be sliding in
            showTransition.stop();
            showTransition = null;
            current.setTranslateX(0);
        }
        View old = current;
        current = next;
        layout.setCenter(next);
        if (old != null) {
            old.setShowing(false);
        }
        next.setShowing(true);
        Function<View, ? extends Transition> factory = next.getShowTransitionFactory();
        if (current == next && factory != null) { // a showing listener may already have switched on
            showTransition = factory.apply(next);
            showTransition.play();
        }
    }

    public AppBar getAppBar() {
        return appBar;
    }

    public NavigationDrawer getDrawer() {
        return drawer;
    }

    /** The scene built by start() (null before); its root is the glass StackPane. */
    public Scene getScene() {
        return scene;
    }

    @Override
    public void start(Stage stage) {
        layout.setTop(appBar);
        StackPane glass = new StackPane(layout, drawer);
        scene = new Scene(glass, 1000, 700);
        stage.setScene(scene);
        switchView(HOME_VIEW);
        stage.show();
    }
}
