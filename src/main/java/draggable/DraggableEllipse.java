/*
 * Draws a draggable ellipse whose centre and radii are DoubleProperty objects bound straight into
 * a JavaFX Ellipse, so anything that writes those properties, including timelines, redraws it. The
 * pivot follows the centre of the ellipse's local bounds. Drags and the end of a path animation
 * move only the ellipse's translate. buildTransitions merges the base path, rotation and key-value
 * animations with key values for the centre and radii.
 */
package draggable;

import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import anchor.Anchor;
import anchor.PivotCircle;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Ellipse;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableEllipse extends DraggableShape {

	private final Ellipse ellipse;

	// 中心和两个半径
	private final DoubleProperty centerX;
	private final DoubleProperty centerY;
	private final DoubleProperty radiusX;
	private final DoubleProperty radiusY;

	public DraggableEllipse(SlideEditor handler, DoubleProperty centerX, DoubleProperty centerY, DoubleProperty radiusX,
			DoubleProperty radiusY) {

		this.handler = handler;
		this.centerX = centerX;
		this.centerY = centerY;
		this.radiusX = radiusX;
		this.radiusY = radiusY;

		// The dot is created before the bounds listener is registered, because the listener moves
		// it.
		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, centerX.get(), centerY.get());
		pivotDot.visibleProperty().bind(selected);

		ellipse = new Ellipse();
		ellipse.centerXProperty().bind(centerX);
		ellipse.centerYProperty().bind(centerY);
		ellipse.radiusXProperty().bind(radiusX);
		ellipse.radiusYProperty().bind(radiusY);

		// The ellipse's translate is added because the dot is a sibling of the ellipse, not its
		// child.
		ellipse.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			pivotX.set(newValue.getMinX() + newValue.getWidth() / 2.0);
			pivotY.set(newValue.getMinY() + newValue.getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + ellipse.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + ellipse.getTranslateY());
		});

		// Initial pivot. Example: centre (50, 40) with radii 20 and 10 gives bounds x 30..70 and y
		// 30..50, so the pivot is (50, 40), ignoring stroke width.
		pivotX.set(ellipse.getBoundsInLocal().getMinX() + ellipse.getBoundsInLocal().getWidth() / 2.0);
		pivotY.set(ellipse.getBoundsInLocal().getMinY() + ellipse.getBoundsInLocal().getHeight() / 2.0);

		// 与基类的默认样式一致：蓝色填充
		setFillStyle(Color.BLUE, 1, false);

		getChildren().addAll(ellipse, pivotDot);

		initCanvas();

		parentShape = this;

		// 随机生成唯一id
		setId(UUID.randomUUID().toString());
	}

	@Override
	public final Anchor getAnchor(String type) {
		return null;
	}

	@Override
	public final void bindAnchor(String type, Anchor anchor) {
		// do nothing;
	}

	@Override
	public final Node getNode() {
		return ellipse;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		// Takes a snapshot of the current values, so later animation of the properties does not
		// change this DTO.
		DraggableEllipseDto dto = new DraggableEllipseDto(centerX.get(), centerY.get(), radiusX.get(), radiusY.get());

		toDto(dto);

		return dto;
	}

	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		List<Animation> tls = new ArrayList<Animation>();
		if (dto instanceof DraggableEllipseDto) {

			Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildAnimation(preDod,
					dto, time, subTimes);

			List<KeyValue> keyValueList = base.getKey().getKey();

			if (base.getKey().getValue() != null) {
				tls.addAll(base.getKey().getValue());
			}

			PathTransition pathTransition = base.getValue().getKey();
			Timeline rotateTransition = base.getValue().getValue();

			if (pathTransition == null) {
				if (rotateTransition != null) {
					tls.add(rotateTransition);
				}
			} else {
				tls.add(pathTransition);
			}

			// 中心和半径
			DraggableEllipseDto edto = (DraggableEllipseDto) dto;
			// Both centre coordinates are animated together if either differs from the target. The
			// comparison is exact on doubles, as is the one for the radii.
			if (centerX.get() != edto.getCenterX() || centerY.get() != edto.getCenterY()) {
				keyValueList.add(new KeyValue(centerX, edto.getCenterX()));
				keyValueList.add(new KeyValue(centerY, edto.getCenterY()));
			}
			if (radiusX.get() != edto.getRadiusX() || radiusY.get() != edto.getRadiusY()) {
				keyValueList.add(new KeyValue(radiusX, edto.getRadiusX()));
				keyValueList.add(new KeyValue(radiusY, edto.getRadiusY()));
			}

			if (keyValueList.size() > 0) {
				// The end handler sets the target paint: a stroke value of 1 selects the stroke
				// style and any other value selects the fill style. It belongs to this timeline,
				// so it runs at the end of each cycle and only when at least one key value exists.
				Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), (event) -> {
					if (dto.getStroke() == 1) {
						setStrokeStyle(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					} else {
						setFillStyle(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					}
				}, keyValueList.toArray(new KeyValue[] {})));

				animation.setCycleCount(scaleCycles(subTimes));
				tls.add(animation);
			}
		}

		return tls;
	}

	/**
	 * 路径或旋转动画结束：落在 dto 的位置（大小可能同时在变）
	 */
	@Override
	protected final void applyDto(DraggableObjectDto dto) {
		ellipse.setTranslateX(dto.getTranslateX());
		ellipse.setTranslateY(dto.getTranslateY());
	}

	public static DraggableEllipse fromDto(SlideEditor handler, DraggableEllipseDto dto) {

		DraggableEllipse shape = new DraggableEllipse(handler, dto.getCenterXProperty(), dto.getCenterYProperty(),
				dto.getRadiusXProperty(), dto.getRadiusYProperty());

		shape.fromDto(dto);

		return shape;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// Only the translate changes. The bounds listener does not fire, because the local bounds
		// exclude the translate.
		ellipse.setTranslateX(ellipse.getTranslateX() + changeX);
		ellipse.setTranslateY(ellipse.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// 不能移出画布的上边和左边
		Bounds bounds = localToParent(ellipse.getBoundsInParent());
		return (bounds.getMinX() + changeX >= 0 || changeX >= 0) && (bounds.getMinY() + changeY >= 0 || changeY >= 0);
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// 外接矩形的左上角和右下角
		Bounds bounds = ellipse.localToScene(ellipse.getBoundsInLocal());
		XYDto xy = alignPoint(new Point2D(bounds.getMinX(), bounds.getMinY()), sceneX, sceneY);
		if (xy == null) {
			xy = alignPoint(new Point2D(bounds.getMaxX(), bounds.getMaxY()), sceneX, sceneY);
		}
		if (xy != null) {
			return new Pair<XYDto, Anchor>(xy, null);
		}

		return null;
	}

}
