// Stand-in for Gluon Glisten's Toast (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/** A short message: a Label (style class "toast") at the bottom centre of the app for about 3 seconds. */
public class Toast {

    private final String text;

    public Toast(String text) {
        this.text = text;
    }

    public void show() {
        if (!Platform.isFxApplicationThread()) {
            try {
                Platform.runLater(this::show);
            } catch (IllegalStateException e) {
                System.out.println(text); // JavaFX is not running
            }
            return;
        }
        MobileApplication app = MobileApplication.getInstance();
        Scene scene = app == null ? null : app.getScene();
        if (scene == null || scene.getWindow() == null || !scene.getWindow().isShowing()
                || !(scene.getRoot() instanceof StackPane)) {
            System.out.println(text);
            return;
        }
        StackPane glass = (StackPane) scene.getRoot();
        Label label = new Label(text);
        label.getStyleClass().add("toast");
        label.setStyle("-fx-background-color: rgba(40, 40, 40, 0.85); -fx-text-fill: white;"
                + " -fx-padding: 8 16 8 16; -fx-background-radius: 16;");
        label.setMouseTransparent(true);
        StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
        StackPane.setMargin(label, new Insets(0, 0, 40, 0));
        glass.getChildren().add(label);
        PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(e -> glass.getChildren().remove(label));
        pause.play();
    }
}
