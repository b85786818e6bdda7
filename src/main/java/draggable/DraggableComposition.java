/*
 * Groups several existing shapes into one JavaFX Group so they can be moved, restyled, scaled,
 * saved and animated as one unit. The constructor keeps each shape at the same place on screen by
 * subtracting the composition's layout from the shape's layout, then moves the shapes into the
 * group. A bounds listener keeps pivotX/pivotY at the centre of the shapes' drawn area. Drags
 * change only the group's translate, and ungroup adds that translate and the layout back to each
 * shape before returning it to the parent pane. Saving nests each child's DTO, and animation
 * recurses into children by matching each child DTO's id with a shape's label.
 */
package draggable;

import app.canvas.ShapeView;
import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import anchor.Anchor;
import anchor.PivotCircle;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * 组合：选中的形状放进一个 Group，一起移动、旋转、镜像
 */
public final class DraggableComposition extends DraggableShape {

	/**
	 * Holds the member shapes. getNode returns it, so base-class moves, rotation and path
	 * animations act on the whole group.
	 */
	private final Group group;

	public DraggableComposition(SlideEditor handler, List<Node> nodes, double x, double y) throws Exception {

		this.handler = handler;

		// Every node is checked before anything is changed, so a non-shape throws while all shapes
		// are still untouched.
		for (Node node : nodes) {
			if (!(node instanceof DraggableShape)) {
				throw new IllegalArgumentException("not a shape: " + node);
			}
		}

		// 组合位于 x,y，形状留在原处
		setLayoutX(x);
		setLayoutY(y);
		// Example: a shape at layout (120, 80) and a composition at (100, 50) gives the shape an
		// inner layout of (20, 30), which still renders at (120, 80).
		for (Node node : nodes) {
			node.setLayoutX(node.getLayoutX() - x);
			node.setLayoutY(node.getLayoutY() - y);
			((ShapeView) node).setSelected(false);
		}

		// 移入 Group 时离开原来的父节点
		group = new Group();
		group.getChildren().addAll(nodes);

		// The pivot dot is a sibling of the group, not a child of it, so the group's current
		// translate is added to place the dot over the moved shapes.
		group.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			Bounds shapes = shapesBounds();
			pivotX.set(shapes.getMinX() + shapes.getWidth() / 2.0);
			pivotY.set(shapes.getMinY() + shapes.getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + group.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + group.getTranslateY());
		});

		// The listener fires only on later changes, so the initial pivot is computed here.
		Bounds shapes = shapesBounds();
		pivotX.set(shapes.getMinX() + shapes.getWidth() / 2.0);
		pivotY.set(shapes.getMinY() + shapes.getHeight() / 2.0);

		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, pivotX.get(), pivotY.get());
		pivotDot.visibleProperty().bind(selected);

		// The group is added before the dot, so the dot is drawn on top of the shapes.
		getChildren().addAll(group, pivotDot);

		initCanvas();

		parentShape = this;

		// 随机生成唯一id
		setId(UUID.randomUUID().toString());
	}

	/**
	 * 组合中各形状所画部分的范围（Group 坐标）；各形状面板的范围都从面板原点起
	 */
	private Bounds shapesBounds() {
		// The sentinels let the first child set all four edges. With no children, minX stays at
		// Double.MAX_VALUE and the width overflows to negative infinity.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Node node : group.getChildren()) {
			// The drawn node's bounds are used rather than the shape pane's, so empty pane area
			// does not count. getBoundsInParent includes the node's own translate, and
			// localToParent then adds the child's layout, giving group coordinates.
			Node shape = ((ShapeView) node).getNode();
			// A nested composition reports its own shapes' box in its group's coordinates.
			// shape.localToParent applies that inner group's translate before the outer child's
			// layout is applied.
			Bounds bounds = node.localToParent(node instanceof DraggableComposition
					? shape.localToParent(((DraggableComposition) node).shapesBounds()) : shape.getBoundsInParent());
			minX = Math.min(minX, bounds.getMinX());
			minY = Math.min(minY, bounds.getMinY());
			maxX = Math.max(maxX, bounds.getMaxX());
			maxY = Math.max(maxY, bounds.getMaxY());
		}
		return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
	}

	@Override
	public final boolean handleMouse(MouseEvent event, Point2D screenPoint) {
		// The hit test compares screen coordinates against the shapes' box, so clicks in empty
		// parts of the pane do not count.
		return group.localToScreen(shapesBounds()).contains(screenPoint);
	}

	/**
	 * 组合中的形状
	 */
	public final List<Node> getShapes() {
		// Returns a copy, so callers can move shapes out of the group while iterating over them.
		return new ArrayList<Node>(group.getChildren());
	}

	/**
	 * 解组：形状回到组合所在的画布，位置不变
	 */
	public final void ungroup() {
		// Nothing happens unless the composition sits directly in a Pane.
		if (!(getParent() instanceof Pane)) {
			return;
		}
		Pane pane = (Pane) getParent();
		List<Node> shapes = getShapes();
		for (Node shape : shapes) {
			// Example: an inner layout of 20, a composition layout of 100 and a group translate of
			// 15 give the shape a canvas layout of 135.
			shape.setLayoutX(shape.getLayoutX() + getLayoutX() + group.getTranslateX());
			shape.setLayoutY(shape.getLayoutY() + getLayoutY() + group.getTranslateY());
			((ShapeView) shape).setSelected(false);
		}
		// 保持层次
		pane.getChildren().addAll(pane.getChildren().indexOf(this), shapes);
		pane.getChildren().remove(this);
	}

	/**
	 * 删除组合及其中的形状
	 */
	public final void dispose() {
		// Clearing the group takes the shapes out of the scene graph together with the
		// composition.
		group.getChildren().clear();
		if (getParent() instanceof Pane) {
			((Pane) getParent()).getChildren().remove(this);
		}
	}

	/**
	 * id -> 形状，含嵌套组合中的形状
	 */
	public final Map<String, ShapeView> getIdMap() {
		// The map is keyed by node id, so a duplicate id keeps the entry put last. A nested
		// composition is recorded itself and then flattened into the map.
		Map<String, ShapeView> map = new HashMap<String, ShapeView>();
		for (Node node : group.getChildren()) {
			map.put(node.getId(), (ShapeView) node);
			if (node instanceof DraggableComposition) {
				map.putAll(((DraggableComposition) node).getIdMap());
			}
		}
		return map;
	}

	/**
	 * 显示/隐藏组合；显示时也完成拖动结束的工作
	 */
	@Override
	public final void setVisible2(boolean visible) {
		// Only the shapes are hidden or shown. The pivot dot stays bound to the selection state.
		group.setVisible(visible);
		if (visible) {
			super.setVisible2(true);
		}
	}

	@Override
	public final void setSelected(boolean selected) {
		super.setSelected(selected);
		// Deselecting cascades to every direct child, but selecting does not select the children.
		if (!selected) {
			for (Node node : getShapes()) {
				((ShapeView) node).setSelected(false);
			}
		}
	}

	@Override
	public final void refresh() {
		super.refresh();
		for (Node node : group.getChildren()) {
			((ShapeView) node).refresh();
		}
	}

	@Override
	public final void setScale(double value) {
		super.setScale(value);
		for (Node node : group.getChildren()) {
			((ShapeView) node).setScale(value);
		}
	}

	// 用户改样式时作用于每个形状

	@Override
	public final void setStrokeStyle(Paint value, double width, boolean change) {
		// When change is true, each direct child gets the same paint and width with change set to
		// false, and the composition's own style is set afterwards. When change is false, only the
		// composition's own style is set.
		if (change) {
			for (Node node : getShapes()) {
				((ShapeView) node).setStrokeStyle(value, width, false);
			}
		}
		super.setStrokeStyle(value, width, change);
	}

	@Override
	public final void setFillStyle(Paint value, double width, boolean change) {
		if (change) {
			for (Node node : getShapes()) {
				((ShapeView) node).setFillStyle(value, width, false);
			}
		}
		super.setFillStyle(value, width, change);
	}

	@Override
	public final Anchor getAnchor(String type) {
		// The composition has no anchors of its own.
		return null;
	}

	@Override
	public final void bindAnchor(String type, Anchor anchor) {
		// do nothing; 锚点属于组合中的形状，见 getIdMap
	}

	@Override
	public final Node getNode() {
		return group;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		// Children are saved in the group's order, which is also their drawing order.
		List<DraggableObjectDto> children = new ArrayList<DraggableObjectDto>();
		for (Node node : group.getChildren()) {
			children.add(((ShapeView) node).getDraggable());
		}
		DraggableCompositionDto dto = new DraggableCompositionDto(children);

		toDto(dto);

		return dto;
	}

	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		List<Animation> tls = new ArrayList<Animation>();
		// Any other DTO type produces an empty list.
		if (dto instanceof DraggableCompositionDto) {

			Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildAnimation(preDod,
					dto, time, subTimes);

			List<KeyValue> keyValueList = base.getKey().getKey();

			if (base.getKey().getValue() != null) {
				tls.addAll(base.getKey().getValue());
			}

			PathTransition pathTransition = base.getValue().getKey();
			Timeline rotateTransition = base.getValue().getValue();

			// A path transition takes precedence, and the rotation timeline is added only when
			// there is no path transition.
			if (pathTransition == null) {
				if (rotateTransition != null) {
					tls.add(rotateTransition);
				}
			} else {
				tls.add(pathTransition);
			}

			// The composition adds no key values of its own, so this timeline holds only those
			// returned by buildAnimation.
			if (keyValueList.size() > 0) {
				Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes),
						keyValueList.toArray(new KeyValue[] {})));

				animation.setCycleCount(scaleCycles(subTimes));
				tls.add(animation);
			}

			// 组合中的形状随组合移动，各自按子动画次数播放
			for (Node node : group.getChildren()) {
				ShapeView child = (ShapeView) node;
				// A child with no matching DTO in the target gets no animation. When the previous
				// DTO lacks the child, null is passed as its previous state.
				DraggableObjectDto childDto = findChildDto(dto, child.getLabel());
				if (childDto != null) {
					tls.addAll(child.buildTransitions(findChildDto(preDod, child.getLabel()), childDto, time, subTimes));
				}
			}
		}

		return tls;
	}

	/**
	 * Searches only the direct children of a composition DTO and skips children without an id. Any
	 * other DTO type, or no match, returns null.
	 */
	private static DraggableObjectDto findChildDto(DraggableObjectDto dto, String id) {
		if (dto instanceof DraggableCompositionDto) {
			for (DraggableObjectDto child : ((DraggableCompositionDto) dto).getChildren()) {
				if (child.getId() != null && child.getId().equals(id)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * 路径或旋转动画结束：落在 dto 的位置（大小可能同时在变）
	 */
	@Override
	protected final void applyDto(DraggableObjectDto dto) {
		// Only the group's translate is restored. The shapes' inner layouts are left untouched.
		group.setTranslateX(dto.getTranslateX());
		group.setTranslateY(dto.getTranslateY());
	}

	public static DraggableComposition fromDto(SlideEditor handler, DraggableCompositionDto dto) throws Exception {

		// 先在临时画布上建出各形状（带上 dto 中的 id），再组合
		AnchorPane tmpPane = new AnchorPane();
		SlideDto slide = new SlideDto();
		slide.setChildren(dto.getChildren());
		// The saved children are built as shapes on the temporary pane.
		DraggableShape.loadSlide(handler, tmpPane, slide);

		// A position of (0, 0) leaves the loaded layouts unchanged. The children are copied into a
		// list first because the constructor moves them out of tmpPane.
		DraggableComposition composition = new DraggableComposition(handler, new ArrayList<Node>(tmpPane.getChildren()),
				0, 0);

		composition.fromDto(dto);

		// dto 的中心是各形状中心的平均，标记仍放在组合的中心
		composition.pivotDot.setCenterX(composition.pivotX.get() + composition.group.getTranslateX());
		composition.pivotDot.setCenterY(composition.pivotY.get() + composition.group.getTranslateY());

		return composition;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		group.setTranslateX(group.getTranslateX() + changeX);
		group.setTranslateY(group.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// 不能移出画布的上边和左边
		Bounds bounds = localToParent(group.localToParent(shapesBounds()));
		// A move is allowed if it keeps the left and top edges at 0 or more, or if it goes right
		// or down. Example: with minX 5, changeX -8 gives -3 and is rejected, while changeX 3 is
		// allowed even from a negative edge.
		return (bounds.getMinX() + changeX >= 0 || changeX >= 0) && (bounds.getMinY() + changeY >= 0 || changeY >= 0);
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// 组合中形状的对齐点和锚点
		for (Node node : group.getChildren()) {
			Pair<XYDto, Anchor> pair = ((DraggableShape) node).findAnchorNear(sceneX, sceneY);
			if (pair != null) {
				return pair;
			}
		}

		return null;
	}

}
