/*
 * Provides the shared base for shapes on a slide canvas: dragging that snaps to other shapes'
 * anchors, fill and stroke styling, flips and animated rotations, enter, exit and "scribe"
 * animations, and conversion to and from DTOs. During editing, dragTo moves the shape, and
 * setVisible2 commits the finished gesture (a path point, a flip or a rotation), reporting it to
 * the SlideEditor handler through putSetting. refresh snapshots the node's Rotate transforms so
 * that the next rotate is applied relative to them. toDto, fromDto and restoreTransforms save and
 * rebuild the same state: paths, hisRotates, thisRotate, the flip flags and the translate. The
 * static loadSlide, playSlide and transitionSlides rebuild a canvas from a SlideDto, or animate
 * between two SlideDtos, matching canvas nodes to DTO children by id.
 */
package draggable;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.RotateDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideController;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

import app.canvas.ShapeContainer;
import app.canvas.ShapeView;
import app.canvas.SlideEditor;
import animation.ChangeType;
import animation.EditMode;
import animation.InAnimation;
import animation.OutAnimation;
import anchor.Anchor;
import anchor.AnchorType;
import anchor.PivotCircle;
import i18n.BundleLoader;
import util.DelayTransition;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.StrokeTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * Every method acts on the node returned by getNode(). Drag, flip, rotate, setScale and any style
 * change with change=true dereference pivotDot and handler, so both must be set before those are
 * used. The empty protected hooks (moveBy, onPathChanged, onAction, applyDto, getScribePaths) do
 * nothing unless a subclass overrides them.
 */
public abstract class DraggableShape extends AnchorPane implements ShapeContainer, ShapeView {
	// 可移动即视为编辑中
	protected SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
	protected DraggableShape parentShape;
	protected PivotCircle pivotDot;
	/**
	 * Receives every committed change through putSetting, and supplies the anchor bindings that
	 * toDto and loadSlide read.
	 */
	protected SlideEditor handler;
	protected EditMode mode = EditMode.MOVE;
	/**
	 * Parent-local, integer-truncated point of the last accepted drag step. Null means the next
	 * dragTo call only records its starting point; setVisible2 resets it to null when a move or
	 * shear gesture ends.
	 */
	private Point2D lastPoint = null;
	/**
	 * Pivot in node-local coordinates. The pivot dot is drawn at this value plus the node's
	 * translate, and both flip matrices mirror about it.
	 */
	protected SimpleDoubleProperty pivotX = new SimpleDoubleProperty(0);
	protected SimpleDoubleProperty pivotY = new SimpleDoubleProperty(0);
	// 记录 canvas 上旋转变换的过程，逆序逆向旋转还原到 PATH_MOVE 结束时
	private List<RotateDto> hisRotates = null;
	// 本次旋转
	private RotateDto thisRotate = null;
	// 记录 PATH_MOVE 的路径点
	private List<XYDto> paths = new ArrayList<XYDto>();
	// 水平镜像
	private boolean upDownFlip = false;
	// 垂直镜像
	private boolean leftRightFlip = false;
	// 模式缩放比例
	protected static double scale = 1.0;
	/**
	 * Both animation types start with non-null defaults, and fromDto always assigns non-null
	 * values, so toDto can call name() on them.
	 */
	private InAnimation inAnimation = InAnimation.FadeIn;
	private OutAnimation outAnimation = OutAnimation.FadeOut;
	/**
	 * Extra length handed to the animation type when it hasLength. It is edited in the dialog and
	 * saved in the DTO; a saved value of 0 is read back as 100.
	 */
	private double inDuration = 100;
	private double outDuration = 100;
	ResourceBundle bundle = BundleLoader.getBundle();

	/**
	 * The canvas and hand image are used only while a scribe animation runs. The rest of the time
	 * they are hidden and the real node is shown.
	 */
	protected Canvas graphicsCanvas;
	protected ImageView handView;

	/**
	 * Must run after getNode() returns a node, because the final endScribe call changes that
	 * node's visibility.
	 */
	protected void initCanvas() {
		graphicsCanvas = new Canvas(35, 38);
		boolean isOld = false;
		InputStream istream;
		// If the hand image resource is absent, the pen image is loaded instead, and isOld records
		// this so the pen can be mirrored.
		if ((istream = getClass().getResourceAsStream("/img/hand.png")) == null) {
			isOld = true;
			istream = getClass().getResourceAsStream("/pen-512.png");
		}
		Image handImg = new Image(istream);
		// The Image constructor has already read the stream at this point, so closing it here does
		// not affect the loaded image. A close failure is only printed.
		try {
			istream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		handView = new ImageView(handImg);
		// A scaleY of -1 flips the fallback pen image upside down, leaving its horizontal
		// direction unchanged.
		if (isOld) {
			handView.setScaleX(1);
			handView.setScaleY(-1); // 垂直镜像
		}
		handView.setFitWidth(128);
		handView.setFitHeight(128);

		getChildren().addAll(graphicsCanvas, handView);
		// Leaves the widget in its idle state: the canvas and hand are hidden, and the real node
		// is visible.
		endScribe();
	}

	/**
	 * Wipes any trail left by an earlier run, then shows the drawing surface and the hand and
	 * hides the real node, so the shape appears only as it is being drawn.
	 */
	protected void startScribe() {
		graphicsCanvas.getGraphicsContext2D().clearRect(0, 0, graphicsCanvas.getWidth(), graphicsCanvas.getHeight());
		graphicsCanvas.setVisible(true);
		handView.setVisible(true);
		getNode().setVisible(false);
	}

	/**
	 * Restores the 35 by 38 canvas size set in initCanvas and hides the scribe widgets. It also
	 * brings the node back at full opacity, undoing an enter fade that may have left it
	 * transparent.
	 */
	protected final void endScribe() {
		graphicsCanvas.setWidth(35);
		graphicsCanvas.setHeight(38);
		graphicsCanvas.setVisible(false);
		handView.setVisible(false);
		getNode().setVisible(true);
		getNode().setOpacity(1);
	}

	@Override
	public final String getLabel() {
		return getId();
	}

	/**
	 * Selecting a shape also raises it above its siblings. Deselecting only clears the property.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (selected)
			toFront();
		this.selected.set(selected);
	}

	@Override
	public final boolean isSelected() {
		return selected.get();
	}

	@Override
	public boolean handleMouse(MouseEvent event, Point2D screenPoint) {
		// 鼠标事件在本形状上
		if (event.getTarget() == getNode())
			return true;
		Bounds bound = getNode().getBoundsInParent();
		Bounds bounds = getNode().getParent().localToScreen(bound);
		if (bounds.contains(screenPoint)) {
			return true;
		}
		return false;
	}

	@Override
	public void setEditMode(EditMode mode) {
		this.mode = mode;
	}

	/**
	 * 由属性页面查询是否填充
	 */
	private boolean strokeMode = false;
	/**
	 * Both style setters overwrite fillPaint, so in stroke mode it equals strokePaint and getColor
	 * returns the stroke colour.
	 */
	private Paint fillPaint = Color.BLUE;
	private Paint strokePaint = Color.BLUE;
	private double strokeWidth = 1;

	@Override
	public boolean isStrokeMode() {
		return strokeMode;
	}

	@Override
	public Color getColor() {
		// A paint that is not a plain Color, such as a gradient, is reported as blue.
		if (fillPaint instanceof Color)
			return (Color) fillPaint;
		return Color.BLUE;
	}

	@Override
	public double getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public EditMode getEditMode() {
		return mode;
	}

	@Override
	public void setFillStyle(Paint value, double width, boolean change) {
		strokeMode = false;
		fillPaint = value;
		strokeWidth = width;
		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape shape = (Shape) getNode();
			shape.setFill(value);
		}
		if (change)
			handler.putSetting(getId(), ChangeType.FILL);
	}

	@Override
	public void setStrokeStyle(Paint value, double width, boolean change) {
		strokeMode = true;
		fillPaint = value;
		strokePaint = value;
		strokeWidth = width;
		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape obj = (Shape) getNode();
			obj.setStroke(value);
			obj.setStrokeWidth(width);
			obj.setFill(Color.TRANSPARENT);
		}
		toFront();
		if (change)
			handler.putSetting(getId(), ChangeType.STROKE);
	}

	/**
	 * 保存当前变换现场
	 */
	@Override
	public void refresh() {
		// Must be called before rotate, which rebuilds the transforms from hisRotates. Rotations
		// added since the last refresh are not part of that list, so each new rotate replaces the
		// previous unrefreshed one.
		hisRotates = new ArrayList<>();

		// Only Rotate transforms are captured. The flip Affines are tracked separately by the two
		// flip flags and are re-added from them.
		for (Transform transform : getNode().getTransforms()) {
			// 中心点由各种旋转地局部坐标系决定，无法统一表示
			if (transform instanceof Rotate) {
				Rotate rotate = (Rotate) transform;
				hisRotates.add(new RotateDto(new XYDto(rotate.getPivotX(), rotate.getPivotY()), rotate.getAngle(), false));
			}
		}

		thisRotate = null;
		paths = new ArrayList<XYDto>();
	}

	@Override
	public void setScale(double value) {
		// The pivot dot's radius follows the zoom, for example a scale of 1.5 gives a radius of
		// 15.
		scale = value;
		pivotDot.setRadius(value * 10);
	}

	@Override
	public void addChild(Anchor anchor) {
	}

	@Override
	public Anchor startDrag(Object source, double newCenterX, double newCenterY, double sceneX, double sceneY) {
		pivotDot.setCenterX(pivotX.get() + getNode().getTranslateX());
		pivotDot.setCenterY(pivotY.get() + getNode().getTranslateY());
		Pair<Point2D, Anchor> pair = alignToNeighbors(sceneX, sceneY);
		return pair.getValue();
	}

	@Override
	public final boolean dragTo(double sceneX, double sceneY) {
		Pair<Point2D, Anchor> pair = alignToNeighbors(sceneX, sceneY);
		Point2D alignedPoint = pair.getKey();
		// When a neighbour's anchor is near, the drag point is replaced by the aligned point, and
		// the pivot dot is placed there in parent coordinates.
		if (alignedPoint != null) {
			sceneX = alignedPoint.getX();
			sceneY = alignedPoint.getY();
			// Translate the scene coordinates to the parent's local coordinates.
			Point2D localCoords = getParent().sceneToLocal(sceneX, sceneY);
			pivotDot.setCenterX(localCoords.getX());
			pivotDot.setCenterY(localCoords.getY());
		}

		// Deltas are computed from truncated integer coordinates. For example, a lastPoint of
		// (100,40) and a new local point of (103.7,38.2) give ix=103 and iy=38, so dx=3 and dy=-2.
		if (mode.equals(EditMode.MOVE)) {
			Point2D scenePoint = new Point2D(sceneX, sceneY);
			Point2D localPoint = getParent().sceneToLocal(scenePoint);

			int ix = (int) localPoint.getX();
			int iy = (int) localPoint.getY();
			boolean moved = false;
			if (lastPoint != null) {
				int dx = ix - (int) lastPoint.getX();
				int dy = iy - (int) lastPoint.getY();
				// A step is rejected when the current width plus dx, or height plus dy, would
				// exceed the canvas's preferred size. For example, with a width of 790, dx=20 and
				// a canvas 800 wide, the move is refused.
				if (getBoundsInParent().getWidth() + dx > PrimaryPresenter.THE_CANVAS.getPrefWidth()
						|| getBoundsInParent().getHeight() + dy > PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
				} else if (canTranslateBy(dx, dy, ix, iy, false)) {
					translateBy(dx, dy, ix, iy, false); // Moves the shape.
					lastPoint = new Point2D(ix, iy);
					moved = true;
				}
			} else {
				lastPoint = new Point2D(ix, iy); // First point in this move operation.
			}
			return moved;
		} else if (mode.equals(EditMode.SHEER)) {
			Point2D scenePoint = new Point2D(sceneX, sceneY);
			Point2D localPoint = getParent().sceneToLocal(scenePoint);

			int ix = (int) localPoint.getX();
			int iy = (int) localPoint.getY();
			boolean moved = false;
			if (lastPoint != null) {
				int dx = ix - (int) lastPoint.getX();
				int dy = iy - (int) lastPoint.getY();
				if (getBoundsInParent().getWidth() + dx > PrimaryPresenter.THE_CANVAS.getPrefWidth()
						|| getBoundsInParent().getHeight() + dy > PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
				} else if (canTranslateBy(dx, dy, ix, iy, false)) {
					moveBy(dx, dy);
					lastPoint = new Point2D(ix, iy);
					moved = true;
				}
			} else {
				lastPoint = new Point2D(ix, iy); // First point in this move operation.
			}
			return moved;
		}
		return true;
	}

	/**
	 * 查找附近其他形状的锚点并对齐
	 */
	private Pair<Point2D, Anchor> alignToNeighbors(double sceneX, double sceneY) {
		boolean aligned = false;
		Point2D alignedPoint = null;
		Anchor alignedCircle = null;
		double minDiff = Double.MAX_VALUE;
		double alignedX = 0, alignedY = 0;
		XYDto alignedXYDto = null;
		// Only direct children of THE_CANVAS are searched. Shapes nested inside a composition are
		// reached only through their container's findAnchorNear.
		for (Node node : PrimaryPresenter.THE_CANVAS.getChildren()) {
			if (node instanceof DraggableShape) {
				DraggableShape dragObj = (DraggableShape) node;
				String id = dragObj.getId();
				if (id.equals(getId()))
					continue;
				Pair<XYDto, Anchor> align = dragObj.findAnchorNear(sceneX, sceneY);
				if (align != null) {
					XYDto xy = align.getKey();
					if (xy != null) {
						// When the anchor's X is within 1 unit, the X snaps and Y is left free.
						// The distance on the other axis is the score used to pick the closest
						// candidate.
						if (isNear(sceneX, xy.getX())) {
							if (Math.abs(xy.getY() - sceneY) < minDiff) {
								alignedX = xy.getX();
								alignedY = 0;
								alignedCircle = align.getValue();
								alignedXYDto = xy;
								minDiff = Math.abs(xy.getY() - sceneY);
							}
						}
						// A single minDiff is shared by both axes, so a horizontal match can
						// replace an earlier vertical one when it is closer. The axis that is not
						// snapped is reset to 0.
						if (isNear(sceneY, xy.getY())) {
							if (Math.abs(xy.getX() - sceneX) < minDiff) {
								alignedY = xy.getY();
								alignedX = 0;
								alignedCircle = align.getValue();
								alignedXYDto = xy;
								minDiff = Math.abs(xy.getX() - sceneX);
							}
						}
						// Set for any non-null anchor point, even one that matched neither axis.
						// alignedXYDto stays null in that case, which the check below catches.
						aligned = true;
					}
				}
			}
		}
		if (aligned && alignedXYDto != null) {
			PrimaryPresenter.PRIMARY_PRESENTER.alignDraw(sceneX, sceneY, alignedXYDto.getX(), alignedXYDto.getY());
			// A coordinate left at 0 means "not snapped", and the original scene value is used for
			// it.
			alignedPoint = new Point2D(alignedX == 0 ? sceneX : alignedX, alignedY == 0 ? sceneY : alignedY);
		} else
			PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
		return new Pair<>(alignedPoint, alignedCircle);
	}

	/**
	 * Returns a point on this shape near the given scene point together with its anchor, or null
	 * when none is close.
	 */
	abstract Pair<XYDto, Anchor> findAnchorNear(double sceneX, double sceneY);

	/**
	 * Called for each accepted step in SHEER mode with the integer deltas. It does nothing by
	 * default.
	 */
	protected void moveBy(int changeX, int changeY) {
	}

	@Override
	public final void showAnimationDialog() {
		final Dialog<Object> dialog = new Dialog<>();
		Label message = new Label("进入和退出动画设置");
		message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
		final Label inLenMessage = new Label("进入距离");
		final TextField inLenText = new TextField(String.valueOf(inDuration));
		// The typed length is committed when the field loses focus. A value that does not parse
		// shows a toast and leaves the previous length in place.
		inLenText.focusedProperty().addListener((observable, oldValue, newvalue) -> {
			if (!newvalue)
				try {
					inDuration = Double.parseDouble(inLenText.getText());
				} catch (NumberFormatException e1) {
					new Toast(bundle.getString("button.changeDuration.error")).show();
				}
		});
		if (inAnimation.hasLength()) {
			inLenMessage.setVisible(true);
			inLenText.setVisible(true);
		} else {
			inLenMessage.setVisible(false);
			inLenText.setVisible(false);
		}
		Label inMessage = new Label("进入动画");

		final ListView<String> inListView = new ListView<>(
				FXCollections.observableList(InAnimation.displayNames(hasAnimationOptions())));
		inListView.getSelectionModel().select(inAnimation == null ? InAnimation.FadeIn.displayName() : inAnimation.displayName());
		// A new choice is stored immediately and previewed at once with a 2 second enter
		// animation.
		inListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			InAnimation item = null;
			if ((item = InAnimation.fromDisplayName(newValue)) != null) {
				inAnimation = item;
				if (inAnimation.hasLength()) {
					inLenMessage.setVisible(true);
					inLenText.setVisible(true);
				} else {
					inLenMessage.setVisible(false);
					inLenText.setVisible(false);
				}
				Animation actual = null;
				if ((actual = createEnterAnimation(new Duration(2000))) != null)
					actual.play();
			}
		});
		final Label outLenMessage = new Label("退出距离");
		final TextField outLenText = new TextField(String.valueOf(outDuration));
		outLenText.focusedProperty().addListener((observable, oldValue, newvalue) -> {
			if (!newvalue)
				try {
					outDuration = Double.parseDouble(outLenText.getText());
				} catch (NumberFormatException e1) {
					new Toast(bundle.getString("button.changeDuration.error")).show();
				}
		});
		if (outAnimation.hasLength()) {
			outLenMessage.setVisible(true);
			outLenText.setVisible(true);
		} else {
			outLenMessage.setVisible(false);
			outLenText.setVisible(false);
		}
		Label outMessage = new Label("退出动画");

		final ListView<String> outListView = new ListView<>(FXCollections.observableList(OutAnimation.displayNames()));
		outListView.getSelectionModel().select(outAnimation == null ? OutAnimation.FadeOut.displayName() : outAnimation.displayName());
		outListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			OutAnimation item = null;
			if ((item = OutAnimation.fromDisplayName(newValue)) != null) {
				outAnimation = item;
				if (outAnimation.hasLength()) {
					outLenMessage.setVisible(true);
					outLenText.setVisible(true);
				} else {
					outLenMessage.setVisible(false);
					outLenText.setVisible(false);
				}
				Animation actual = null;
				if ((actual = createExitAnimation(new Duration(2000))) != null)
					actual.play();
			}
		});
		dialog.setTitle(message);
		dialog.setContent(new HBox(new VBox(inMessage, inListView, inLenMessage, inLenText),
				new VBox(outMessage, outListView, outLenMessage, outLenText)));
		Button okButton = new Button("确定");
		// Only OK reports the change, as an INIT setting.
		okButton.setOnAction((event) -> {
			handler.putSetting(getId(), ChangeType.INIT);
			dialog.hide();
		});
		Button cancelButton = new Button("取消");
		// Cancel only closes the dialog. Types and lengths chosen in the lists and fields have
		// already been written to the fields.
		cancelButton.setOnAction((event) -> {
			dialog.hide();
		});
		dialog.getButtons().addAll(okButton, cancelButton);
		dialog.showAndWait();
	}

	protected boolean hasAnimationOptions() {
		return false;
	}

	@Override
	public void setVisible2(boolean isLock) {
		PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
		if (isLock) {
			if (mode.equals(EditMode.MOVE) || mode.equals(EditMode.SHEER)) {
				// Clearing lastPoint makes the next drag start fresh instead of jumping by the gap
				// since this gesture ended.
				lastPoint = null;
				syncCenterToTranslate();
				// A path point and a PATH_MOVE setting are recorded only while the presenter's
				// path recording is on. onPathChanged runs either way.
				if (PrimaryPresenter.PRIMARY_PRESENTER.isRecordPath()) {
					paths.add(getCenterXY()); // 记录下相对于平移的初始位置的一次平移
					handler.putSetting(getId(), ChangeType.PATH_MOVE);
				}
				onPathChanged();
			} else if (mode.equals(EditMode.FLIP_UPDOWN)) {
				flip(true);
			} else if (mode.equals(EditMode.FLIP_LEFTRIGHT)) {
				flip(false);
			} else if (mode.equals(EditMode.ROTATE_COCKWISE) || mode.equals(EditMode.ROTATE_UNCOCKWISE)) {
				boolean clockwise = true;
				String angleKey = bundle.getString("button.rotateclockwise.angle");
				if (mode.equals(EditMode.ROTATE_UNCOCKWISE)) {
					angleKey = bundle.getString("button.rotateanticlockwise.angle");
					clockwise = false;
				}
				final TextField field = new TextField();
				Dialog<Double> dialog = new Dialog<>();
				Label label = new Label(angleKey);
				label.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
				dialog.setTitle(label);
				dialog.setContent(field);
				Button button = new Button(bundle.getString("button.rotate.start"));
				button.setOnAction((event) -> {
					// Blank or unparsable input keeps the dialog open with an "invalid" message.
					// Only a valid number sets a result and closes it.
					if (field.getText() == null || field.getText().trim().equals("")) {
						label.setText(bundle.getString("button.rotate.invalid"));
						dialog.setResult(null);
					} else
						try {
							Double d = Double.parseDouble(field.getText());
							dialog.setResult(d);
							dialog.hide();
						} catch (NumberFormatException e2) {
							label.setText(bundle.getString("button.rotate.invalid"));
							dialog.setResult(null);
						}
				});
				Button button2 = new Button(bundle.getString("dialog.export.cancelbutton"));
				button2.setOnAction((event) -> {
					dialog.setResult(null);
					dialog.hide();
				});
				dialog.getButtons().addAll(button, button2);
				dialog.setOnShown((event) -> {
					field.requestFocus();
				});
				Optional<Double> optional;
				// Cancel sets a null result, which gives an empty Optional, so no rotation
				// happens.
				if ((optional = dialog.showAndWait()).isPresent())
					rotate(clockwise, optional.get());
			}
		} else {
			handler.putSetting(getId(), ChangeType.SIZE);
		}
	}

	/**
	 * Pivot dot centre in parent coordinates. After syncCenterToTranslate this equals the pivot
	 * plus the node's translate.
	 */
	protected XYDto getCenterXY() {
		return new XYDto(pivotDot.getCenterX(), pivotDot.getCenterY());
	}

	protected void onPathChanged() {
	}

	/**
	 * 节点层级会影响调用链
	 */
	private void syncCenterToTranslate() {
		DraggableShape top = this;
		while (true) {
			top.pivotDot.setCenterX(top.pivotX.get() + top.getNode().translateXProperty().get());
			top.pivotDot.setCenterY(top.pivotY.get() + top.getNode().translateYProperty().get());
			if (top.getParent() != null && top.getParent() instanceof Group && top.getParent().getParent() != null) {
				if (top.getParent().getParent() instanceof DraggableShape)
					top = (DraggableShape) top.getParent().getParent();
				else
					break;
			} else
				break;
		}
	}

	/**
	 * Affine(mxx, mxy, tx, myx, myy, ty) here mirrors about the pivot. For an up-down flip with
	 * pivotY=50, a point at y=30 maps to -30+100=70. Each call toggles the matching flag, so
	 * flipping twice returns the flag to false.
	 */
	private void flip(boolean updown) {
		Affine affine;
		if (updown) {
			// 水平
			affine = new Affine(1, 0, 0.0001, 0, -1, pivotY.get() * 2);
			upDownFlip = !upDownFlip;
		} else {
			affine = new Affine(-1, 0, pivotX.get() * 2, 0, 1, 0.0001);
			leftRightFlip = !leftRightFlip;
		}
		// The mirror is appended after the existing transforms. It is then reported both to the
		// onAction hook and to the handler as a FLIP.
		getNode().getTransforms().add(affine);
		onAction(null, ChangeType.FLIP);
		handler.putSetting(getId(), ChangeType.FLIP);
	}

	/**
	 * Rebuilds the transforms as the snapshot rotations followed by any flips. It then maps the
	 * pivot back through the snapshot rotations in reverse, so the new Rotate's pivot is expressed
	 * in the node's unrotated coordinates.
	 */
	protected void rotate(boolean cockwise, double dAngle) {
		// Clearing first stops repeated rotate calls from stacking. Any Rotate added since the
		// last refresh is dropped and replaced.
		getNode().getTransforms().clear(); // 重要
		getNode().getTransforms().addAll(RotateDto.genRoates(hisRotates));
		if (upDownFlip) {
			Affine affine = new Affine(1, 0, 0.0001, 0, -1, pivotY.get() * 2);
			getNode().getTransforms().addAll(affine);
		}
		if (leftRightFlip) {
			Affine affine = new Affine(-1, 0, pivotX.get() * 2, 0, 1, 0.0001);
			getNode().getTransforms().addAll(affine);
		}
		// These locals shadow the pivotX and pivotY fields. The pivot dot's position minus the
		// translate gives the pivot in node-local coordinates.
		double pivotX = pivotDot.getCenterX();
		double pivotY = pivotDot.getCenterY();

		pivotX = pivotX - getNode().getTranslateX();
		pivotY = pivotY - getNode().getTranslateY();

		double[] dest = null;
		double[] src = new double[] { pivotX, pivotY };
		if (hisRotates != null && hisRotates.size() > 0) {
			// 求逆推旋转
			for (Rotate r : RotateDto.genReverseRoates(hisRotates)) {
				dest = new double[2];
				r.transform2DPoints(src, 0, dest, 0, 1);
				src = dest;
			}
			pivotX = dest[0];
			pivotY = dest[1];
		}
		// The Rotate starts at 0 degrees and the timeline animates it to the target. For example,
		// dAngle=30 anticlockwise animates to -30.
		Rotate r = new Rotate(0, pivotX, pivotY);
		getNode().getTransforms().add(r);
		double angle = dAngle;
		if (!cockwise)
			angle = -angle;
		Timeline timeline = new Timeline(
				new KeyFrame(Duration.seconds(0.1), new KeyValue(r.angleProperty(), angle)));
		final double fAngle = angle;
		timeline.setCycleCount(1);
		final double fPivotX = pivotX;
		final double fPivotY = pivotY;
		// thisRotate is recorded only after the animation finishes. Its isRotate flag follows the
		// presenter's record-rotate setting, which buildRotateTimeline checks later.
		timeline.setOnFinished(event -> {
			onAction(null, ChangeType.ROTATE);
			thisRotate = new RotateDto(new XYDto(fPivotX, fPivotY), fAngle, PrimaryPresenter.PRIMARY_PRESENTER.isRecordRotate()); // 记录下相对于平移的初始位置的一次旋转
			handler.putSetting(getId(), ChangeType.ROTATE);
		});
		timeline.play();
	}
	
	protected void onAction(Group group, ChangeType type) {
	}

	
	@Override
	public final void bindProperty(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType) {
		handler.bindProperty(sourceId, sourceType, targetId, targetType);
	}

	/**
	 * 
	 * @param preDod 上一次状态
	 * @param thisDod 本次状态
	 * @return <动画属性，（路径动画，旋转）>
	 */
	protected Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> buildAnimation(DraggableObjectDto preDod, DraggableObjectDto thisDod, Duration time,
			int subTimes) {
		// Collects property key values and colour transitions for the change from the current
		// state to thisDod. The path and rotation animations are built separately and may each be
		// null.
		List<KeyValue> keyValueList = new ArrayList<>();
		List<Transition> transitionList = new ArrayList<>();
		// Layout is animated only when the target panel position differs from the current layout.
		if (thisDod.getPanelX() != getLayoutX() || thisDod.getPanelY() != getLayoutY()) {
			keyValueList.add(new KeyValue(layoutXProperty(), thisDod.getPanelX()));
			keyValueList.add(new KeyValue(layoutYProperty(), thisDod.getPanelY()));
		}
		if (getNode() instanceof Shape) {
			Shape shape = (Shape) getNode();
			if (shape.getStrokeWidth() != thisDod.getWidth())
				keyValueList.add(new KeyValue(shape.strokeWidthProperty(), thisDod.getWidth()));
			// The colour is compared by its string form against the DTO's paint string. The fill
			// or stroke transition always runs for a fixed 2 seconds, regardless of the time
			// argument.
			if (!strokeMode && shape.getFill() != null && !shape.getFill().toString().equals(thisDod.getPaint())
					&& shape.getFill() instanceof Color) {
				FillTransition fillTransition = new FillTransition(Duration.seconds(2), shape);
				fillTransition.setFromValue((Color) shape.getFill());
				fillTransition.setToValue(Color.valueOf(thisDod.getPaint()));
				fillTransition.setCycleCount(1);
				transitionList.add(fillTransition);
			} else if (strokeMode && shape.getStroke() != null && !shape.getStroke().toString().equals(thisDod.getPaint())
					&& shape.getStroke() instanceof Color) {
				StrokeTransition strokeTransition = new StrokeTransition(Duration.seconds(2), shape);
				strokeTransition.setFromValue((Color) shape.getStroke());
				strokeTransition.setToValue(Color.valueOf(thisDod.getPaint()));
				strokeTransition.setCycleCount(1);
				transitionList.add(strokeTransition);
			}
		}

		Timeline rotateTransition = buildRotateTimeline(thisDod, time, subTimes);
		PathTransition pathTransition = buildPathTransition(preDod, thisDod, time, subTimes);
		return new Pair<>(new Pair<>(keyValueList, transitionList), new Pair<>(pathTransition, rotateTransition));
	}

	/**
	 * Returns null when there are no recorded paths and either there is no previous state or the
	 * translate is unchanged. In those cases nothing moves.
	 */
	protected final PathTransition buildPathTransition(DraggableObjectDto preDod, DraggableObjectDto thisDod, Duration time, int subTimes) {
		if (thisDod.getPaths().size() <= 0 && (preDod == null || thisDod.getTranslateX() == preDod.getTranslateX() && thisDod.getTranslateY() == preDod.getTranslateY()))
			return null;
		// 偏移
		Path path = new Path();
		path.getElements().add(startPoint(preDod));
		if (thisDod.getPaths().size() > 0) {
			boolean valid = false;
			for (XYDto dto : thisDod.getPaths()) {
				// If every recorded point equals the pivot, the path would go nowhere, and null is
				// returned.
				if (dto.getX() != this.pivotX.get() || dto.getY() != this.pivotY.get()) {
					valid = true;
				}
				path.getElements().add(new LineTo(dto.getX(), dto.getY()));
			}
			if (!valid) {
				return null;
			}
		} else {
			// Without recorded paths the node moves in a straight line to the new centre plus
			// translate. For example, a centre of (20,30) with a translate of (50,0) ends at
			// (70,30).
			path.getElements()
					.add(new LineTo(thisDod.getCenterMeX() + thisDod.getTranslateX(), thisDod.getCenterMeY() + thisDod.getTranslateY()));
		}

		PathTransition pathTransition = new PathTransition();
		// For a shape nested in a Group, the run is split into subTimes shorter cycles, as
		// described at scaleDuration.
		pathTransition.setDuration(scaleDuration(time, subTimes));
		pathTransition.setNode(getNode());
		pathTransition.setPath(path);
		pathTransition.setCycleCount(scaleCycles(subTimes));
		// After the motion ends, applyDto lets the subclass settle the final state from the target
		// DTO.
		pathTransition.setOnFinished(event -> {
			applyDto(thisDod);
		});
		return pathTransition;
	}

	/**
	 * 动画起点，必为形状 pivot
	 */
	protected MoveTo startPoint(DraggableObjectDto preDod) {
		// With no previous state the path starts at the pivot. Otherwise it starts at the previous
		// centre plus the previous translate.
		if (preDod == null)
			return new MoveTo(pivotX.get(), pivotY.get());

		return new MoveTo(preDod.getCenterMeX() + preDod.getTranslateX(), preDod.getCenterMeY() + preDod.getTranslateY());
	}

	/**
	 * Returns null when no rotation was recorded or its isRotate flag is false. toDto clears that
	 * flag for shapes in an anchor binding.
	 */
	protected final Timeline buildRotateTimeline(DraggableObjectDto dto, Duration time, int subTimes) {
		if (dto.getThisRotate() == null || !dto.getThisRotate().isRotate())
			return null;
		Rotate rotate = new Rotate(0, dto.getThisRotate().getPivot().getX(), dto.getThisRotate().getPivot().getY());
		// The zero-angle Rotate is added to the node as soon as the timeline is built, before it
		// plays.
		getNode().getTransforms().add(rotate);
		Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes),
				new KeyValue(rotate.angleProperty(), dto.getThisRotate().getAngle())));
		animation.setOnFinished(event -> applyDto(dto));
		animation.setCycleCount(scaleCycles(subTimes));
		return animation;
	}

	protected void applyDto(DraggableObjectDto dto) {
	}

	@Override
	public Animation createExitAnimation(Duration time) {
		if (outAnimation == null) {
			FadeTransition trans = new FadeTransition(time, getNode());
			trans.setFromValue(1.0);
			trans.setToValue(0.0);
			return trans;
		} else
			return outAnimation.createAnimation(getNode(), time, outDuration);
	}

	@Override
	public Animation createEnterAnimation(Duration time) {
		if (inAnimation == null) {
			FadeTransition trans = new FadeTransition(time, getNode());
			trans.setFromValue(0.0);
			trans.setToValue(1.0);
			return trans;
		} else {
			if (inAnimation.equals(InAnimation.SCRIBE)) {
				Animation added = buildScribeAnimation(time);
				if (added == null) {
					FadeTransition trans = new FadeTransition(time, getNode());
					trans.setFromValue(0.0);
					trans.setToValue(1.0);
					return trans;
				} else {
					return added;
				}
			} else
				return inAnimation.createAnimation(getNode(), time, inDuration);
		}
	}

	/**
	 * With no scribe paths this returns a fade in. Otherwise the hand traces each path, and
	 * endScribe runs once the last one finishes.
	 */
	protected Animation buildScribeAnimation(Duration time) {
		final List<Path> scribePaths;
		if ((scribePaths = getScribePaths()) == null || scribePaths.size() == 0) {
			FadeTransition trans = new FadeTransition(time, getNode());
			trans.setFromValue(0.0);
			trans.setToValue(1.0);
			return trans;
		}
		// startScribe runs when the animation is built, not when it plays, so the node is hidden
		// from that moment until the animation finishes.
		startScribe();
		if (scribePaths.size() == 1) {
			Path scribePath = scribePaths.get(0);
			Animation scribe = buildScribe(scribePath, time);
			scribe.setOnFinished(event -> endScribe());
			return scribe;
		}
		List<Animation> scribes = new ArrayList<Animation>();
		for (Path path : scribePaths)
			scribes.add(buildScribe(path, time.divide(scribePaths.size())));
		SequentialTransition st = new SequentialTransition(scribes.toArray(new Animation[0]));
		st.setOnFinished(event -> endScribe());
		return st;
	}

	protected List<Path> getScribePaths() {
		return null;
	}

	/**
	 * The hand image is moved along the path. On every change of current time, the listener is
	 * given this shape, the start point and the canvas's graphics context.
	 */
	private Animation buildScribe(Path scribePath, Duration time) {
		final Point2D startPos = getScribeStart();
		final GraphicsContext gc = graphicsCanvas.getGraphicsContext2D();
		PathTransition pathTransition = new PathTransition(time, scribePath, handView);

		pathTransition.currentTimeProperty().addListener(new HandTrailListener(this, startPos, gc));
		return pathTransition;
	}

	protected Point2D getScribeStart() {
		return new Point2D(0, 0);
	}

	/**
	 * Plays a slide's opening: each AnimationShape contributes its own transitions, and each other
	 * shape gets an instant exit followed by an enter over the slide's duration. The returned
	 * animation is started only when playnow is true.
	 */
	public static Animation playSlide(SlideController slide, AnchorPane TheCanvas, SlideDto dto, boolean playnow) {
		// Nothing is added to tobeDeleted in this method, so removeDeleted here only signals
		// onPlayFinished.
		List<Node> tobeDeleted = new ArrayList<>();
		List<Animation> tlsDelete = new ArrayList<>();
		List<Animation> tlsAdd = new ArrayList<>();
		for (Node node : TheCanvas.getChildren()) {
			if (node instanceof ShapeView) {
				ShapeView dragObj = (ShapeView) node;
				if (node instanceof AnimationShape) {
					tlsAdd.addAll(dragObj.buildTransitions(null, null, null, 0));
				} else {
					tlsDelete.add(dragObj.createExitAnimation(Duration.seconds(0)));
					tlsAdd.add(dragObj.createEnterAnimation(Duration.seconds(dto.getThisDuration())));
				}
			}
		}

		if (tlsDelete.size() <= 0 && tlsAdd.size() <= 0) {
			if (playnow)
				removeDeleted(tobeDeleted, slide, TheCanvas, true);
			return null;
		}
		ParallelTransition ptDelete = null;
		if (tlsDelete.size() > 0) {
			ptDelete = new ParallelTransition(tlsDelete.toArray(new Animation[0]));
			ptDelete.setCycleCount(1);
			ptDelete.setAutoReverse(false);
			if (tlsAdd.size() <= 0) {
				if (playnow) {
					ptDelete.setOnFinished(event -> removeDeleted(tobeDeleted, slide, TheCanvas, true));
					ptDelete.play();
				}
				return ptDelete;
			}
		}
		ParallelTransition ptAdd = null;
		if (tlsAdd.size() > 0) {
			ptAdd = new ParallelTransition(tlsAdd.toArray(new Animation[0]));
			ptAdd.setCycleCount(1);
			ptAdd.setAutoReverse(false);
			if (tlsDelete.size() <= 0) {
				if (playnow) {
					ptAdd.setOnFinished(event -> removeDeleted(tobeDeleted, slide, TheCanvas, true));
					ptAdd.play();
				}
				return ptAdd;
			}
		}
		// When there are both exits and enters, the zero-length exits run first as a group, then
		// all enters run together.
		SequentialTransition st = new SequentialTransition(new Animation[] { ptDelete, ptAdd });
		if (playnow) {
			st.setOnFinished(event -> removeDeleted(tobeDeleted, slide, TheCanvas, true));
			st.play();
		}
		return st;
	}

	/**
	 * Animates from preDto to dto. Shapes present in both get transitions from their previous to
	 * their new state, shapes only in preDto exit and are removed, and shapes only in dto are
	 * created and enter.
	 */
	public static Animation transitionSlides(SlideController slide, AnchorPane TheCanvas, SlideDto preDto, SlideDto dto, Timeline scrollTimeline,
			int subTimes, boolean playnow) {
		List<Animation> dls = new ArrayList<>();
		List<Animation> tls = new ArrayList<>();
		// The scroll timeline counts as a transition, so when it is given, the "nothing to do" and
		// "deletes only" branches cannot be taken.
		if (scrollTimeline != null)
			tls.add(scrollTimeline);
		List<Node> tobeDeleted = new ArrayList<>();
		List<Node> tobeAdded = new ArrayList<>();
		// first delete
		for (Node node : TheCanvas.getChildren()) {
			if (node instanceof ShapeView) { // 所有参与动画的节点
				ShapeView dragObj = (ShapeView) node;
				boolean existes = false;
				// Nodes are matched to DTO children by label, which is the node id, and the
				// previous state is looked up in preDto the same way. preDod is null when preDto
				// has no child with that id.
				for (DraggableObjectDto dod : dto.getChildren()) {
					if (dod.getId().equals(dragObj.getLabel())) {
						existes = true;
						// 查找上一次状态
						DraggableObjectDto preDod = null;
						for (DraggableObjectDto d : preDto.getChildren()) {
							if (d.getId().equals(dragObj.getLabel())) {
								preDod = d;
								break;
							}
						}
						tls.addAll(dragObj.buildTransitions(preDod, dod, Duration.seconds(dto.getThisDuration()), subTimes));
						break;
					}
				}
				// Shapes absent from the new slide exit over the previous slide's delete duration.
				if (!existes) {
					dls.add(dragObj.createExitAnimation(Duration.seconds(preDto.getDeleteDuration())));
					tobeDeleted.add(node);
				}
			}
		}
		// The canvas is searched again for each new child, so the shapes created in the loop above
		// are not created twice.
		for (DraggableObjectDto dod : dto.getChildren()) {
			boolean existes = false;
			for (Node node : TheCanvas.getChildren()) {
				if (!(node instanceof ShapeView))
					continue;
				ShapeView dragObj = (ShapeView) node;
				if (dod.getId().equals(dragObj.getLabel())) {
					existes = true;
					break;
				}
			}
			if (!existes) {
				ShapeView newNode = createNamed(slide.getHandler(), TheCanvas, dod);
				assert (newNode != null);
				if (newNode instanceof AnimationShape)
					tls.addAll(newNode.buildTransitions(null, null, null, 0));
				else
					tls.add(newNode.createEnterAnimation(Duration.seconds(dto.getThisDuration())));
				tobeAdded.add((Node) newNode);
			}
		}
		// 1.只有添加动画
		// 2.只有删除动画
		// 3.都有
		// 4.都没有
		if (tls.size() <= 0 && dls.size() <= 0) {
			DelayTransition none = new DelayTransition(Duration.seconds(dto.getThisDuration()));
			none.setCycleCount(1);
			none.setAutoReverse(false);
			if (playnow) {
				none.setOnFinished(event -> removeDeleted(tobeDeleted, slide, TheCanvas, false));
				none.play();
			}
			return none;
		}
		if (tls.size() > 0 && dls.size() == 0) {
			ParallelTransition pt = new ParallelTransition(tls.toArray(new Animation[0]));
			pt.setCycleCount(1);
			pt.setAutoReverse(false);
			if (playnow) {
				pt.setOnFinished(event -> removeDeleted(tobeDeleted, slide, TheCanvas, false));
				pt.play();
			}
			return pt;
		}
		if (tls.size() == 0 && dls.size() > 0) {
			ParallelTransition pt = new ParallelTransition(dls.toArray(new Animation[0]));
			pt.setCycleCount(1);
			pt.setAutoReverse(false);
			if (playnow) {
				pt.setOnFinished(event -> removeDeleted(tobeDeleted, slide, TheCanvas, false));
				pt.play();
			}
			return pt;
		}
		// When both groups exist, new nodes stay hidden until the exits finish, then become
		// visible as the main transitions start.
		for (Node node : tobeAdded) {
			node.setVisible(false);
		}
		ParallelTransition ptDelete = new ParallelTransition(dls.toArray(new Animation[0]));
		// Deleted nodes are removed and the list cleared here, so the final removeDeleted call
		// finds nothing left to remove.
		ptDelete.setOnFinished(event -> {
			for (Node node : tobeDeleted) {
				TheCanvas.getChildren().remove(node);
			}
			tobeDeleted.clear();
			for (Node node : tobeAdded) {
				node.setVisible(true);
			}
		});
		ParallelTransition pt = new ParallelTransition(tls.toArray(new Animation[0]));
		// The following code is to ensure delete operations are done first.
		SequentialTransition st = new SequentialTransition(new Animation[] { ptDelete, pt });
		st.setCycleCount(1);
		st.setAutoReverse(false);
		if (playnow) {
			st.setOnFinished(event -> removeDeleted(tobeDeleted, slide, TheCanvas, false));
			st.play();
		}
		return st;
	}

	/**
	 * Removes the listed nodes from the canvas, then tells the slide whether an opening play
	 * (first=true) or a transition has finished.
	 */
	private static void removeDeleted(List<Node> tobeDeleted, SlideController slide, AnchorPane TheCanvas, boolean first) {
		for (Node node : tobeDeleted) {
			TheCanvas.getChildren().remove(node);
		}
		if (first) {
			slide.onPlayFinished();
		} else {
			slide.onTransitionFinished();
		}
	}

	/**
	 * Writes style, paths, layout, pivot and animation settings into the DTO. The stroke flag is
	 * stored as 1 for stroke mode and 0 for fill.
	 */
	protected final void toDto(DraggableObjectDto dto) {
		dto.setId(getId());
		dto.setStroke(strokeMode ? 1 : 0);
		dto.setPaint(fillPaint.toString());
		dto.setStrokePaint(strokePaint.toString());
		dto.setWidth(strokeWidth);
		List<XYDto> dtoPath = new ArrayList<XYDto>();
		// 参与锚点绑定的对象不保存自身路径，且不播放本次旋转
		Set<AnchorBindDto> set = handler.getAnchors();
		// For a bound shape the saved path is empty. Its thisRotate is marked not to rotate, and
		// because this changes the shared object, the live shape is marked too.
		if (!AnchorBindDto.isContainedId(set, getId()))
			dtoPath.addAll(paths);
		else {
			if (thisRotate != null)
				thisRotate.setRotate(false);
		}
		// fillDto runs before the paths are set, so an override cannot rely on the DTO's paths at
		// this point.
		fillDto(dto);
		dto.setPaths(dtoPath);
		// 中心点
		dto.setPanelX(getLayoutX());
		dto.setPanelY(getLayoutY());
		dto.setCenterMeX(pivotX.get());
		dto.setCenterMeY(pivotY.get());
		dto.setInAnmtType(inAnimation.name());
		dto.setOutAnmtType(outAnimation.name());
		dto.setInAnmtLen(inDuration);
		dto.setOutAnmtLen(outDuration);
	}

	/**
	 * Saves the snapshot rotations, the last rotation, the translate and both flip flags, which is
	 * the state restoreTransforms rebuilds.
	 */
	protected void fillDto(DraggableObjectDto dto) {
		// 真实转换为变换集合+上次平移后的旋转
		dto.setHisRotates(hisRotates);
		dto.setThisRotate(thisRotate);
		dto.setTranslateX(getNode().getTranslateX());
		dto.setTranslateY(getNode().getTranslateY());
		dto.setUpDownFlip(upDownFlip);
		dto.setLeftRightFlip(leftRightFlip);
	}

	protected final void fromDto(DraggableObjectDto dgo) {
		// The stroke style is always applied first. For a filled shape, setFillStyle then switches
		// back to fill mode, so the node keeps the saved stroke colour and width under its fill.
		setStrokeStyle(Paint.valueOf(dgo.getStrokePaint()), dgo.getWidth(), false);
		// 不是描边则再设置一次填充
		if (dgo.getStroke() != 1)
			setFillStyle(Paint.valueOf(dgo.getPaint()), dgo.getWidth(), false);
		XYDto centerDto = dgo.findCenterXYDto();
		// The pivot dot is placed only for movable shapes, at the saved centre plus the saved
		// translate.
		if (isMovable()) {
			pivotDot.setCenterX(centerDto.getX() + dgo.getTranslateX());
			pivotDot.setCenterY(centerDto.getY() + dgo.getTranslateY());
		}
		setLayoutX(dgo.getPanelX());
		setLayoutY(dgo.getPanelY());
		// Saved path points are appended to this shape's existing list rather than replacing it.
		if (dgo.getPaths() != null)
			paths.addAll(dgo.getPaths());
		restoreTransforms(dgo);
		// valueOf throws IllegalArgumentException for a name that matches no constant. A missing
		// name gives the default fade.
		this.inAnimation = dgo.getInAnmtType() == null ? InAnimation.FadeIn : InAnimation.valueOf(dgo.getInAnmtType());
		this.outAnimation = dgo.getOutAnmtType() == null ? OutAnimation.FadeOut : OutAnimation.valueOf(dgo.getOutAnmtType());
		this.inDuration = dgo.getInAnmtLen() == 0 ? 100 : dgo.getInAnmtLen();
		this.outDuration = dgo.getOutAnmtLen() == 0 ? 100 : dgo.getOutAnmtLen();
	}

	/**
	 * 还原旋转等变换
	 */
	protected void restoreTransforms(DraggableObjectDto dgo) {
		this.leftRightFlip = dgo.isLeftRightFlip();
		this.upDownFlip = dgo.isUpDownFlip();
		this.thisRotate = dgo.getThisRotate();
		this.hisRotates = dgo.getHisRotates();
		// Each mirror uses the current pivot fields, so the pivot must be set before this runs for
		// the mirror axis to match the saved one.
		if (this.hisRotates != null && this.hisRotates.size() > 0)
			getNode().getTransforms().addAll(RotateDto.genRoates(this.hisRotates));
		if (dgo.isLeftRightFlip()) {
			Affine affine = new Affine(-1, 0, pivotX.get() * 2, 0, 1, 0.0001);
			getNode().getTransforms().add(affine);
		}
		if (dgo.isUpDownFlip()) {
			Affine affine = new Affine(1, 0, 0.0001, 0, -1, pivotY.get() * 2);
			getNode().getTransforms().add(affine);
		}
		if (this.thisRotate != null && this.thisRotate.getAngle() != 0) {
			getNode().getTransforms().add(RotateDto.genRoate(thisRotate));
		}
		getNode().setTranslateX(dgo.getTranslateX());
		getNode().setTranslateY(dgo.getTranslateY());
	}

	protected boolean isMovable() {
		return true;
	}

	/**
	 * Replaces the canvas contents with the DTO's shapes, then restores anchor bindings by id.
	 * Composition members are added to the id map, so bindings can reach nested shapes.
	 */
	public static void loadSlide(SlideEditor handler, AnchorPane TheCanvas, SlideDto dto) {
		Map<String, ShapeView> id2Node = new HashMap<>();
		TheCanvas.getChildren().clear();
		for (DraggableObjectDto child : dto.getChildren()) {
			ShapeView dgo = createNamed(handler, TheCanvas, child);
			if (dgo != null) {
				id2Node.put(dgo.getLabel(), dgo);
				if (dgo instanceof DraggableComposition) {
					DraggableComposition composition = (DraggableComposition) dgo;
					id2Node.putAll(composition.getIdMap());
				}
			}
		}
		// A binding is skipped when either end or the target anchor cannot be found.
		for (AnchorBindDto binding : handler.getAnchors()) {
			ShapeView source = id2Node.get(binding.getSourceId());
			ShapeView target = id2Node.get(binding.getTargetId());
			if (source != null && target != null) {
				Anchor targetAnchor = target.getAnchor(binding.getTargetType().name());
				if (targetAnchor != null)
					source.bindAnchor(binding.getSourceType().name(), targetAnchor);
			}
		}
	}

	/**
	 * Sets the node id to the DTO id, which is what transitionSlides and the bindings match
	 * against.
	 */
	private static ShapeView createNamed(SlideEditor handler, AnchorPane TheCanvas, DraggableObjectDto child) {
		ShapeView node = createFromDto(handler, TheCanvas, child);
		if (node != null)
			((Node) node).setId(child.getId());
		return node;
	}

	/**
	 * Leaves the id unchanged and offsets the new shape by 10 on each axis through translateBy.
	 */
	public static ShapeView createNode(SlideEditor handler, AnchorPane TheCanvas, DraggableObjectDto child) {
		ShapeView node = createFromDto(handler, TheCanvas, child);
		if (node != null) {
			node.translateBy(10, 10, 0, 0, true);
		}
		return node;
	}

	/**
	 * Chooses the subclass by DTO type. The first instanceof that matches wins, so a DTO type
	 * extending another listed one must be tested before it. Any exception is printed and null is
	 * returned, and the canvas is then left without that shape.
	 */
	private static ShapeView createFromDto(SlideEditor handler, AnchorPane TheCanvas, DraggableObjectDto child) {
		try {
			DraggableShape node = null;
			if (child instanceof DraggableCompositionDto)
				node = DraggableComposition.fromDto(handler, (DraggableCompositionDto) child);
			else if (child instanceof DraggableTextDto)
				node = DraggableText.fromDto(handler, (DraggableTextDto) child);
			else if (child instanceof DraggableEllipseDto)
				node = DraggableEllipse.fromDto(handler, (DraggableEllipseDto) child);
			else if (child instanceof DraggableFreeDrawDto)
				node = DraggableFreeDraw.fromDto(handler, (DraggableFreeDrawDto) child);
			else if (child instanceof DraggableLineDto)
				node = DraggableLine.fromDto(handler, (DraggableLineDto) child);
			else if (child instanceof DraggableRectangleDto)
				node = DraggableRectangle.fromDto(handler, (DraggableRectangleDto) child);
			else if (child instanceof DraggableImageDto)
				node = DraggableImage.fromDto(handler, (DraggableImageDto) child);
			else if (child instanceof DraggableAnimationDto)
				node = AnimationShape.fromDto(handler, (DraggableAnimationDto) child);
			if (node == null)
				return null;
			// New shapes take the static zoom scale before being added to the canvas.
			node.setScale(scale);
			TheCanvas.getChildren().add(node);
			return node;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the source point unchanged when it lies within 1 unit of the target on X, or
	 * otherwise on Y, and null if neither. The Double arguments are unboxed, so targetX must be
	 * non-null, and targetY must be non-null whenever X is not near.
	 */
	protected final XYDto alignPoint(Point2D source, Double targetX, Double targetY) {
		double sourceX = source.getX();
		double sourceY = source.getY();
		if (isNear(sourceX, targetX)) {
			return new XYDto(sourceX, sourceY);
		} else if (isNear(sourceY, targetY)) {
			return new XYDto(sourceX, sourceY);
		}
		return null;
	}

	/**
	 * Strictly less than 1 unit apart. For example, 10.4 and 11.2 (0.8 apart) are near, but 10 and
	 * 11 are not.
	 */
	protected static boolean isNear(double source, double target) {
		if (Math.abs(source - target) < 1)
			return true;
		return false;
	}
	
	/**
	 * Inside a Group, for example in a composition, one run is divided into subTimes cycles. With
	 * 2 seconds and subTimes=4, each cycle lasts 0.5 seconds and scaleCycles gives 4, for the same
	 * 2 seconds in total.
	 */
	protected final Duration scaleDuration(final Duration time, final int subTimes) {
		if (getParent() != null && getParent() instanceof Group)
			return time.divide(subTimes);
		return time;
	}

	/**
	 * Pairs with scaleDuration: subTimes cycles inside a Group, otherwise a single cycle.
	 */
	protected final int scaleCycles(final int subTimes) {
		if (getParent() != null && getParent() instanceof Group)
			return subTimes;
		else
			return 1;
	}
}
