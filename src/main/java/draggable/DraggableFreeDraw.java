/*
 * Draws a freehand stroke as a JavaFX Path made of one MoveTo followed by LineTo segments built
 * from a list of points. Fill requests are redirected to the stroke. When the target has the same
 * number of points, animation moves each point's coordinates; otherwise the new points replace the
 * old ones at the end of the timeline. The scribe animation hides the path, sizes the drawing
 * canvas to its bounds, and supplies a copy of the points shifted so that a hand image following
 * them keeps its pen tip on the line.
 */
package draggable;

import app.canvas.SlideEditor;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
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
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableFreeDraw extends DraggableShape {

	// 笔尖在手图中的位置
	private static final double PEN_X = 0;
	private static final double PEN_Y = 13;

	private final Path path;

	public DraggableFreeDraw(SlideEditor handler, List<XYDto> points) {

		this.handler = handler;

		path = new Path();
		// Points must be set before the pivot is computed, because the pivot comes from the path's
		// bounds.
		setPoints(points);

		pivotX.set(path.getBoundsInLocal().getMinX() + path.getBoundsInLocal().getWidth() / 2.0);
		pivotY.set(path.getBoundsInLocal().getMinY() + path.getBoundsInLocal().getHeight() / 2.0);

		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, pivotX.get(), pivotY.get());
		pivotDot.visibleProperty().bind(selected);

		path.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			pivotX.set(newValue.getMinX() + newValue.getWidth() / 2.0);
			pivotY.set(newValue.getMinY() + newValue.getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + path.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + path.getTranslateY());
		});

		// 只有描边
		setStrokeStyle(Color.BLUE, 1, false);

		getChildren().addAll(path, pivotDot);

		initCanvas();

		parentShape = this;

		// 随机生成唯一id
		setId(UUID.randomUUID().toString());
	}

	/**
	 * The first point becomes a MoveTo and each later point a LineTo. An empty list clears the
	 * path.
	 */
	private void setPoints(List<XYDto> points) {
		List<PathElement> elements = new ArrayList<PathElement>();
		for (XYDto point : points) {
			if (elements.isEmpty()) {
				elements.add(new MoveTo(point.getX(), point.getY()));
			} else {
				elements.add(new LineTo(point.getX(), point.getY()));
			}
		}
		path.getElements().setAll(elements);
	}

	/**
	 * Reads the coordinates back from the elements. This relies on the path holding only MoveTo
	 * and LineTo elements, which setPoints builds.
	 */
	private List<XYDto> getPoints() {
		List<XYDto> points = new ArrayList<XYDto>();
		for (PathElement element : path.getElements()) {
			points.add(new XYDto(xProperty(element).get(), yProperty(element).get()));
		}
		return points;
	}

	private static DoubleProperty xProperty(PathElement element) {
		// Any element that is not a MoveTo is cast to LineTo.
		return element instanceof MoveTo ? ((MoveTo) element).xProperty() : ((LineTo) element).xProperty();
	}

	private static DoubleProperty yProperty(PathElement element) {
		return element instanceof MoveTo ? ((MoveTo) element).yProperty() : ((LineTo) element).yProperty();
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
	public final void setFillStyle(Paint value, double width, boolean change) {
		// A freehand stroke has no fill, so fill requests are applied as stroke.
		setStrokeStyle(value, width, change);
	}

	@Override
	public final Node getNode() {
		return path;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		DraggableFreeDrawDto dto = new DraggableFreeDrawDto(getPoints());

		toDto(dto);

		return dto;
	}

	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		List<Animation> tls = new ArrayList<Animation>();
		if (dto instanceof DraggableFreeDrawDto) {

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

			// 点数相同则逐点移动，否则结束时换成新的点
			List<XYDto> points = ((DraggableFreeDrawDto) dto).getPoints();
			// Decided once per call. Example: 12 current elements against 15 target points gives
			// false, so no point key values are added.
			boolean samePoints = points.size() == path.getElements().size();
			if (samePoints) {
				for (int i = 0; i < points.size(); i++) {
					PathElement element = path.getElements().get(i);
					// Only points whose coordinates differ get key values. Each point's x and y
					// are added as a pair, targeting the element's own properties.
					if (xProperty(element).get() != points.get(i).getX() || yProperty(element).get() != points.get(i).getY()) {
						keyValueList.add(new KeyValue(xProperty(element), points.get(i).getX()));
						keyValueList.add(new KeyValue(yProperty(element), points.get(i).getY()));
					}
				}
			}

			// The timeline is still built when there are no key values but the point count
			// differs, so that its end handler can swap in the new points.
			if (keyValueList.size() > 0 || !samePoints) {
				// At the end of each cycle the target paint is applied as stroke, and when the
				// point counts differed the path is rebuilt from the target points.
				Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), (event) -> {
					setStrokeStyle(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					if (!samePoints) {
						setPoints(points);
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
		path.setTranslateX(dto.getTranslateX());
		path.setTranslateY(dto.getTranslateY());
	}

	public static DraggableFreeDraw fromDto(SlideEditor handler, DraggableFreeDrawDto dto) {

		DraggableFreeDraw freeDraw = new DraggableFreeDraw(handler, dto.getPoints());

		freeDraw.fromDto(dto);

		return freeDraw;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		path.setTranslateX(path.getTranslateX() + changeX);
		path.setTranslateY(path.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// 不能移出画布的上边和左边
		Bounds bounds = localToParent(path.getBoundsInParent());
		return (bounds.getMinX() + changeX >= 0 || changeX >= 0) && (bounds.getMinY() + changeY >= 0 || changeY >= 0);
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// 外接矩形的左上角和右下角
		Bounds bounds = path.localToScene(path.getBoundsInLocal());
		XYDto xy = alignPoint(new Point2D(bounds.getMinX(), bounds.getMinY()), sceneX, sceneY);
		if (xy == null) {
			xy = alignPoint(new Point2D(bounds.getMaxX(), bounds.getMaxY()), sceneX, sceneY);
		}
		if (xy != null) {
			return new Pair<XYDto, Anchor>(xy, null);
		}

		return null;
	}

	// 笔迹动画：手沿自身路径描出笔画

	@Override
	protected final void startScribe() {

		// getBoundsInParent includes the path's translate, so the canvas covers where the stroke
		// actually appears.
		Bounds bounds = path.getBoundsInParent();
		graphicsCanvas.setLayoutX(bounds.getMinX());
		graphicsCanvas.setLayoutY(bounds.getMinY());
		graphicsCanvas.setWidth(bounds.getWidth());
		graphicsCanvas.setHeight(bounds.getHeight());

		// 清空画布
		graphicsCanvas.getGraphicsContext2D().clearRect(0, 0, graphicsCanvas.getWidth(), graphicsCanvas.getHeight());
		graphicsCanvas.setVisible(true);
		graphicsCanvas.toFront();

		handView.setVisible(true);
		handView.toFront();
		// The path is hidden so that the stroke shows only as the canvas draws it.
		path.setVisible(false);
	}

	@Override
	protected final boolean hasAnimationOptions() {
		return true;
	}

	/**
	 * 手图中心沿路径移动，使笔尖落在路径点上
	 */
	@Override
	protected final List<Path> getScribePaths() {
		// Fewer than two points leaves nothing to trace, so null is returned.
		if (path.getElements().size() < 2) {
			return null;
		}
		// PathTransition moves a node's centre, so half the hand image size is added and the pen
		// offset subtracted. Example: translate 10, image width 40 and PEN_X 0 give dx = 30, and
		// with height 40 and PEN_Y 13, dy = 17.
		double dx = path.getTranslateX() + handView.getFitWidth() / 2.0 - PEN_X;
		double dy = path.getTranslateY() + handView.getFitHeight() / 2.0 - PEN_Y;
		Path scribePath = new Path();
		for (XYDto point : getPoints()) {
			if (scribePath.getElements().isEmpty()) {
				scribePath.getElements().add(new MoveTo(point.getX() + dx, point.getY() + dy));
			} else {
				scribePath.getElements().add(new LineTo(point.getX() + dx, point.getY() + dy));
			}
		}
		List<Path> paths = new ArrayList<Path>();
		paths.add(scribePath);
		return paths;
	}

	@Override
	protected final Point2D getScribeStart() {
		// The pen tip offset within the hand image.
		return new Point2D(PEN_X, PEN_Y);
	}

}
