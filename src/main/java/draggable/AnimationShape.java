/*
 * A draggable shape that shows another MicroPaintDto inside a clipped box. The inner pane sits at
 * startX/startY, is sized to the box, and is loaded with the nested animation's first slide. The
 * pane lives in a Group that carries the shape's translation, and a listener keeps the pivot at
 * the Group's center. getDraggable saves the pane's position and size together with the nested
 * animation. buildTransitions either plays the nested first slide when the shape first appears on
 * a page, or animates path, rotation, position and size.
 */
package draggable;

import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideController;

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
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * 内嵌动画：在自己的画布里播放另一个动画的第一张幻灯片
 */
public final class AnimationShape extends DraggableShape {

	// 节点：装着画布，使旋转、路径与其他形状一样以框的中心为准
	private final Group box;

	// 内嵌动画的画布，位于 startX/startY，裁剪为框的大小
	private final AnchorPane pane;

	/**
	 * The nested document; it may be null or have no slides, and then nothing is shown inside the
	 * box.
	 */
	private final MicroPaintDto animation;

	public AnimationShape(SlideEditor handler, double startX, double startY, double boxWidth, double boxHeight,
			MicroPaintDto animation) {

		// Assigned before loadFirstSlide, which passes it on to loadSlide.
		this.handler = handler;
		this.animation = animation;

		pane = new AnchorPane();
		pane.setLayoutX(startX);
		pane.setLayoutY(startY);
		pane.setPrefSize(boxWidth, boxHeight);
		// Min and max follow the preferred size, so changing prefWidth or prefHeight, as the size
		// timeline does, resizes the pane.
		pane.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		pane.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		// Sets the size at once, before any layout pass.
		pane.resize(boxWidth, boxHeight);
		Rectangle clip = new Rectangle();
		// The clip follows the preferred size, cutting off inner shapes that fall outside the box.
		clip.widthProperty().bind(pane.prefWidthProperty());
		clip.heightProperty().bind(pane.prefHeightProperty());
		pane.setClip(clip);
		// 内嵌的形状不参与编辑
		pane.setMouseTransparent(true);

		box = new Group(pane);

		// Starts at the box center (startX 100 with width 200 gives x 200) and is visible only
		// while the shape is selected.
		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, startX + boxWidth / 2.0, startY + boxHeight / 2.0);
		pivotDot.visibleProperty().bind(selected);

		box.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			// The pivot is the center of the Group's local bounds; the dot adds the Group's
			// translation so it sits over the moved box.
			pivotX.set(newValue.getMinX() + newValue.getWidth() / 2.0);
			pivotY.set(newValue.getMinY() + newValue.getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + box.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + box.getTranslateY());
		});

		// Also set directly, because the listener fires only on a later bounds change.
		pivotX.set(startX + boxWidth / 2.0);
		pivotY.set(startY + boxHeight / 2.0);

		getChildren().addAll(box, pivotDot);

		initCanvas();

		parentShape = this;

		// 随机生成唯一id
		setId(UUID.randomUUID().toString());

		// 编辑时显示第一张幻灯片
		loadFirstSlide();
	}

	private SlideDto loadFirstSlide() {
		// Returns null and leaves the pane empty when there is nothing to show.
		if (animation == null || animation.getSlides() == null || animation.getSlides().isEmpty()) {
			return null;
		}
		SlideDto first = animation.getSlides().get(0);
		// Each call reloads the pane from the first slide, so nested playback starts from that
		// slide.
		pane.setBackground(new Background(new BackgroundFill(Color.valueOf(first.getBackgroundColor()), null, null)));
		DraggableShape.loadSlide(handler, pane, first);
		return first;
	}

	@Override
	public final Anchor getAnchor(String type) {
		// Having no anchors means bindAt collects none from this shape, and bindProperty stops
		// when the target's anchor is null.
		return null;
	}

	@Override
	public final void bindAnchor(String type, Anchor anchor) {
		// do nothing;
	}

	@Override
	public final Node getNode() {
		return box;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		// Geometry comes from the pane's layout position and preferred size; toDto adds the common
		// fields.
		DraggableAnimationDto dto = new DraggableAnimationDto(pane.getLayoutX(), pane.getLayoutY(), pane.getPrefWidth(),
				pane.getPrefHeight(), animation);

		toDto(dto);

		return dto;
	}

	/**
	 * dto 为 null：本张幻灯片新出现，播放内嵌动画的第一张幻灯片；否则与其他形状一样移动
	 */
	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		List<Animation> tls = new ArrayList<Animation>();
		if (dto == null) {

			SlideDto first = loadFirstSlide();
			if (first != null) {
				Animation played = DraggableShape.playSlide(new SlideController(handler, first), pane, first, false);
				// playSlide may return null, and then nothing is added.
				if (played != null) {
					tls.add(played);
				}
			}
		} else if (dto instanceof DraggableAnimationDto) {

			Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildAnimation(preDod,
					dto, time, subTimes);

			List<KeyValue> keyValueList = base.getKey().getKey();

			if (base.getKey().getValue() != null) {
				tls.addAll(base.getKey().getValue());
			}

			PathTransition pathTransition = base.getValue().getKey();
			Timeline rotateTransition = base.getValue().getValue();

			// A path transition, when present, is used instead of the rotation timeline.
			if (pathTransition == null) {
				if (rotateTransition != null) {
					tls.add(rotateTransition);
				}
			} else {
				tls.add(pathTransition);
			}

			// 框的位置和大小
			DraggableAnimationDto adto = (DraggableAnimationDto) dto;
			// Exact comparisons: only values that differ get a key value, and the clip follows an
			// animated size through its binding.
			if (pane.getLayoutX() != adto.getStartX() || pane.getLayoutY() != adto.getStartY()) {
				keyValueList.add(new KeyValue(pane.layoutXProperty(), adto.getStartX()));
				keyValueList.add(new KeyValue(pane.layoutYProperty(), adto.getStartY()));
			}
			if (pane.getPrefWidth() != adto.getBoxWidth() || pane.getPrefHeight() != adto.getBoxHeight()) {
				keyValueList.add(new KeyValue(pane.prefWidthProperty(), adto.getBoxWidth()));
				keyValueList.add(new KeyValue(pane.prefHeightProperty(), adto.getBoxHeight()));
			}

			// One timeline carries all the key values, with its duration and cycle count scaled by
			// subTimes.
			if (keyValueList.size() > 0) {
				Timeline timeline = new Timeline(new KeyFrame(scaleDuration(time, subTimes),
						keyValueList.toArray(new KeyValue[] {})));

				timeline.setCycleCount(scaleCycles(subTimes));
				tls.add(timeline);
			}
		}

		// Any other DTO type yields an empty list.
		return tls;
	}

	/**
	 * 路径或旋转动画结束：落在 dto 的位置（大小可能同时在变）
	 */
	@Override
	protected final void applyDto(DraggableObjectDto dto) {
		// Only the Group's translation is set; the pane's position and size are left to the size
		// timeline.
		box.setTranslateX(dto.getTranslateX());
		box.setTranslateY(dto.getTranslateY());
	}

	public static AnimationShape fromDto(SlideEditor handler, DraggableAnimationDto dto) {

		AnimationShape shape = new AnimationShape(handler, dto.getStartX(), dto.getStartY(), dto.getBoxWidth(),
				dto.getBoxHeight(), dto.getAnimation());

		// The constructor sets the geometry, then the instance fromDto applies the common fields.
		shape.fromDto(dto);

		return shape;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		box.setTranslateX(box.getTranslateX() + changeX);
		box.setTranslateY(box.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// 不能移出画布的上边和左边
		Bounds bounds = localToParent(box.getBoundsInParent());
		// Each axis passes when the move goes right or down, or when the box edge stays at 0 or
		// more. For example, minX 5 with changeX -10 gives -5 and is refused.
		return (bounds.getMinX() + changeX >= 0 || changeX >= 0) && (bounds.getMinY() + changeY >= 0 || changeY >= 0);
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// 框的左上角和右下角
		Bounds bounds = box.localToScene(box.getBoundsInLocal());
		// Tries the top-left corner first and the bottom-right corner only when that gives no
		// match; the anchor part of the result is null.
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
