/*
 * Draws on a canvas the trail of the pen tip while an animation moves the hand image, listening to
 * the animation's current time. On each change it places the tip in canvas coordinates from the
 * hand view's layout and translation, the canvas offset and a fixed tip offset. It then strokes a
 * round-capped segment from the previous tip position in the owner's colour and width.
 */
package draggable;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

/**
 * 手沿笔迹路径移动时，在画布上画出它走过的轨迹
 */
final class HandTrailListener implements ChangeListener<Duration> {

	private final DraggableShape owner;
	// 笔尖相对手图左上角的位置
	private final Point2D start;
	private final GraphicsContext gc;

	// 上一次的笔尖位置
	private Point2D last = null;

	HandTrailListener(DraggableShape owner, Point2D start, GraphicsContext gc) {
		this.owner = owner;
		this.start = start;
		this.gc = gc;
	}

	@Override
	public final void changed(ObservableValue<? extends Duration> observableValue, Duration oldTime, Duration newTime) {

		// Time zero marks a restart, so the last point is dropped and nothing is drawn.
		if (Duration.ZERO.equals(newTime)) {
			// 回到开头，等待下一段
			last = null;
			return;
		}

		// 笔尖在画布坐标中的位置
		double x = owner.handView.getLayoutX() + owner.handView.getTranslateX() - owner.graphicsCanvas.getLayoutX()
				+ start.getX();
		double y = owner.handView.getLayoutY() + owner.handView.getTranslateY() - owner.graphicsCanvas.getLayoutY()
				+ start.getY();

		// The first change after a restart only records the tip, so no line is drawn from where
		// the hand was before.
		if (last == null || Duration.ZERO.equals(oldTime)) {
			// 开始新路径
			gc.beginPath();
			last = new Point2D(x, y);
			return;
		}

		// 从上一位置到当前位置画一段
		gc.setStroke(owner.getColor());
		gc.setLineWidth(owner.getStrokeWidth());
		gc.setLineCap(StrokeLineCap.ROUND);
		gc.strokeLine(last.getX(), last.getY(), x, y);
		last = new Point2D(x, y);
	}

}
