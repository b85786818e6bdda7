/*
 * A menu button that holds drawing-style controls (colour picker, stroke/fill radios, size field)
 * and edit actions (undo, redo, copy, paste, delete, send to back) for shapes on the presenter's
 * canvas. setPresenter must be called before any menu item is used, because presenter and
 * slideHandler start out null. Every style control goes through applyStyle, which restyles all
 * selected shapes or recolours the background when nothing is selected. Copy and paste share a
 * one-slot clipboard that a paste empties.
 */
package com.jalderel.animation.views.primary;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.views.PrimaryPresenter;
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

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

public class EditButton extends MenuButton {

	/**
	 * Default stroke width, shown in sizeField as "5" through the int cast below.
	 */
	private double strokeWidth = 5;
	private Color color = Color.BLUE;
	/**
	 * Records whether the last applyStyle pass used fill or stroke; isFill() reads it.
	 */
	private boolean isFill = false;
	private ResourceBundle resources = BundleLoader.getBundle();
	private ColorPicker colorPicker;
	private RadioButton strokeRadio;
	private RadioButton fillRadio;
	private TextField sizeField;
	private SlideEditor slideHandler;
	private PrimaryPresenter presenter;
	/**
	 * Holds one copied shape's DTO; paste sets it back to null, so each copy can be pasted once.
	 */
	private DraggableObjectDto clipboard;

	public EditButton() {

		// 定义各菜单按钮
		this.colorPicker = new ColorPicker();
		this.colorPicker.setPrefSize(160, 35);

		// Stroke and fill share one group so only one is on; stroke starts selected, so applyStyle
		// strokes unless fill is picked.
		final ToggleGroup group = new ToggleGroup(); // 单选分组
		strokeRadio = new RadioButton(resources.getString("button.strokeRB.text"));
		strokeRadio.setSelected(true);
		strokeRadio.setToggleGroup(group);
		fillRadio = new RadioButton(resources.getString("button.fillRB.text"));
		fillRadio.setToggleGroup(group);

		Label sizeLabel = new Label("大小");
		this.sizeField = new TextField((int) strokeWidth + "");
		sizeField.setPrefWidth(100);
		sizeField.setMaxWidth(100);
		Button btnApply = MaterialDesignIcon.DONE.button();
		btnApply.setOnAction(ae -> {
			try {
				// parseInt rejects blanks and decimals such as "2.5"; a value of zero or less is
				// rethrown as the same exception, so "0" also shows the toast and leaves
				// strokeWidth unchanged.
				int width = Integer.parseInt(this.sizeField.getText());
				if (width <= 0)
					throw new NumberFormatException();
				this.strokeWidth = width;
				applyStyle();
			} catch (NumberFormatException nfe) {
				Toast toast = new Toast("必须是数字");
				toast.show();
			}

			// 消除Action事件向上回传递，备向上层监听该请求
			ae.consume();
		});

		CustomMenuItem sizeItme = new CustomMenuItem(new HBox(sizeLabel, sizeField, btnApply), true);

		CustomMenuItem undoItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.UNDO.graphic(), new Label(resources.getString("button.undoButton.text"))),
				true);
		undoItem.setOnAction(event -> slideHandler.undo());
		CustomMenuItem redoItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.REDO.graphic(), new Label(resources.getString("button.redoButton.text"))),
				true);
		redoItem.setOnAction(event -> slideHandler.redo());
		CustomMenuItem copyItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.CONTENT_COPY.graphic(),
						new Label(resources.getString("button.copyButton.text"))),
				true);
		copyItem.setOnAction(event -> copy());
		CustomMenuItem pasteItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.CONTENT_PASTE.graphic(),
						new Label(resources.getString("button.pasteButton.text"))),
				true);
		pasteItem.setOnAction(event -> paste());
		CustomMenuItem bottomItem = new CustomMenuItem(
				new HBox(MaterialDesignIcon.BORDER_BOTTOM.graphic(), new Label("放置底层")), true);
		// Assumes the last selected shape is a DraggableShape. toBack lowers it in its parent's
		// stacking order, a composition is then ungrouped, and the change is recorded as INIT
		// under the shape's label.
		bottomItem.setOnAction(event -> {
			ShapeView shape = presenter.getLastOneSelected();
			if (shape == null)
				return;
			((DraggableShape) shape).toBack();
			if (shape instanceof DraggableComposition) {
				((DraggableComposition) shape).ungroup();
			}
			slideHandler.putSetting(shape.getLabel(), ChangeType.INIT);
		});
		CustomMenuItem deleteItem = new CustomMenuItem(new HBox(MaterialDesignIcon.DELETE.graphic(), new Label("删除(CTRL+DEL)")),
				true);
		deleteItem.setOnAction(event -> delete());
		// The colour picker and radio items pass false so the menu stays open while they are used;
		// the other items pass true.
		this.getItems().addAll(new CustomMenuItem(colorPicker, false), new CustomMenuItem(strokeRadio, false),
				new CustomMenuItem(fillRadio, false),sizeItme, undoItem, redoItem, copyItem, pasteItem, deleteItem,bottomItem);

		// bind event
		this.colorPicker.setOnAction(event -> applyStyle());
		this.strokeRadio.setOnAction(event -> applyStyle());
		this.fillRadio.setOnAction(event -> applyStyle());
	}

	public final void setPresenter(PrimaryPresenter presenter) {
		this.presenter = presenter;
		this.slideHandler = presenter.getSlideHandler();
	}

	/**
	 * With an empty clipboard only a failure toast shows; otherwise a new node is built on the
	 * canvas from the stored DTO.
	 */
	public final void paste(){
		if(clipboard==null){
			Toast t=new Toast(resources.getString("button.pasteButton.failed"));
			t.show();
			return;
		}
		DraggableShape.createNode(this.slideHandler, presenter.getTheCanvas(), clipboard);
		clipboard=null;
		Toast t=new Toast(resources.getString("button.pasteButton.success"));
		t.show();
	}

	/**
	 * With no selected shape this returns silently and the clipboard keeps its old content.
	 */
	public final void copy(){
		ShapeView shape=presenter.getLastOneSelected();
		if(shape==null)
			return;
		this.clipboard=shape.getDraggable();
		Toast t=new Toast(resources.getString("button.copyButton.success"));
		t.show();
	}

	/**
	 * Iterates over a copy of the children because the removals below change the canvas list.
	 * Compositions are disposed, other shapes are removed from their AnchorPane parent, and each
	 * deletion is recorded under the shape's id.
	 */
	public final void delete() {
		List<Node> cacheList = new ArrayList<Node>(presenter.getTheCanvas().getChildren());
		DraggableShape shape;
		for (Node node : cacheList) {
			if (node instanceof DraggableShape) {
				shape = (DraggableShape) node;
				if (!shape.isSelected()) {
					continue;
				}
				if (shape instanceof DraggableComposition) {
					((DraggableComposition) shape).dispose();
				} else if (shape.getParent() instanceof AnchorPane) {
					((AnchorPane) shape.getParent()).getChildren().remove(shape);
				}
				slideHandler.putSetting(shape.getId(), ChangeType.DELETE);
			}
		}
	}

	private void applyStyle() {
		// 此时背景被选中
		ShapeView selected = presenter.getLastOneSelected();
		// A shape that was removed from the canvas has a null parent, so a stale last selection
		// also counts as nothing selected and the picker colour goes to the background.
		if (selected == null || !selected.isSelected() || ((Node) selected).getParent()==null) {
			presenter.changeBackGround(this.colorPicker.getValue());
			return;
		}
		// color changes only when shapes are styled, so getColor never reports a background
		// colour.
		this.color=this.colorPicker.getValue();

		List<Node> cacheList = new ArrayList<Node>(presenter.getTheCanvas().getChildren());
		DraggableShape shape;
		// Every selected shape is restyled, not only the last one selected.
		for (Node node : cacheList) {
			if (node instanceof DraggableShape) {
				shape = (DraggableShape) node;
				if (!shape.isSelected()) {
					continue;
				}
				if (this.fillRadio.isSelected()) {
					this.isFill = true;
					shape.setFillStyle(color, this.strokeWidth, true);
				} else {
					this.isFill = false;
					shape.setStrokeStyle(color, this.strokeWidth, true);
				}
			}
		}
	}

	public final Color getColor() {
		return color;
	}

	public final void setColor(Color color) {
		this.color = color;
		this.colorPicker.setValue(color);
	}

	/**
	 * Through the shared group, selecting stroke deselects fill; isFill is left as it was.
	 */
	public final void setStroke(boolean stroke) {
		this.strokeRadio.setSelected(stroke);
	}

	public final boolean isFill() {
		return isFill;
	}

	public final void setFill(boolean isFill) {
		this.isFill = isFill;
		this.fillRadio.setSelected(isFill);
	}

	public final double getStrokeWidth() {
		return strokeWidth;
	}

	public final void setStrokeWidth(double strokeWidth) {
		this.strokeWidth = strokeWidth;
		// The int cast truncates the text, e.g. 2.7 is shown as "2".
		this.sizeField.setText((int) strokeWidth + "");
	}
}
