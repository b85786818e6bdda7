// Stand-in for Gluon Glisten's BounceInRightTransition (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.animation;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/** Slides the node in from the right edge, overshooting a little to the left before settling (0.6 s). */
public class BounceInRightTransition extends Transition {

    private static final double OVERSHOOT = 1.2; // "back" easing strength

    private final Node node;

    public BounceInRightTransition(Node node) {
        this.node = node;
        setCycleDuration(Duration.seconds(0.6));
        setInterpolator(Interpolator.LINEAR);
        interpolate(0); // start off screen at once, not one pulse later
    }

    @Override
    protected void interpolate(double frac) {
        double distance = node.getScene() != null ? node.getScene().getWidth() : node.getLayoutBounds().getWidth();
        double t = frac - 1;
        double progress = 1 + (OVERSHOOT + 1) * t * t * t + OVERSHOOT * t * t; // ease-out-back: 0 -> a bit over 1 -> 1
        node.setTranslateX(distance * (1 - progress));
    }
}
