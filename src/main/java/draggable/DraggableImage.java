/*
 * Shows a server-hosted image inside a box defined by two corner points held in DoubleProperty
 * objects. The ImageView's position and size are bindings derived from those corners, so animating
 * the corners stretches or moves the image. The pivot follows the centre of the view's local
 * bounds. Drags and the end of a path animation change only the view's translate. Saving records
 * the image path and the corners as given.
 */
package draggable;

import app.canvas.SlideEditor;
import app.rest.ApiClient;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableImage extends DraggableShape {

	private final ImageView view;

	// 服务器上的图片路径
	private final String path;

	// 图片框的两个对角，方向任意
	private final DoubleProperty startX;
	private final DoubleProperty startY;
	private final DoubleProperty endX;
	private final DoubleProperty endY;

	public DraggableImage(SlideEditor handler, String path, DoubleProperty startX, DoubleProperty startY,
			DoubleProperty endX, DoubleProperty endY) {

		this.handler = handler;
		this.path = path;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;

		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, (startX.get() + endX.get()) / 2.0,
				(startY.get() + endY.get()) / 2.0);
		pivotDot.visibleProperty().bind(selected);

		// 后台加载
		view = new ImageView(new Image(ApiClient.getImageUrl() + URLEncoder.encode(path, StandardCharsets.UTF_8), true));
		// Aspect ratio is ignored, so the image fills the whole box.
		view.setPreserveRatio(false);
		// Example: start (200, 50) and end (100, 150) give x 100, y 50, width 100 and height 100.
		view.xProperty().bind(Bindings.min(startX, endX));
		view.yProperty().bind(Bindings.min(startY, endY));
		view.fitWidthProperty().bind(Bindings.createDoubleBinding(() -> Math.abs(endX.get() - startX.get()), startX, endX));
		view.fitHeightProperty().bind(Bindings.createDoubleBinding(() -> Math.abs(endY.get() - startY.get()), startY, endY));

		view.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			pivotX.set(newValue.getMinX() + newValue.getWidth() / 2.0);
			pivotY.set(newValue.getMinY() + newValue.getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + view.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + view.getTranslateY());
		});

		// Initial pivot, because the listener fires only on later bounds changes.
		pivotX.set(view.getBoundsInLocal().getMinX() + view.getBoundsInLocal().getWidth() / 2.0);
		pivotY.set(view.getBoundsInLocal().getMinY() + view.getBoundsInLocal().getHeight() / 2.0);

		getChildren().addAll(view, pivotDot);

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
		return view;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		// The corners are saved in their given order, not normalised.
		DraggableImageDto dto = new DraggableImageDto(path, startX.get(), startY.get(), endX.get(), endY.get());

		toDto(dto);

		return dto;
	}

	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		List<Animation> tls = new ArrayList<Animation>();
		if (dto instanceof DraggableImageDto) {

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

			// 图片框
			DraggableImageDto idto = (DraggableImageDto) dto;
			// All four corners are animated if any one of them differs, compared exactly as
			// doubles.
			if (startX.get() != idto.getStartX() || startY.get() != idto.getStartY() || endX.get() != idto.getEndX()
					|| endY.get() != idto.getEndY()) {
				keyValueList.add(new KeyValue(startX, idto.getStartX()));
				keyValueList.add(new KeyValue(startY, idto.getStartY()));
				keyValueList.add(new KeyValue(endX, idto.getEndX()));
				keyValueList.add(new KeyValue(endY, idto.getEndY()));
			}

			// The image path is never animated, and no end handler is attached.
			if (keyValueList.size() > 0) {
				Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes),
						keyValueList.toArray(new KeyValue[] {})));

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
		view.setTranslateX(dto.getTranslateX());
		view.setTranslateY(dto.getTranslateY());
	}

	public static DraggableImage fromDto(SlideEditor handler, DraggableImageDto dto) {

		DraggableImage image = new DraggableImage(handler, dto.getPath(), dto.getStartXProperty(),
				dto.getStartYProperty(), dto.getEndXProperty(), dto.getEndYProperty());

		image.fromDto(dto);

		return image;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		view.setTranslateX(view.getTranslateX() + changeX);
		view.setTranslateY(view.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// 不能移出画布的上边和左边
		Bounds bounds = localToParent(view.getBoundsInParent());
		return (bounds.getMinX() + changeX >= 0 || changeX >= 0) && (bounds.getMinY() + changeY >= 0 || changeY >= 0);
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// 左上角和右下角
		Bounds bounds = view.localToScene(view.getBoundsInLocal());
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
