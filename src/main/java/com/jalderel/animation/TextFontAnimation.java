/*
 * A JavaFX Transition that, on each frame, rebuilds the text's font with a fixed family, weight
 * and posture and a size between from and to.
 */
package com.jalderel.animation;

import javafx.animation.Transition;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Grows or shrinks a text's font size from one size to another.
 */
public class TextFontAnimation extends Transition {

    private final String family;
    private final FontWeight weight;
    private final FontPosture posture;
    private final Text text;
    private final int from;
    private final int to;

    public TextFontAnimation(String family, FontWeight weight, FontPosture posture, Text text, int from, int to, Duration time) {
        this.family = family;
        this.weight = weight;
        this.posture = posture;
        this.text = text;
        this.from = from;
        this.to = to;
        // The cycle duration sets how long one pass from from to to takes; rate, cycle count and
        // interpolator stay at the Transition defaults unless the caller changes them.
        setCycleDuration(time);
    }

    @Override
    protected void interpolate(double frac) {
        // frac runs from 0 to 1 after the interpolator is applied, so from 12 and to 24 at frac
        // 0.5 give size 18; a to below from shrinks the text.
        text.setFont(Font.font(family, weight, posture, from + (to - from) * frac));
    }
}
