/*
 * Wraps a JavaFX Line whose two ends are driven by four DoubleProperty values held by the caller,
 * so writing those properties moves the drawn line, whether the write comes from an anchor, a
 * timeline or another shape's anchor. A bounds listener keeps the inherited pivot at the centre of
 * the line and moves the pivot dot with it. The two end anchors copy the line's translation and
 * transform list so they stay on the ends. bindAnchor ties either end to an anchor of another
 * shape through listeners that a stored Runnable removes, and buildTransitions checks those
 * Runnables to leave bound ends out of its animations.
 */
package draggable;

import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import anchor.Anchor;
import anchor.AnchorType;
import anchor.PivotCircle;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableLine extends DraggableShape {

	/**
	 * Its four coordinates are bound, so they change only through startX, startY, endX and endY;
	 * setting a bound property directly would throw.
	 */
	private final Line line;

	/**
	 * The same property objects are passed to the Line and to both anchors, and buildTransitions
	 * animates them, so all of these see one value.
	 */
	private final DoubleProperty startX;
	private final DoubleProperty startY;
	private final DoubleProperty endX;
	private final DoubleProperty endY;

	// 两端的锚点
	private final Anchor startAnchor;
	private final Anchor endAnchor;

	// 解除端点与其他形状锚点的绑定，未绑定时为 null
	private Runnable startUnbind;
	/**
	 * A non-null value also tells buildTransitions that this end is moved by the other shape and
	 * must not get its own KeyValues.
	 */
	private Runnable endUnbind;

	public DraggableLine(SlideEditor handler, DoubleProperty startX, DoubleProperty startY, DoubleProperty endX,
			DoubleProperty endY) {

		this.handler = handler;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;

		// Starts at the midpoint of the ends, e.g. (0,0) and (100,50) give (50,25); the bounds
		// listener keeps it centred after that.
		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, (startX.get() + endX.get()) / 2.0,
				(startY.get() + endY.get()) / 2.0);
		pivotDot.visibleProperty().bind(selected);

		line = new Line();
		line.startXProperty().bind(startX);
		line.startYProperty().bind(startY);
		line.endXProperty().bind(endX);
		line.endYProperty().bind(endY);

		// Recomputes the pivot as the centre of the local bounds whenever an end moves, then adds
		// the line's translation for the dot, whose own translation is not bound to the line's.
		line.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			pivotX.set(newValue.getMinX() + newValue.getWidth() / 2.0);
			pivotY.set(newValue.getMinY() + newValue.getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + line.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + line.getTranslateY());
		});

		// The listener fires only on later changes, so the starting pivot is set here once the
		// bindings above give the line its bounds.
		pivotX.set(line.getBoundsInLocal().getMinX() + line.getBoundsInLocal().getWidth() / 2.0);
		pivotY.set(line.getBoundsInLocal().getMinY() + line.getBoundsInLocal().getHeight() / 2.0);

		startAnchor = new Anchor(this, AnchorType.START, Color.GREEN, startX, startY);
		endAnchor = new Anchor(this, AnchorType.END, Color.RED, endX, endY);
		for (Anchor anchor : new Anchor[] { startAnchor, endAnchor }) {
			// 锚点随线段平移、旋转、镜像
			anchor.translateXProperty().bind(line.translateXProperty());
			anchor.translateYProperty().bind(line.translateYProperty());
			// bindContent mirrors the line's transform list into each anchor's list, so a rotation
			// or mirror added to the line also applies to both anchors.
			Bindings.bindContent(anchor.getTransforms(), line.getTransforms());
			anchor.setVisible(false);
		}
		// 选中时显示锚点（绑定时也可由外部显示）
		selected.addListener((observable, oldValue, newValue) -> {
			startAnchor.setVisible(newValue);
			endAnchor.setVisible(newValue);
		});

		// 线段只有描边
		setStrokeStyle(Color.BLUE, 1, false);

		// Anchors come after the line and the dot in the child list, so they are drawn on top and
		// receive clicks first.
		getChildren().addAll(line, pivotDot, startAnchor, endAnchor);

		initCanvas();

		parentShape = this;

		// 随机生成唯一id
		setId(UUID.randomUUID().toString());
	}

	/**
	 * Compares against the exact enum names, so any other string, or null, yields null.
	 */
	@Override
	public final Anchor getAnchor(String type) {
		if (AnchorType.START.name().equals(type)) {
			return startAnchor;
		}
		if (AnchorType.END.name().equals(type)) {
			return endAnchor;
		}
		return null;
	}

	/**
	 * 本线段的 type 端跟随另一形状的锚点 anchor（null 则解除）
	 */
	@Override
	public final void bindAnchor(String type, Anchor anchor) {
		boolean start = AnchorType.START.name().equals(type);
		// A type other than START or END returns at once and leaves both existing bindings in
		// place.
		if (!start && !AnchorType.END.name().equals(type)) {
			return;
		}
		// The end's old binding is removed before any new one is added, so calling with a new
		// anchor rebinds and calling with null only unbinds, leaving the field null.
		Runnable unbind = start ? startUnbind : endUnbind;
		if (unbind != null) {
			unbind.run();
			unbind = null;
		}

		if (anchor != null) {
			final DoubleProperty x = start ? startX : endX;
			final DoubleProperty y = start ? startY : endY;
			// 锚点的中心换算到本线段的坐标
			final ChangeListener<Object> follow = (observable, oldValue, newValue) -> {
				// Goes through scene coordinates so the end lands on the anchor's centre even when
				// the two shapes have different translations, transforms or parents.
				Point2D point = line.sceneToLocal(anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()));
				x.set(point.getX());
				y.set(point.getY());
			};
			anchor.centerXProperty().addListener(follow);
			anchor.centerYProperty().addListener(follow);
			// Listening to both nodes' localToSceneTransform catches a move of either shape, not
			// only a change of the anchor's centre.
			anchor.localToSceneTransformProperty().addListener(follow);
			line.localToSceneTransformProperty().addListener(follow);
			// Runs once now so the end jumps to the anchor at once instead of waiting for the
			// first change.
			follow.changed(null, null, null);

			// Captures the same follow instance that was registered, so removeListener finds and
			// removes all four listeners.
			unbind = () -> {
				anchor.centerXProperty().removeListener(follow);
				anchor.centerYProperty().removeListener(follow);
				anchor.localToSceneTransformProperty().removeListener(follow);
				line.localToSceneTransformProperty().removeListener(follow);
			};
		}

		if (start) {
			startUnbind = unbind;
		} else {
			endUnbind = unbind;
		}
	}

	@Override
	public final void setFillStyle(Paint value, double width, boolean change) {
		setStrokeStyle(value, width, change);
	}

	@Override
	public final Node getNode() {
		return line;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		DraggableLineDto dto = new DraggableLineDto(startX.get(), startY.get(), endX.get(), endY.get());

		toDto(dto);

		return dto;
	}

	/**
	 * Returns an empty list for any dto that is not a DraggableLineDto. Otherwise it gathers the
	 * inherited transitions, then the path animation or, only when there is none, the rotation,
	 * and last one Timeline for the free ends and the style.
	 */
	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		List<Animation> tls = new ArrayList<Animation>();
		if (dto instanceof DraggableLineDto) {

			Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildAnimation(preDod,
					dto, time, subTimes);

			// Appended to below, so the inherited key values and the end movements run in one
			// Timeline.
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

			// 端点，绑定了锚点的一端由锚点带动
			DraggableLineDto ldto = (DraggableLineDto) dto;
			// An end is animated only when it is unbound and differs from the target, and x and y
			// are added as a pair: start (10,10) to (10,40) adds KeyValues for both startX and
			// startY.
			if (startUnbind == null && (startX.get() != ldto.getStartX() || startY.get() != ldto.getStartY())) {
				keyValueList.add(new KeyValue(startX, ldto.getStartX()));
				keyValueList.add(new KeyValue(startY, ldto.getStartY()));
			}
			if (endUnbind == null && (endX.get() != ldto.getEndX() || endY.get() != ldto.getEndY())) {
				keyValueList.add(new KeyValue(endX, ldto.getEndX()));
				keyValueList.add(new KeyValue(endY, ldto.getEndY()));
			}

			// When no value changes, no Timeline is built, so the dto's paint and width are not
			// applied either.
			if (keyValueList.size() > 0) {
				// Paint and width are not interpolated; they are set when the key frame is
				// reached, at the end of each cycle.
				Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), (event) -> {
					setStrokeStyle(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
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
		// Only the translation is restored here; the ends move through the Timeline built in
		// buildTransitions.
		line.setTranslateX(dto.getTranslateX());
		line.setTranslateY(dto.getTranslateY());
	}

	public static DraggableLine fromDto(SlideEditor handler, DraggableLineDto dto) {

		// The dto's own properties become the line's ends, so the new line and the dto share them;
		// the instance fromDto then restores the inherited state.
		DraggableLine line = new DraggableLine(handler, dto.getStartXProperty(), dto.getStartYProperty(),
				dto.getEndXProperty(), dto.getEndYProperty());

		line.fromDto(dto);

		return line;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// Moves only through translate, leaving the end coordinates as they are; the anchors
		// follow through their bound translate.
		line.setTranslateX(line.getTranslateX() + changeX);
		line.setTranslateY(line.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// 不能移出画布的上边和左边
		Bounds bounds = localToParent(line.getBoundsInParent());
		// A move is refused only when it pushes the bounds past zero on the left or top: minX 3
		// with changeX -5 gives -2 and is refused, while any changeX of 0 or more passes on that
		// axis.
		return (bounds.getMinX() + changeX >= 0 || changeX >= 0) && (bounds.getMinY() + changeY >= 0 || changeY >= 0);
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// The start anchor is tried first, so it wins when both ends are close enough; each centre
		// is taken to scene space to compare with sceneX and sceneY, and null means alignPoint
		// matched neither.
		for (Anchor anchor : new Anchor[] { startAnchor, endAnchor }) {
			XYDto xy = alignPoint(anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()), sceneX, sceneY);
			if (xy != null) {
				return new Pair<XYDto, Anchor>(xy, anchor);
			}
		}

		return null;
	}

}
