// Stand-in for Gluon Glisten's View (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.mvc;

import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.layout.BorderPane;

/** One screen of the application; MobileApplication puts it in the centre and flips its showing flag. */
public class View extends BorderPane {

    private final ReadOnlyBooleanWrapper showing = new ReadOnlyBooleanWrapper(this, "showing");
    private Function<View, ? extends Transition> showTransitionFactory;

    public ReadOnlyBooleanProperty showingProperty() {
        return showing.getReadOnlyProperty();
    }

    /** Called by MobileApplication when the view enters or leaves the screen. */
    public void setShowing(boolean value) {
        showing.set(value);
    }

    public void setShowTransitionFactory(Function<View, ? extends Transition> factory) {
        this.showTransitionFactory = factory;
    }

    public Function<View, ? extends Transition> getShowTransitionFactory() {
        return showTransitionFactory;
    }
}
