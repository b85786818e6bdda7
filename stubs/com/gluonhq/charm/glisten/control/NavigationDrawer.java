// Stand-in for Gluon Glisten's NavigationDrawer (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.control;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** A full-window overlay (dimmed) with a panel of items at the left; hidden until open(), a click beside the panel closes it. */
public class NavigationDrawer extends StackPane {

    private final VBox panel = new VBox(4);

    public NavigationDrawer() {
        getStyleClass().add("navigation-drawer");
        setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
        panel.getStyleClass().add("drawer-panel");
        panel.setStyle("-fx-background-color: white;");
        panel.setPadding(new Insets(12));
        panel.setPrefWidth(260);
        panel.setMaxWidth(Region.USE_PREF_SIZE);
        StackPane.setAlignment(panel, Pos.TOP_LEFT);
        getChildren().add(panel);
        setVisible(false);
        addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getTarget() == this) {
                close(); // the click hit the dimmed area, not the panel
            }
        });
    }

    /** The drawer's entries (shown top to bottom in the panel). */
    public ObservableList<Node> getItems() {
        return panel.getChildren();
    }

    public void open() {
        setVisible(true);
    }

    public void close() {
        setVisible(false);
    }
}
