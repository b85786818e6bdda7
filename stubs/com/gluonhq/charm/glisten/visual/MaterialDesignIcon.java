// Stand-in for Gluon Glisten's MaterialDesignIcon (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/** Icons drawn as a text glyph. */
public enum MaterialDesignIcon {
    MENU("\u2630"),
    DONE("\u2714"),
    UNDO("\u21B6"),
    REDO("\u21B7"),
    CONTENT_COPY("\u2398"),
    CONTENT_PASTE("\u2399"),
    BORDER_BOTTOM("\u2581"),
    DELETE("\u2716"),
    COLLECTIONS("\u25A4"),
    SUBDIRECTORY_ARROW_LEFT("\u21B2"),
    VISIBILITY("\u25C9"),
    ASPECT_RATIO("\u26F6"),
    FLIP_TO_FRONT("\u29C9"),
    KEYBOARD_ARROW_LEFT("\u25C0"),
    KEYBOARD_ARROW_RIGHT("\u25B6"),
    KEYBOARD_ARROW_UP("\u25B2"),
    KEYBOARD_ARROW_DOWN("\u25BC"),
    PHOTO_LIBRARY("\u25A6"),
    EDIT("\u270E"),
    PERSON("\u263A");

    private final String glyph;

    MaterialDesignIcon(String glyph) {
        this.glyph = glyph;
    }

    /** A new Label showing the glyph (style class "icon"). */
    public Node graphic() {
        Label label = new Label(glyph);
        label.getStyleClass().add("icon");
        return label;
    }

    /** A new Button with the glyph as graphic; its accessible text is the constant's name. */
    public Button button() {
        Button button = new Button(null, graphic());
        button.setAccessibleText(name());
        return button;
    }

    public Button button(EventHandler<ActionEvent> handler) {
        Button button = button();
        button.setOnAction(handler);
        return button;
    }
}
