/*
 * Entrance effects for a node, each with a label for the user and a flag for whether it takes a
 * length. Labels fill a picker and map back to constants by exact match. createAnimation then
 * builds the JavaFX animation: a fade from 0 to 1, with FlyIn also sliding in.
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
 * 形状进入画面的动画
 */
public enum InAnimation {
	FadeIn("淡入", false), SCRIBE("笔迹", false), FlyIn("飞入", true);

	private final String displayName;
	private final boolean hasLength;

	InAnimation(String displayName, boolean hasLength) {
		this.displayName = displayName;
		this.hasLength = hasLength;
	}

	public String displayName() {
		return displayName;
	}

	public boolean hasLength() {
		return hasLength;
	}

	/**
	 * 笔迹只给能描出轮廓的形状
	 */
	public static List<String> displayNames(boolean withScribe) {
		List<String> names = new ArrayList<>();
		for (InAnimation item : values()) {
			// SCRIBE is dropped unless withScribe is true; the others keep declaration order.
			if (item != SCRIBE || withScribe)
				names.add(item.displayName);
		}
		return names;
	}

	public static InAnimation fromDisplayName(String name) {
		for (InAnimation item : values()) {
			if (item.displayName.equals(name))
				return item;
		}
		// An unknown or null name gives null, so callers must check the result.
		return null;
	}

	public Animation createAnimation(Node node, Duration time, double length) {
		FadeTransition fade = new FadeTransition(time, node);
		fade.setFromValue(0.0);
		fade.setToValue(1.0);
		if (this != FlyIn)
			return fade;
		// 从左侧 length 处飞回原位
		TranslateTransition move = new TranslateTransition(time, node);
		// Example: translateX 0 and length 100 slide the node from -100 back to 0 while it fades
		// in.
		move.setFromX(node.getTranslateX() - length);
		move.setToX(node.getTranslateX());
		return new ParallelTransition(fade, move);
	}
}
