/*
 * Exit effects for a node, each with a user-facing label and a flag for whether it takes a length.
 * Labels are listed for a picker and matched back exactly. createAnimation fades from 1 to 0, and
 * FlyOut also slides right.
 */
package animation;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * 形状退出画面的动画
 */
public enum OutAnimation {
	FadeOut("淡出", false), FlyOut("飞出", true);

	private final String displayName;
	private final boolean hasLength;

	OutAnimation(String displayName, boolean hasLength) {
		this.displayName = displayName;
		this.hasLength = hasLength;
	}

	public String displayName() {
		return displayName;
	}

	public boolean hasLength() {
		return hasLength;
	}

	public static List<String> displayNames() {
		List<String> names = new ArrayList<>();
		for (OutAnimation item : values())
			names.add(item.displayName);
		return names;
	}

	public static OutAnimation fromDisplayName(String name) {
		for (OutAnimation item : values()) {
			if (item.displayName.equals(name))
				return item;
		}
		// An unknown or null name gives null.
		return null;
	}

	public Animation createAnimation(Node node, Duration time, double length) {
		FadeTransition fade = new FadeTransition(time, node);
		fade.setFromValue(1.0);
		fade.setToValue(0.0);
		if (this != FlyOut)
			return fade;
		// 向右飞出 length，结束后回到原位（已不可见）
		double x = node.getTranslateX();
		TranslateTransition move = new TranslateTransition(time, node);
		move.setFromX(x);
		// Example: translateX 20 and length 100 move the node from 20 to 120.
		move.setToX(x + length);
		ParallelTransition out = new ParallelTransition(fade, move);
		// Putting the translation back keeps the node at its old place for later use; it stays at
		// opacity 0, so the jump is not seen.
		out.setOnFinished(event -> node.setTranslateX(x));
		return out;
	}
}
