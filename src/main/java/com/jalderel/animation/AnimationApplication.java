/*
 * Starts a Gluon mobile application. init registers five views by name. Four load from FXML files
 * beside PrimaryView with the message bundle; one is built by PrimaryView. It then fills the
 * drawer with three buttons that close it and switch to the gallery, editor or user info view.
 * load turns FXML read errors into unchecked ones so it fits the view factory lambdas.
 * getPrivateeDir gives a folder under the user's home, made when absent.
 */
package com.jalderel.animation;

import i18n.BundleLoader;

import com.jalderel.animation.views.PrimaryView;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;

/**
 * The start: the views, the drawer that reaches them, and the app's own folder.
 */
public class AnimationApplication extends MobileApplication {

    @Override
    public void init() {
        // HOME_VIEW is the view shown first, so the app opens on the login screen.
        addViewFactory(HOME_VIEW, () -> load("login.fxml"));
        addViewFactory("logon", () -> load("logon.fxml"));
        addViewFactory("gallery", () -> load("gallery.fxml"));
        addViewFactory("userinfo", () -> load("userinfo.fxml"));
        addViewFactory("primary", () -> new PrimaryView().getView());

        ResourceBundle resources = BundleLoader.getBundle();
        getDrawer().getItems().addAll(
                item(resources.getString("drawer.gallery"), MaterialDesignIcon.PHOTO_LIBRARY, "gallery"),
                item(resources.getString("drawer.editor"), MaterialDesignIcon.EDIT, "primary"),
                item(resources.getString("drawer.userinfo"), MaterialDesignIcon.PERSON, "userinfo"));
    }

    private Button item(String text, MaterialDesignIcon icon, String view) {
        Button button = new Button(text, icon.graphic());
        button.setMaxWidth(Double.MAX_VALUE);
        button.setOnAction(e -> {
            // Closing first leaves the drawer shut over the new view.
            getDrawer().close();
            switchView(view);
        });
        return button;
    }

    private static View load(String fxml) {
        try {
            // The file name resolves against PrimaryView's package, and the bundle fills the
            // FXML's resource keys.
            return FXMLLoader.load(PrimaryView.class.getResource(fxml), BundleLoader.getBundle());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The app's own folder under the user's home, made on demand.
     */
    public static File getPrivateeDir() {
        File dir = new File(System.getProperty("user.home"), ".jalderel-animation");
        // An existing folder is left as it is; the same File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
