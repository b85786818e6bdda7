/*
 * Controller of the editor view. It wires the mode box, the tool and edit buttons and the canvas
 * mouse handlers to one SlideHandler, and gives that handler access to the canvas, the scroll pane
 * and the selection. A mouse press either adds text, binds two shapes' anchors, or selects the
 * topmost hit shape and starts its drag. Drags move all selected shapes, and a release records one
 * undo step through putSetting. The page, play, file and export buttons pass straight to the
 * SlideHandler.
 */
package com.jalderel.animation.views;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.slide.SlideHandler;
import com.jalderel.animation.views.primary.EditButton;
import com.jalderel.animation.views.primary.ToolButton;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import i18n.BundleLoader;

import animation.ChangeType;
import animation.EditMode;
import anchor.Anchor;
import anchor.AnchorType;
import app.canvas.ShapeContainer;
import app.canvas.ShapeView;
import app.canvas.SlideEditor;

import draggable.DraggableText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

public class PrimaryPresenter extends GluonPresenter<AnimationApplication> {

	/**
	 * Static handles set in initialize; the presenter initialized most recently wins.
	 */
	public static AnchorPane THE_CANVAS;
	public static PrimaryPresenter PRIMARY_PRESENTER;

	private ResourceBundle resources = BundleLoader.getBundle();

	@FXML
	private View primary;

	@FXML
	private ScrollPane scrollPane;

	@FXML
	private AnchorPane theCanvas;

	@FXML
	private ToggleButton textButton;

	@FXML
	private EditButton editButton;

	@FXML
	private ToolButton toolButton;

	@FXML
	private ChoiceBox<EditMode> modeBox;

	@FXML
	private Label pageLabel;

	private SlideHandler slideHandler;
	/**
	 * The topmost shape hit by the last press, or null when the press hit none; read by
	 * animation() and getLastOneSelected.
	 */
	private ShapeView lastOneSelected;
	/**
	 * Becomes true when any selected shape's dragTo reports a move during the current gesture.
	 */
	private boolean dragged = false;
	// 本次按下添加了文字
	private boolean textAdded = false;
	// 对齐辅助线
	private final Line alignLine = new Line();

	public void initialize() {
		THE_CANVAS = theCanvas;
		PRIMARY_PRESENTER = this;
		alignLine.setStroke(Color.RED);
		alignLine.getStrokeDashArray().addAll(4d, 4d);
		alignLine.setMouseTransparent(true);
		// The SlideHandler's constructor reads the injected canvas and scroll pane and shows its
		// empty first page, so it is created here, after injection.
		slideHandler = new SlideHandler(this);
		editButton.setPresenter(this);
		toolButton.setPresenter(this);

		modeBox.getItems().addAll(EditMode.MOVE, EditMode.ROTATE_COCKWISE, EditMode.ROTATE_UNCOCKWISE,
				EditMode.FLIP_UPDOWN, EditMode.FLIP_LEFTRIGHT);
		modeBox.setConverter(new StringConverter<EditMode>() {
			@Override
			public String toString(EditMode mode) {
				// The label comes from the key mode.<NAME>, for example mode.MOVE; a null mode
				// shows as empty text.
				return mode == null ? "" : resources.getString("mode." + mode.name());
			}

			@Override
			public EditMode fromString(String string) {
				return null;
			}
		});
		modeBox.setValue(EditMode.MOVE);
		// A new mode applies to every currently selected shape.
		modeBox.valueProperty().addListener((obs, o, mode) -> {
			for (ShapeView shape : selectedShapes())
				shape.setEditMode(mode);
		});

		// The bind flag reaches the SlideHandler as soon as the box changes.
		toolButton.getBindCheckBox().selectedProperty().addListener((obs, o, n) -> updateFlags());
		theCanvas.setOnMousePressed(this::pressed);
		theCanvas.setOnMouseDragged(this::dragged);
		theCanvas.setOnMouseReleased(this::released);

		primary.showingProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue) {
				AppBar appBar = MobileApplication.getInstance().getAppBar();
				appBar.setTitleText(resources.getString("drawer.editor"));
				appBar.setNavIcon(MaterialDesignIcon.MENU.button(e -> MobileApplication.getInstance().getDrawer().open()));
				// 删除(CTRL+DEL)
				primary.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE, KeyCombination.CONTROL_DOWN), () -> {
					// The mapping stays in the scene after the view hides, so the handler checks
					// that the view is showing. put replaces an existing entry for the same key
					// combination, so repeated showings add no duplicate.
					if (primary.showingProperty().get())
						editButton.delete();
				});
			}
		});
	}

	private void updateFlags() {
		slideHandler.setFlags(toolButton.getBindCheckBox().isSelected(), toolButton.isRecordPath(), toolButton.isRecordRotate());
	}

	/**
	 * 按下：添加文字、绑定锚点，或选中鼠标下的形状
	 */
	private void pressed(MouseEvent event) {
		// Each press starts a fresh gesture.
		dragged = false;
		textAdded = textButton.isSelected();
		// Text mode is one-shot: the button is cleared, text is added at the canvas-local point,
		// and textAdded makes drag and release skip the rest of this gesture.
		if (textAdded) {
			textButton.setSelected(false);
			addText(event.getX(), event.getY());
			return;
		}
		// Flags are refreshed before the bind check so that bindProperty sees the current box
		// state.
		updateFlags();
		if (toolButton.getBindCheckBox().isSelected() && bindAt(event.getSceneX(), event.getSceneY()))
			return;
		Point2D screen = new Point2D(event.getScreenX(), event.getScreenY());
		List<Node> children = new ArrayList<>(theCanvas.getChildren());
		ShapeView hit = null;
		for (int i = children.size() - 1; i >= 0; i--) {
			Node node = children.get(i);
			// Children are scanned from the top. handleMouse is evaluated before hit == null, so
			// every visible shape gets the event, but only the first to return true, the topmost,
			// becomes hit. For example, children [A, B, C] where B and C return true give C.
			if (node instanceof ShapeView && node.isVisible() && ((ShapeView) node).handleMouse(event, screen) && hit == null)
				hit = (ShapeView) node;
		}
		// Without multi-select, every other shape is deselected, even when nothing is hit; with
		// multi-select, earlier selections stay.
		if (!toolButton.isMultiSelect()) {
			for (Node node : children) {
				if (node instanceof ShapeView && node != hit)
					((ShapeView) node).setSelected(false);
			}
		}
		lastOneSelected = hit;
		if (hit == null)
			return;
		hit.setSelected(true);
		// The mode box value reaches all selected shapes, but only the hit shape starts the drag.
		for (ShapeView shape : selectedShapes())
			shape.setEditMode(modeBox.getValue());
		((ShapeContainer) hit).startDrag(null, event.getX(), event.getY(), event.getSceneX(), event.getSceneY());
	}

	private void dragged(MouseEvent event) {
		if (textAdded)
			return;
		for (ShapeView shape : selectedShapes()) {
			// All selected shapes follow the pointer.
			if (((ShapeContainer) shape).dragTo(event.getSceneX(), event.getSceneY()))
				dragged = true;
		}
	}

	private void released(MouseEvent event) {
		if (textAdded)
			return;
		List<ShapeView> shapes = selectedShapes();
		for (ShapeView shape : shapes)
			((ShapeContainer) shape).setVisible2(true);
		// At most one undo step per gesture, recorded only if some shape moved and path recording
		// is off; the first selected shape's label is passed as the key.
		if (dragged && !shapes.isEmpty() && !isRecordPath())
			slideHandler.putSetting(shapes.get(0).getLabel(), ChangeType.SIZE);
		dragged = false;
	}

	private List<ShapeView> selectedShapes() {
		// Returned in canvas child order.
		List<ShapeView> shapes = new ArrayList<>();
		for (Node node : theCanvas.getChildren()) {
			if (node instanceof ShapeView && ((ShapeView) node).isSelected())
				shapes.add((ShapeView) node);
		}
		return shapes;
	}

	private void addText(double x, double y) {
		DraggableText text = new DraggableText(slideHandler, new SimpleDoubleProperty(x), new SimpleDoubleProperty(y));
		theCanvas.getChildren().add(text);
		// Fill or stroke follows the edit button, and putSetting then takes the new text into the
		// page.
		if (editButton.isFill())
			text.setFillStyle(editButton.getColor(), editButton.getStrokeWidth(), false);
		else
			text.setStrokeStyle(editButton.getColor(), editButton.getStrokeWidth(), false);
		slideHandler.putSetting(text.getId(), ChangeType.INIT);
	}

	/**
	 * 鼠标下有两个形状的锚点时，上层形状的锚点绑定到另一个
	 */
	private boolean bindAt(double sceneX, double sceneY) {
		List<Anchor> near = new ArrayList<>();
		List<Node> children = new ArrayList<>(theCanvas.getChildren());
		// Scanning top shapes first, and within each shape in AnchorType order, collects the
		// anchors whose scene center is less than 8 pixels from the pointer.
		for (int i = children.size() - 1; i >= 0; i--) {
			if (!(children.get(i) instanceof ShapeView))
				continue;
			for (AnchorType type : AnchorType.values()) {
				Anchor anchor = ((ShapeView) children.get(i)).getAnchor(type.name());
				if (anchor != null && anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()).distance(sceneX, sceneY) < 8)
					near.add(anchor);
			}
		}
		if (near.isEmpty())
			return false;
		// The first near anchor is the source and the first one from a different shape is the
		// target, so with shape A above B, A's anchor is bound to B's. True is returned once
		// bindProperty is called. If every near anchor belongs to one shape, false lets the press
		// go on to selection.
		Anchor source = near.get(0);
		for (Anchor target : near) {
			if (!target.getShapeId().equals(source.getShapeId())) {
				slideHandler.bindProperty(source.getShapeId(), source.getType(), target.getShapeId(), target.getType());
				return true;
			}
		}
		return false;
	}

	@FXML
	private void animation() {
		// Does nothing when the last press hit no shape.
		if (lastOneSelected != null)
			((ShapeContainer) lastOneSelected).showAnimationDialog();
	}

	@FXML
	private void previous() {
		// setPage ignores out-of-range pages, so previous and next stop at the first and last
		// page.
		slideHandler.setPage(slideHandler.getPage() - 1);
	}

	@FXML
	private void next() {
		slideHandler.setPage(slideHandler.getPage() + 1);
	}

	@FXML
	private void newSlide() {
		// Inserts a copy of the current page right after it.
		slideHandler.copySlide(slideHandler.getSlide());
	}

	@FXML
	private void play() {
		slideHandler.play();
	}

	@FXML
	private void open() {
		File file = fileChooser().showOpenDialog(theCanvas.getScene().getWindow());
		// A cancelled dialog returns null, and nothing is loaded.
		if (file != null)
			slideHandler.loadFile(file);
	}

	@FXML
	private void save() {
		File file = fileChooser().showSaveDialog(theCanvas.getScene().getWindow());
		if (file != null)
			slideHandler.saveFile(file);
	}

	@FXML
	private void export() {
		slideHandler.export();
	}

	private FileChooser fileChooser() {
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
		return chooser;
	}

	public final void showPage(int page, int count) {
		// Pages are zero-based internally, so page 0 of 3 shows as 1 / 3.
		pageLabel.setText((page + 1) + " / " + count);
	}

	public final AnchorPane getTheCanvas() {
		return theCanvas;
	}

	public final ScrollPane getScrollPane() {
		return scrollPane;
	}

	public final SlideEditor getSlideHandler() {
		return slideHandler;
	}

	public final ShapeView getLastOneSelected() {
		return lastOneSelected;
	}

	public final void changeBackGround(Color color) {
		slideHandler.changeBackGround(color);
	}

	public final boolean isRecordPath() {
		return toolButton.isRecordPath();
	}

	public final boolean isRecordRotate() {
		return toolButton.isRecordRotate();
	}

	/**
	 * 画出从鼠标到对齐点的辅助线
	 */
	public final void alignDraw(double sceneX, double sceneY, double x, double y) {
		// The line is added to the canvas once and afterwards only moved and shown.
		if (!theCanvas.getChildren().contains(alignLine))
			theCanvas.getChildren().add(alignLine);
		// Both scene points are converted to canvas coordinates, so the line fits a scaled or
		// translated canvas.
		Point2D from = theCanvas.sceneToLocal(sceneX, sceneY);
		Point2D to = theCanvas.sceneToLocal(x, y);
		alignLine.setStartX(from.getX());
		alignLine.setStartY(from.getY());
		alignLine.setEndX(to.getX());
		alignLine.setEndY(to.getY());
		alignLine.setVisible(true);
	}

	public final void hideAlign() {
		// Hidden rather than removed, so the next alignDraw reuses the same line.
		alignLine.setVisible(false);
	}
}
