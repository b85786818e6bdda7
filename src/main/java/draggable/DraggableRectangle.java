/*
 * Draws a Rectangle spanned by two corners held in four caller-owned DoubleProperty values, in any
 * order: x and y bind to the smaller coordinates, and width and height bind to the absolute
 * differences. A bounds listener keeps the inherited pivot and its dot at the centre, and dragging
 * changes only the node's translation. getDraggable, fromDto and buildTransitions convert to and
 * animate from DraggableRectangleDto. It exposes no anchors to bind to, but findAnchorNear still
 * offers two scene corners as snap points.
 */
package draggable;

import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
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
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableRectangle extends DraggableShape {

	private final Rectangle rect;

	// 两个对角，方向任意
	private final DoubleProperty startX;
	private final DoubleProperty startY;
	private final DoubleProperty endX;
	private final DoubleProperty endY;

	public DraggableRectangle(SlideEditor handler, DoubleProperty startX, DoubleProperty startY, DoubleProperty endX,
			DoubleProperty endY) {

		this.handler = handler;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;

		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, (startX.get() + endX.get()) / 2.0,
				(startY.get() + endY.get()) / 2.0);
		pivotDot.visibleProperty().bind(selected);

		rect = new Rectangle();
		// Corners in either order give the same box: start (100,80) and end (40,20) give x 40, y
		// 20, width 60 and height 60.
		rect.xProperty().bind(Bindings.min(startX, endX));
		rect.yProperty().bind(Bindings.min(startY, endY));
		// Listing both corner properties as dependencies makes the size recompute when either one
		// moves.
		rect.widthProperty().bind(Bindings.createDoubleBinding(() -> Math.abs(endX.get() - startX.get()), startX, endX));
		rect.heightProperty().bind(Bindings.createDoubleBinding(() -> Math.abs(endY.get() - startY.get()), startY, endY));

		// Keeps the pivot at the bounds centre and puts the dot there plus the rectangle's
		// translation, which the dot does not share.
		rect.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			pivotX.set(newValue.getMinX() + newValue.getWidth() / 2.0);
			pivotY.set(newValue.getMinY() + newValue.getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + rect.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + rect.getTranslateY());
		});

		// The listener fires only on later changes, so the starting pivot is set once here.
		pivotX.set(rect.getBoundsInLocal().getMinX() + rect.getBoundsInLocal().getWidth() / 2.0);
		pivotY.set(rect.getBoundsInLocal().getMinY() + rect.getBoundsInLocal().getHeight() / 2.0);

		// 与基类的默认样式一致：蓝色填充
		setFillStyle(Color.BLUE, 1, false);

		// The rectangle is added first, so the pivot dot is drawn over it.
		getChildren().addAll(rect, pivotDot);

		initCanvas();

		parentShape = this;

		// 随机生成唯一id
		setId(UUID.randomUUID().toString());
	}

	/**
	 * Has no anchors, so lookups always give null and bindAnchor below ignores its arguments; no
	 * other shape can bind an end to this one.
	 */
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
		return rect;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		DraggableRectangleDto dto = new DraggableRectangleDto(startX.get(), startY.get(), endX.get(), endY.get());

		toDto(dto);

		return dto;
	}

	/**
	 * Returns an empty list for any other dto type. Otherwise it adds the inherited transitions,
	 * then the path animation or, only when there is none, the rotation, and then one Timeline for
	 * the corners and style.
	 */
	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		List<Animation> tls = new ArrayList<Animation>();
		if (dto instanceof DraggableRectangleDto) {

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

			// 位置和大小
			DraggableRectangleDto rdto = (DraggableRectangleDto) dto;
			// All four corners are added together when any one differs, so a resize from
			// (0,0)-(10,10) to (0,0)-(20,10) also adds startX and startY KeyValues that stay at 0.
			if (startX.get() != rdto.getStartX() || startY.get() != rdto.getStartY() || endX.get() != rdto.getEndX()
					|| endY.get() != rdto.getEndY()) {
				keyValueList.add(new KeyValue(startX, rdto.getStartX()));
				keyValueList.add(new KeyValue(startY, rdto.getStartY()));
				keyValueList.add(new KeyValue(endX, rdto.getEndX()));
				keyValueList.add(new KeyValue(endY, rdto.getEndY()));
			}

			if (keyValueList.size() > 0) {
				Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), (event) -> {
					// At the key frame, the dto's paint and width go to the stroke when
					// getStroke() is 1 and to the fill for any other value.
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
		// Only the translation is restored; the corners move through the Timeline from
		// buildTransitions.
		rect.setTranslateX(dto.getTranslateX());
		rect.setTranslateY(dto.getTranslateY());
	}

	public static DraggableRectangle fromDto(SlideEditor handler, DraggableRectangleDto dto) {

		// The dto's own properties become the corners, so the rectangle and the dto share them.
		DraggableRectangle rectangle = new DraggableRectangle(handler, dto.getStartXProperty(), dto.getStartYProperty(),
				dto.getEndXProperty(), dto.getEndYProperty());

		rectangle.fromDto(dto);

		return rectangle;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// Moves only through translate; the corner properties, and so the DTO corners, keep their
		// values.
		rect.setTranslateX(rect.getTranslateX() + changeX);
		rect.setTranslateY(rect.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// 不能移出画布的上边和左边
		Bounds bounds = localToParent(rect.getBoundsInParent());
		// Refused only when a negative change would take the left or top edge below zero, e.g.
		// minY 4 with changeY -6.
		return (bounds.getMinX() + changeX >= 0 || changeX >= 0) && (bounds.getMinY() + changeY >= 0 || changeY >= 0);
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// 左上角和右下角
		Bounds bounds = rect.localToScene(rect.getBoundsInLocal());
		// Uses the scene bounds, which enclose a rotated rectangle rather than lie on its corners;
		// the top-left is tried first, and the pair carries a null Anchor since there is none to
		// bind.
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
