/*
 * A gray-edged circle of radius 10 in the given colour, drawn at 60 percent opacity.
 */
package anchor;

import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * 形状旋转中心的标记（owner 为所属形状）
 */
public class PivotCircle extends Circle {

	public PivotCircle(Object owner, Color color, double x, double y) {
		super(x, y, 10, color);
		setStroke(Color.GRAY);
		setOpacity(0.6);
	}
}
