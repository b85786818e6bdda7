/*
 * Lasts the given time and changes nothing, so it serves as a pause inside a sequence.
 */
package util;

import javafx.animation.Transition;
import javafx.util.Duration;

/**
 * 只等待，不改变任何节点
 */
public final class DelayTransition extends Transition {

	public DelayTransition(Duration time) {
		setCycleDuration(time);
	}

	@Override
	protected void interpolate(double frac) {
	}
}
