// Stand-in for Gluon Glisten's AppBar (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.control;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/** The bar at the top: the nav icon at the left, then the title. */
public class AppBar extends HBox {

    private final Label title = new Label();
    private Node navIcon;

    public AppBar() {
        super(8);
        getStyleClass().add("app-bar");
        title.getStyleClass().add("title");
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(6, 12, 6, 12));
        setMinHeight(48);
        getChildren().add(title);
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    /** Replaces the nav icon (null removes it). */
    public void setNavIcon(Node icon) {
        navIcon = icon;
        if (icon == null) {
            getChildren().setAll(title);
        } else {
            getChildren().setAll(icon, title);
        }
    }
}
