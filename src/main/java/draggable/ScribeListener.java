/*
 * Draws a text outline step by step on a canvas as a path transition's time advances, adding one
 * cached point per perT milliseconds.
 */
package draggable;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.canvas.GraphicsContext;
import javafx.util.Duration;

import app.service.PathPoint;

final class ScribeListener implements ChangeListener<Duration> {

	/**
	 * Number of points already added to the canvas path.
	 */
	private int drawnIndex;
	private GraphicsContext gc;
	private double perT;

	private DraggableText owner;

	ScribeListener(DraggableText owner, GraphicsContext gc, double perT) {
		this.owner = owner;
		this.gc = gc;
		this.perT = perT;
		drawnIndex = 0;
	}

	@Override
	public final void changed(ObservableValue<? extends Duration> observableValue, Duration oldTime, Duration newTime) {

		// The path begins once, at the start, so later strokes redraw every point added so far.
		if (oldTime == Duration.ZERO) {
			// 开始新路径
			gc.beginPath();
			return;
		}

		// Example: perT 50 and newTime 275 ms give index 5, adding points drawnIndex through 4.
		int index = (int) (newTime.toMillis() / perT);
		if (index != drawnIndex) {
			gc.setFill(owner.getColor());
			// 清空画布
			gc.clearRect(0, 0, owner.graphicsCanvas.getWidth(), owner.graphicsCanvas.getHeight());
			for (int i = drawnIndex; i < index; i++) {
				PathPoint point = owner.dots.get(i);
				int type = point.getType();
				if (type == 0) {
					gc.moveTo(point.getX(), point.getY());
				} else if (type == 1) {
					gc.lineTo(point.getX(), point.getY());
				} else if (type == 2) {
					gc.quadraticCurveTo(point.getX(), point.getY(), point.getX2(), point.getY2());
				} else if (type == 3) {
					gc.bezierCurveTo(point.getX(), point.getY(), point.getX2(), point.getY2(), point.getX3(),
							point.getY3());
				} else if (type == 4) {
					gc.closePath();
				}
			}
			gc.stroke();

			drawnIndex = index;
		}
	}

}
