/*
 * A translucent circle of radius 6 that marks one end (START or END) of a shape and tracks two
 * coordinate properties, so it moves whenever they change.
 */
package anchor;

import javafx.beans.property.DoubleProperty;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * 形状的一个锚点：知道所属形状的 id 和锚点类型
 */
public class Anchor extends Circle {

	private final Node shape;
	private final AnchorType type;

	public Anchor(Node shape, AnchorType type, Color color, DoubleProperty x, DoubleProperty y) {
		super(x.get(), y.get(), 6);
		this.shape = shape;
		this.type = type;
		setFill(color.deriveColor(1, 1, 1, 0.5));
		setStroke(color);
		// Binding ties the centre to x and y; setting the centre directly afterwards would throw,
		// because a bound JavaFX property cannot be set.
		centerXProperty().bind(x);
		centerYProperty().bind(y);
	}

	public final String getShapeId() {
		return shape.getId();
	}

	public final AnchorType getType() {
		return type;
	}
}
