// Stand-in for Gluon Glisten's Dialog (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/** A modal window: title on top, content in the centre, buttons at the bottom right; root has style class "dialog". */
public class Dialog<T> {

    private final BorderPane root = new BorderPane();
    private final HBox buttonBar = new HBox(8);
    private final ObservableList<Button> buttons = FXCollections.observableArrayList();
    private EventHandler<WindowEvent> onShown;
    private Stage stage;
    private T result;

    public Dialog() {
        root.getStyleClass().add("dialog");
        root.setPadding(new Insets(12));
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(12, 0, 0, 0));
        Bindings.bindContent(buttonBar.getChildren(), buttons);
        root.setBottom(buttonBar);
    }

    public void setTitle(Node title) {
        root.setTop(title);
        if (title != null) {
            BorderPane.setMargin(title, new Insets(0, 0, 12, 0));
        }
    }

    public void setContent(Node content) {
        root.setCenter(content);
    }

    public ObservableList<Button> getButtons() {
        return buttons;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setOnShown(EventHandler<WindowEvent> handler) {
        onShown = handler;
        if (stage != null) {
            stage.setOnShown(handler);
        }
    }

    /** Shows the dialog and waits (nested event loop) until it is hidden; then the result, if one was set. */
    public Optional<T> showAndWait() {
        if (stage == null) {
            // This stub opens a separate modal Stage window, whereas Glisten's Dialog is shown as
            // a layer inside the application's own scene.
            stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            MobileApplication app = MobileApplication.getInstance();
            Scene owner = app == null ? null : app.getScene();
            if (owner != null && owner.getWindow() != null && owner.getWindow().isShowing()) {
                stage.initOwner(owner.getWindow());
            }
            if (root.getTop() instanceof Labeled) {
                stage.setTitle(((Labeled) root.getTop()).getText());
            }
            stage.setOnShown(onShown);
            stage.setScene(new Scene(root));
        }
        stage.showAndWait();
        return Optional.ofNullable(result);
    }

    public void hide() {
        if (stage != null) {
            stage.hide();
        }
    }
}
