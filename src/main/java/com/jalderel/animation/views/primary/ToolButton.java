/*
 * A menu button of tool settings and canvas actions: single or multi selection mode, bind and
 * record-path/rotate checkboxes that other code reads through the getters, group/ungroup, path
 * recovery, hide/show of selected shapes, zoom reset, and a dialog that pans the canvas with a
 * scaled preview. setPresenter must be called before any item is used, since canvas, scrollPane,
 * slideHandler and presenter start out null. The multiSelect and showing fields carry state from
 * one menu click to the next.
 */
package com.jalderel.animation.views.primary;

import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import i18n.BundleLoader;

import app.canvas.ShapeView;
import app.canvas.SlideEditor;

import animation.ChangeType;

import draggable.DraggableComposition;
import draggable.DraggableShape;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ToolButton extends MenuButton {

	private ResourceBundle resources = BundleLoader.getBundle();
	private RadioButton singleSelectRadio;
	private RadioButton multiSelectRadio;
	private CheckBox bindCheckBox;
	private CheckBox recordPathCheckBox;
	private CheckBox recordRotateCheckBox;
	/**
	 * Mirrors which selection radio the user clicked; isMultiSelect reads it.
	 */
	private boolean multiSelect = false;
	/**
	 * False means the next click of the show item hides the selected shapes; true means it shows
	 * all of them again.
	 */
	private boolean showing = false;
	private SlideEditor slideHandler;
	private AnchorPane canvas;
	private ScrollPane scrollPane;
	private PrimaryPresenter presenter;

	public ToolButton() {

		final ToggleGroup selectGroup = new ToggleGroup();
		singleSelectRadio = new RadioButton(resources.getString("button.singleSelect.txt"));
		singleSelectRadio.setSelected(true);
		singleSelectRadio.setToggleGroup(selectGroup);
		// Only user clicks fire these action handlers; a call to setSelected does not update
		// multiSelect.
		singleSelectRadio.setOnAction(event -> {
			if (singleSelectRadio.isSelected()) {
				multiSelect = false;
			} else {
				multiSelect = true;
			}
		});

		multiSelectRadio = new RadioButton(resources.getString("button.multiSelect.text"));
		multiSelectRadio.setToggleGroup(selectGroup);
		multiSelectRadio.setOnAction(event -> {
			if (multiSelectRadio.isSelected()) {
				this.multiSelect = true;
			}else{
				this.multiSelect = false;
			}
		});

		CustomMenuItem composeItem = new CustomMenuItem(new HBox(MaterialDesignIcon.COLLECTIONS.graphic(),
				new Label(resources.getString("button.composeButton.text"))), true);
		// Collects every selected ShapeView. Exactly one selected composition is ungrouped: its
		// members are deselected, it is split up and then removed. Any other non-empty selection,
		// even a single plain shape, is wrapped in a new composition at 0,0. If building it
		// throws, nothing is recorded; otherwise the change is logged as COMPOSE with no label.
		composeItem.setOnAction(event -> {
			List<Node> selectedShapes = new ArrayList<Node>();

			for (Node shape : canvas.getChildren()) {
				if (shape instanceof ShapeView && ((ShapeView) shape).isSelected()) {
					selectedShapes.add(shape);
				}
			}
			if (selectedShapes.size() == 1 && selectedShapes.get(0) instanceof DraggableComposition) {
				DraggableComposition composition = (DraggableComposition) selectedShapes.get(0);
				// Ungroup runs only when the composition has children, but it is removed from the
				// canvas in both cases.
				if (composition.getChildren().size() > 0) {
					List<Node> shapes = composition.getShapes();
					// 让每个分组打开
					for (Node shape : shapes) {
						if (shape instanceof ShapeView) {
							((ShapeView) shape).setSelected(false);
						}
					}
					composition.ungroup();
				}
				canvas.getChildren().remove(composition); // 解组
			} else if (selectedShapes.size() > 0) {
				DraggableComposition composition;
				try {
					composition = new DraggableComposition(slideHandler, selectedShapes, 0, 0);
					canvas.getChildren().add(composition);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			slideHandler.putSetting(null, ChangeType.COMPOSE);
		});
		CustomMenuItem recoverItem = new CustomMenuItem(new HBox(MaterialDesignIcon.SUBDIRECTORY_ARROW_LEFT.graphic(),
				new Label(resources.getString("button.pathRecoveryButton.text"))), true);
		// Path recovery acts on the last selected shape's label; with no selection nothing
		// happens.
		recoverItem.setOnAction(event -> {
			if (presenter.getLastOneSelected() != null) {
				slideHandler.recoverPath(presenter.getLastOneSelected().getLabel());
			}
		});

		CustomMenuItem showItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.VISIBILITY.graphic(), new Label(resources.getString("button.showButton.text"))),
				true);
		// The first click hides only the selected shapes; the next one makes every canvas child
		// visible, including any hidden by other means. Compositions go through setVisible2 rather
		// than setVisible.
		showItem.setOnAction(event -> {
			if (showing) {
				for (Node shape : canvas.getChildren()) {
					if (shape instanceof DraggableComposition) {
						((DraggableComposition) shape).setVisible2(true);
					} else {
						shape.setVisible(true);
					}
				}
			} else {
				for (Node shape : canvas.getChildren()) {
					if (shape instanceof DraggableShape && ((DraggableShape) shape).isSelected()) {
						if (shape instanceof DraggableComposition) {
							((DraggableComposition) shape).setVisible2(false);
						} else {
							shape.setVisible(false);
						}
					}
				}
			}
			showing = !showing;
		});

		bindCheckBox = new CheckBox(resources.getString("anchor.bind.text"));
		// The hint toast shows only when the box becomes checked, not when it is cleared.
		bindCheckBox.selectedProperty().addListener((obs, o, n) -> {
			if (n) {
				Toast t = new Toast(resources.getString("anchor.bind.desc"));
				t.show();
			}
		});
		CustomMenuItem bindItem = new CustomMenuItem(new HBox(bindCheckBox), true);

		Tooltip markTooltip = new Tooltip(resources.getString("anchor.bind.title"));
		Tooltip.install(bindCheckBox, markTooltip);

		CustomMenuItem initSizeItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.ASPECT_RATIO.graphic(), new Label(resources.getString("button.init.size"))),
				true);
		// Resets pan and zoom to identity and each ShapeView's scale to 1, then passes the canvas
		// scale, now 1 and 1, to slideHandler.
		initSizeItem.setOnAction(event -> {
			canvas.setTranslateX(0);
			canvas.setTranslateY(0);
			canvas.setScaleX(1);
			canvas.setScaleY(1);
			for (Node shape : canvas.getChildren()) {
				if (shape instanceof ShapeView) {
					((ShapeView) shape).setScale(1);
				}
			}
			slideHandler.setScale(canvas.getScaleX(), canvas.getScaleY());
		});

		recordPathCheckBox = new CheckBox(resources.getString("button.record.path"));
		CustomMenuItem pathItem = new CustomMenuItem(new HBox(recordPathCheckBox), true);
		recordRotateCheckBox = new CheckBox(resources.getString("button.record.rotate"));
		CustomMenuItem rotateItem = new CustomMenuItem(new HBox(recordRotateCheckBox), true);

		CustomMenuItem moveItem = new CustomMenuItem(new HBox(MaterialDesignIcon.FLIP_TO_FRONT.graphic(), new Label("移动画布")),
				true);

		moveItem.setOnAction(event->{
			// Closes the menu popup before the modal dialog opens.
			this.hide();
			Dialog dialog=new Dialog();
			Label titLabel=new Label(this.resources.getString("dialog.canvas.move"));
			titLabel.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
			dialog.setTitle(titLabel);
			ImageView iv = createSnapshot();
			HBox ivHBox = new HBox(iv);
			ivHBox.setAlignment(Pos.CENTER);
			GridPane pad = new GridPane();
			pad.setAlignment(Pos.CENTER);
			pad.setBackground(new Background(new BackgroundFill(Color.DARKGRAY, CornerRadii.EMPTY, Insets.EMPTY)));

			// Three columns and three rows of 30 px (min 10) form a 3x3 pad. The arrows sit in a
			// cross: left at row 1 col 0, up at row 0 col 1, right at row 1 col 2, down at row 2
			// col 1.
			ColumnConstraints col1 = new ColumnConstraints(10, 30, 30);
			ColumnConstraints col2 = new ColumnConstraints(10, 30, 30);
			ColumnConstraints col3 = new ColumnConstraints(10, 30, 30);

			col1.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
			col2.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
			col3.setHgrow(javafx.scene.layout.Priority.SOMETIMES);

			RowConstraints row1 = new RowConstraints(10, 30, 30);
			RowConstraints row2 = new RowConstraints(10, 30, 30);
			RowConstraints row3 = new RowConstraints(10, 30, 30);

			row1.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
			row2.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
			row3.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

			pad.getColumnConstraints().addAll(col1, col2, col3);
			pad.getRowConstraints().addAll(row1, row2, row3);

			// Each press moves the scroll value by 0.01, saves both scroll values to slideHandler
			// and replaces the preview. The guard drops a press that would leave 0..1, e.g. at
			// 0.995 a +0.01 step is ignored, so the value may stop short of the end.
			Button left = MaterialDesignIcon.KEYBOARD_ARROW_LEFT.button(e -> {
				if (scrollPane.getHvalue() + 0.01 <= 1) {
					scrollPane.setHvalue(scrollPane.getHvalue() + 0.01);
					slideHandler.setScroll(scrollPane.getVvalue(), scrollPane.getHvalue());
					ivHBox.getChildren().clear();
					ivHBox.getChildren().add(createSnapshot());
				}
			});
			Button right = MaterialDesignIcon.KEYBOARD_ARROW_RIGHT.button(e -> {
				if (scrollPane.getHvalue() - 0.01 >= 0) {
					scrollPane.setHvalue(scrollPane.getHvalue() - 0.01);
					slideHandler.setScroll(scrollPane.getVvalue(), scrollPane.getHvalue());
					ivHBox.getChildren().clear();
					ivHBox.getChildren().add(createSnapshot());
				}
			});
			right.setMnemonicParsing(false);
			Button up = MaterialDesignIcon.KEYBOARD_ARROW_UP.button(e -> {
				if (scrollPane.getVvalue() + 0.01 <= 1) {
					scrollPane.setVvalue(scrollPane.getVvalue() + 0.01);
					slideHandler.setScroll(scrollPane.getVvalue(), scrollPane.getHvalue());
					ivHBox.getChildren().clear();
					ivHBox.getChildren().add(createSnapshot());
				}
			});
			Button down = MaterialDesignIcon.KEYBOARD_ARROW_DOWN.button(e -> {
				if (scrollPane.getVvalue() - 0.01 >= 0) {
					scrollPane.setVvalue(scrollPane.getVvalue() - 0.01);
					slideHandler.setScroll(scrollPane.getVvalue(), scrollPane.getHvalue());
					ivHBox.getChildren().clear();
					ivHBox.getChildren().add(createSnapshot());
				}
			});
			GridPane.setRowIndex(left, 1);
			GridPane.setColumnIndex(up, 1);
			GridPane.setRowIndex(right, 1);
			GridPane.setColumnIndex(right, 2);
			GridPane.setRowIndex(down, 2);
			GridPane.setColumnIndex(down, 1);
			pad.getChildren().addAll(left, right, up, down);
			VBox vb = new VBox(ivHBox, pad);
			vb.setAlignment(Pos.CENTER);
			dialog.setContent(vb);
			Button btn = new Button(this.resources.getString("dialog.ok"));
			btn.setOnAction(e -> {
				dialog.hide();
			});
			dialog.getButtons().addAll(btn);
			// Blocks until the OK button hides the dialog.
			dialog.showAndWait();
		});
		this.getItems().addAll(new CustomMenuItem(singleSelectRadio, true), new CustomMenuItem(multiSelectRadio, true),
				bindItem,pathItem,rotateItem, recoverItem, composeItem, showItem, initSizeItem,moveItem);
	}

	/**
	 * Caches the presenter's editor, canvas and scroll pane that the menu handlers and
	 * createSnapshot use.
	 */
	public final void setPresenter(PrimaryPresenter presenter) {
		this.presenter = presenter;
		this.slideHandler = presenter.getSlideHandler();
		this.canvas = presenter.getTheCanvas();
		this.scrollPane = presenter.getScrollPane();
	}

	public final CheckBox getBindCheckBox() {
		return this.bindCheckBox;
	}

	public final boolean isMultiSelect() {
		return multiSelect;
	}

	/**
	 * Both record flags are read live from their checkboxes, not cached.
	 */
	public final boolean isRecordPath(){
		return this.recordPathCheckBox.isSelected();
	}

	public final boolean isRecordRotate(){
		return this.recordRotateCheckBox.isSelected();
	}

	/**
	 * Takes a snapshot of only the canvas area visible in the scroll pane.
	 */
	private ImageView createSnapshot() {
		SnapshotParameters spa = new SnapshotParameters();
		double hmin = scrollPane.getHmin();
		double hmax = scrollPane.getHmax();
		double hvalue = scrollPane.getHvalue();

		double w = canvas.getLayoutBounds().getWidth();
		double panew = scrollPane.getViewportBounds().getWidth();
		// Maps the scroll value to a pixel offset: the scrollable extent times the value's
		// fraction of its range. A canvas 2000 wide in an 800 viewport at hvalue 0.5 on 0..1 gives
		// 1200 * 0.5 = 600; a canvas narrower than the viewport gives 0.
		double hOffset = Math.max(0, w - panew) * (hvalue - hmin) / (hmax - hmin);

		double vmin = scrollPane.getVmin();
		double vmax = scrollPane.getVmax();
		double vvalue = scrollPane.getVvalue();

		double h = canvas.getLayoutBounds().getHeight();
		double paneh = scrollPane.getViewportBounds().getHeight();
		double vOffset = Math.max(0, h - paneh) * (vvalue - vmin) / (vmax - vmin);

		BoundingBox bb = new BoundingBox(hOffset, vOffset, panew, paneh);
		spa.setViewport(new Rectangle2D(bb.getMinX(), bb.getMinY(), bb.getWidth(), bb.getHeight()));
		ImageView iv = new ImageView(canvas.snapshot(spa, null));
		// Shows the preview at half size, e.g. an 800x600 viewport becomes 400x300.
		iv.setFitWidth(bb.getWidth() * 0.5);
		iv.setFitHeight(bb.getHeight() * 0.5);
		return iv;
	}
}
