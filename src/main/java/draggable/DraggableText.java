/*
 * A draggable text element for a slide canvas: a Text node bound to two shared coordinate
 * properties, plus a hidden TextField editor that a double-click opens and that Enter or a click
 * elsewhere closes, each close reporting a TEXT change to the slide editor. The style width sets
 * the font size (width × 4) and the paint sets the fill. For playback it builds position, fill,
 * font-size, path and rotation animations toward a target DTO. It also builds a handwriting
 * animation that traces cached outline points, fetching them from the animation service when none
 * are cached.
 */
package draggable;

import app.canvas.SlideEditor;
import app.rest.Status;
import app.service.AnimationService;
import app.service.PathPoint;
import animation.ChangeType;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.TextFontAnimation;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import anchor.Anchor;
import anchor.PivotCircle;
import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableText extends DraggableShape {

	private final Text label;

	private final FontWeight fontWeight = FontWeight.BOLD;
	private final FontPosture fontPosture = FontPosture.REGULAR;

	/**
	 * Drives the label's x and the editor's layout x; when built through fromDto this is the DTO's
	 * own property.
	 */
	private final DoubleProperty xProperty;

	private final DoubleProperty yProperty;

	private final TextField editor;

	/**
	 * Last applied style, re-applied by the font listener.
	 */
	private Paint textPaint = Color.BLUE;

	private double lineWidth = 5;

	/**
	 * Cached outline points for the handwriting animation; null or empty means they must be
	 * fetched again.
	 */
	List<PathPoint> dots = new ArrayList<PathPoint>();

	public DraggableText(SlideEditor handler, DoubleProperty xProp, DoubleProperty yProp) {

		this.handler = handler;
		xProperty = xProp;
		yProperty = yProp;

		pivotDot = new PivotCircle(this, Color.LIGHTYELLOW, xProperty.get(), yProperty.get());
		pivotDot.visibleProperty().bind(selected);

		label = new Text();
		label.setX(xProperty.get());
		label.setY(yProperty.get());

		editor = new TextField("");
		editor.setText(bundle.getString("draggableText.text.defaultString"));
		// Any edit changes the label text, so the cached outline no longer matches and is dropped.
		editor.textProperty().addListener((observable, oldValue, newValue) -> {
			label.setText(editor.getText());
			dots = null;
		});

		label.setText(editor.getText());

		// Re-applies the stored paint and width with change false, so a font change keeps the
		// cached outline.
		label.fontProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue.getSize() != lineWidth * 4 || newValue.getFamily().equals("Microsoft YaHei")) {
				setStrokeStyle(textPaint, lineWidth, false);
			}
		});

		xProperty.addListener((observable, oldValue, newValue) -> {
			editor.setLayoutX(xProperty.get());
		});

		yProperty.addListener((observable, oldValue, newValue) -> {
			// The editor sits 50 px below the text's y so it does not cover the label.
			editor.setLayoutY(yProperty.get() + 50);
		});

		editor.setLayoutX(xProperty.get());
		editor.setLayoutY(yProperty.get() + 50);

		// Enter closes the editor and records the text change; consuming the key keeps it from
		// reaching parent handlers.
		editor.setOnKeyPressed((ke) -> {
			if (ke.getCode().equals(KeyCode.ENTER)) {
				editor.setVisible(false);
				handler.putSetting(this.getId(), ChangeType.TEXT);
				ke.consume();
			}
		});
		editor.setVisible(false);

		label.xProperty().bind(xProperty);
		label.yProperty().bind(yProperty);

		// The pivot is the centre of the label's local bounds; the dot adds the label translation
		// because translateBy moves the label by translate, not x/y. Example: minX 100, width 80,
		// translateX 20 gives pivotX 140 and a dot at 160.
		label.boundsInLocalProperty().addListener((observable, oldValue, newValue) -> {
			pivotX.set(label.getBoundsInLocal().getMinX() + label.getBoundsInLocal().getWidth() / 2.0);
			pivotY.set(label.getBoundsInLocal().getMinY() + label.getBoundsInLocal().getHeight() / 2.0);
			pivotDot.setCenterX(pivotX.get() + label.getTranslateX());
			pivotDot.setCenterY(pivotY.get() + label.getTranslateY());
		});

		pivotX.set(label.getBoundsInLocal().getMinX() + label.getBoundsInLocal().getWidth() / 2.0);
		pivotY.set(label.getBoundsInLocal().getMinY() + label.getBoundsInLocal().getHeight() / 2.0);

		getChildren().addAll(label, pivotDot, editor);

		initCanvas();

		parentShape = this;

		// 随机生成唯一id
		setId(UUID.randomUUID().toString());
	}

	@Override
	protected final void initCanvas() {

		super.initCanvas();

		// Only a primary double-click opens the editor, with all text selected for replacement.
		label.setOnMouseClicked((event) -> {
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				if (event.getClickCount() == 2) {
					editor.setVisible(true);
					editor.requestFocus();
					editor.selectAll();
					event.consume();
				}
			}
		});
	}

	@Override
	public final boolean handleMouse(MouseEvent event, Point2D screenPoint) {

		boolean isMe = super.handleMouse(event, screenPoint);

		// A mouse event that is not on this shape closes an open editor and commits the text.
		if (!isMe && editor.isVisible()) {
			editor.setVisible(false);
			handler.putSetting(this.getId(), ChangeType.TEXT);
		}

		return isMe;
	}

	@Override
	public final void setStrokeStyle(Paint value, double width, boolean change) {
		// Only a real style change drops the outline; the font size is width × 4, so width 5 gives
		// a 20-point bold font.
		if (change) {
			dots = null;
		}
		textPaint = value;
		lineWidth = width;
		label.setFill(value);
		label.setFont(Font.font("Microsoft YaHei", fontWeight, fontPosture, width * 4));
		super.setStrokeStyle(value, width, change);
	}

	@Override
	public final Anchor getAnchor(String type) {
		// Text has no anchors, so lookups return null and binding is ignored.
		return null;
	}

	@Override
	public final void bindAnchor(String type, Anchor anchor) {
		// do nothing;
	}

	@Override
	public final void setFillStyle(Paint value, double width, boolean change) {
		// Text uses one paint, so fill and stroke share the same path.
		setStrokeStyle(value, width, change);
	}

	@Override
	public final Node getNode() {
		return label;
	}

	@Override
	public final DraggableObjectDto getDraggable() {

		// The cached outline travels with the DTO so a reloaded text need not fetch it again.
		DraggableTextDto dto = new DraggableTextDto(xProperty.get(), yProperty.get(), label.getText());
		dto.setDots(dots);

		toDto(dto);

		return dto;
	}

	@Override
	public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time,
			int subTimes) {
		// Combines the base animations with text position, a final style/text update and a
		// font-size change.
		List<Animation> tls = new ArrayList<Animation>();
		if (dto instanceof DraggableTextDto) {

			Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildAnimation(preDod,
					dto, time, subTimes);

			List<KeyValue> keyValueList = base.getKey().getKey();

			if (base.getKey().getValue() != null) {
				tls.addAll(base.getKey().getValue());
			}

			PathTransition pathTransition = base.getValue().getKey();
			Timeline rotateTransition = base.getValue().getValue();

			DraggableTextDto tdto = (DraggableTextDto) dto;
			List<KeyValue> keyValuePosList = new ArrayList<KeyValue>();

			// Position key values are made only when the target start point differs from the
			// current one.
			if (xProperty.get() != tdto.getStartX() || yProperty.get() != tdto.getStartY()) {
				keyValuePosList.add(new KeyValue(xProperty, tdto.getStartX()));
				keyValuePosList.add(new KeyValue(yProperty, tdto.getStartY()));
			}

			// A path or rotation animation owns the motion when present; the plain position key
			// values join the main timeline only when neither exists.
			if (pathTransition == null) {
				if (rotateTransition != null) {
					tls.add(rotateTransition);
				} else {
					keyValueList.addAll(keyValuePosList);
				}
			} else {
				tls.add(pathTransition);
			}

			if (keyValueList.size() > 0) {
				// One key frame at the scaled duration; when it is reached the target style and
				// text are applied.
				Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), (event) -> {
					if (dto.getStroke() == 1) {
						setStrokeStyle(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					} else {
						setFillStyle(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
					}
					editor.setText(tdto.getTxt());
				}, keyValueList.toArray(new KeyValue[] {})));

				animation.setCycleCount(scaleCycles(subTimes));
				tls.add(animation);
			}

			// Font size animates when it differs from the target width × 4; for example size 20
			// toward width 8 runs from 20 to 32.
			if (label.getFont().getSize() != dto.getWidth() * 4) {

				TextFontAnimation trans = new TextFontAnimation("Microsoft YaHei", fontWeight, fontPosture, label,
						(int) label.getFont().getSize(), (int) (dto.getWidth() * 4), time);

				tls.add(trans);
			}
		}

		return tls;
	}

	@Override
	protected final Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> buildAnimation(
			DraggableObjectDto preDod, DraggableObjectDto dto, Duration time, int subTimes) {

		List<KeyValue> keyValueList = new ArrayList<KeyValue>();
		List<Transition> transitionList = new ArrayList<Transition>();

		PathTransition transition = null;
		Timeline timeline = null;

		// Moves the whole group's layout when the DTO's panel position differs.
		if (dto.getPanelX() != getLayoutX() || dto.getPanelY() != getLayoutY()) {
			keyValueList.add(new KeyValue(layoutXProperty(), dto.getPanelX()));
			keyValueList.add(new KeyValue(layoutYProperty(), dto.getPanelY()));
		}

		// The label is a Text, which is a Shape, so this branch always runs.
		if (label instanceof Shape) {
			Shape shape = label;
			// A fill transition is added only when the current fill is a Color whose string
			// differs from the target paint; it lasts a fixed two seconds.
			if (shape.getFill() != null && !shape.getFill().toString().equals(dto.getPaint())
					&& shape.getFill() instanceof Color) {
				FillTransition fillTransition = new FillTransition(Duration.seconds(2), shape);
				fillTransition.setFromValue((Color) shape.getFill());
				fillTransition.setToValue(Color.valueOf(dto.getPaint()));
				fillTransition.setCycleCount(1);
				transitionList.add(fillTransition);
			}

			transition = buildPathTransition(preDod, dto, time, subTimes);
			timeline = buildRotateTimeline(dto, time, subTimes);
		}

		return new Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>>(
				new Pair<List<KeyValue>, List<Transition>>(keyValueList, transitionList),
				new Pair<PathTransition, Timeline>(transition, timeline));
	}

	/**
	 * The text is set before the dots because the text listener clears the cache; the reverse
	 * order would lose the stored outline.
	 */
	public static DraggableText fromDto(SlideEditor handler, DraggableTextDto dto) {

		DraggableText text = new DraggableText(handler, dto.getStartXProperty(), dto.getStartYProperty());

		text.editor.setText(dto.getTxt());
		text.dots = dto.getDots();

		text.fromDto(dto);

		return text;
	}

	@Override
	public final void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		// Moves by translation and leaves the bound x/y properties unchanged.
		label.setTranslateX(label.getTranslateX() + changeX);
		label.setTranslateY(label.getTranslateY() + changeY);
	}

	@Override
	public final boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
		boolean result = true;

		// Rejects a move that would take the label's x or y below zero.
		if (label.getX() + changeX < 0) {
			result = false;
		}

		if (label.getY() + changeY < 0) {
			result = false;
		}

		return result;
	}

	@Override
	final Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY) {

		// Snapping uses the label's origin in scene coordinates; no anchor is involved.
		XYDto xy = alignPoint(label.localToScene(label.getX(), label.getY()), sceneX, sceneY);
		if (xy != null) {
			return new Pair<XYDto, Anchor>(xy, null);
		}

		return null;
	}

	// 笔迹动画

	@Override
	protected final void startScribe() {

		// The canvas covers the label's parent bounds, shifted down by a fifth of its height, and
		// the label is hidden while the hand draws.
		graphicsCanvas.setLayoutX(label.getBoundsInParent().getMinX());
		graphicsCanvas.setLayoutY(label.getBoundsInParent().getMinY() + label.getBoundsInParent().getHeight() / 5);
		graphicsCanvas.setWidth(label.getBoundsInParent().getWidth());
		graphicsCanvas.setHeight(label.getBoundsInParent().getHeight());

		// 清空画布
		graphicsCanvas.getGraphicsContext2D().clearRect(0, 0, graphicsCanvas.getWidth(), graphicsCanvas.getHeight());
		graphicsCanvas.setVisible(true);
		graphicsCanvas.toFront();

		handView.setVisible(true);
		label.setVisible(false);
	}

	@Override
	protected final boolean hasAnimationOptions() {
		return true;
	}

	@Override
	protected final Animation buildScribeAnimation(Duration time) {

		// Empty text has nothing to trace.
		if (label.getText().length() == 0) {
			return null;
		}

		if (dots != null && dots.size() != 0) {
			startScribe();
			Path scribePath = new Path();

			// Fixed offsets place the outline points relative to the label's parent bounds.
			double x = label.getBoundsInParent().getMinX() + 64.0;
			double y = label.getBoundsInParent().getMinY() + 51.0;

			for (PathPoint point : dots) {
				int type = point.getType();
				// Point types 0 to 4 map to move, line, quadratic, cubic and close; any other type
				// is skipped, as in ScribeListener.
				if (type == 0) {
					scribePath.getElements().add(new MoveTo(point.getX() + x, point.getY() + y));
				} else if (type == 1) {
					scribePath.getElements().add(new LineTo(point.getX() + x, point.getY() + y));
				} else if (type == 2) {
					scribePath.getElements().add(new QuadCurveTo(point.getX() + x, point.getY() + y, point.getX2() + x,
							point.getY2() + y));
				} else if (type == 3) {
					scribePath.getElements().add(new CubicCurveTo(point.getX() + x, point.getY() + y, point.getX2() + x,
							point.getY2() + y, point.getX3() + x, point.getY3() + y));
				} else if (type == 4) {
					scribePath.getElements().add(new ClosePath());
				}
			}

			// Time per point; for example 3000 ms over 60 points gives 50 ms.
			double perT = time.toMillis() / dots.size();

			GraphicsContext gc = graphicsCanvas.getGraphicsContext2D();

			// The hand image follows the outline path while the listener draws the strokes.
			PathTransition pathTransition = new PathTransition(time, scribePath, handView);

			pathTransition.currentTimeProperty().addListener(new ScribeListener(this, gc, perT));
			pathTransition.setOnFinished((event) -> {
				endScribe();
			});

			return pathTransition;
		} else {

			// With no cached outline, the request is asynchronous and this call returns null; on
			// success the points are stored and a TEXT change is recorded, so a later call can
			// build the animation.
			AnimationService.getInstance().textToPath((int) label.getFont().getSize(), label.getText(),
					(response) -> {
						if (response == null) {
							Toast toast = new Toast(bundle.getString("response.fail.null"));
							toast.show();
							return;
						}

						if (response.getStatus() == Status.FAIL) {
							Toast toast = new Toast(response.getError());
							toast.show();
							return;
						}

						if (response.getStatus() == Status.NOTLOGIN) {
							// A not-logged-in response sends the user to the home view before the
							// toast.
							MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
							Toast toast = new Toast(bundle.getString("response.fail.notlogin"));
							toast.show();
							return;
						}

						dots = new ArrayList<PathPoint>();

						dots.addAll(response.getData());

						handler.putSetting(this.getId(), ChangeType.TEXT);

					});
		}

		return null;

	}

}
