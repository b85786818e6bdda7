/*
 * Keeps the editor's page list and the index of the page shown on the canvas, and moves shapes
 * between the live canvas and each page's SlideDto. setPage loads a page onto the canvas, while
 * putSetting and copySlide take a snapshot of the canvas back into a page. putSetting and
 * recoverPath store the page's JSON from before the change, so undo and redo swap whole-page JSON
 * between two stacks. play chains page transitions through each slide's finish callback and keeps
 * editing off until the last page ends. Saving, loading and export go through one Jackson mapper
 * and the MicroPaintDto built by document().
 */
package com.jalderel.animation.slide;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;

import i18n.BundleLoader;

import animation.ChangeType;
import animation.EditMode;
import anchor.Anchor;
import anchor.AnchorType;
import app.canvas.ShapeContainer;
import app.canvas.ShapeView;
import app.canvas.SlideEditor;
import app.rest.Status;
import app.service.AnimationService;

import draggable.DraggableShape;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * 编辑器的幻灯片：当前页、撤销/重做、锚点绑定、播放、文件与导出
 */
public class SlideHandler implements SlideEditor {

	/**
	 * One mapper serves files, export and undo history; unknown JSON properties are skipped
	 * instead of failing the read.
	 */
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final ResourceBundle resources = BundleLoader.getBundle();
	private final PrimaryPresenter presenter;
	private final AnchorPane canvas;
	private final ScrollPane scrollPane;
	/**
	 * Pages in play order; page is an index into this list.
	 */
	private final List<SlideController> slides = new ArrayList<>();
	/**
	 * Anchor bindings for the whole document, not per page; they are saved with the document and
	 * replaced on load.
	 */
	private final Set<AnchorBindDto> anchors = new HashSet<>();
	// <页码, 改动前该页的 JSON>
	private final Deque<Pair<Integer, String>> undoList = new ArrayDeque<>();
	/**
	 * Holds the same kind of pairs as undoList; any new edit empties it.
	 */
	private final Deque<Pair<Integer, String>> redoList = new ArrayDeque<>();
	private int page = 0;
	/**
	 * False while play runs: putSetting, undo and redo then ignore calls, and the canvas takes no
	 * mouse input.
	 */
	private boolean editable = true;
	/**
	 * Mirrors the bind check box through setFlags; bindProperty does nothing while this is false.
	 */
	private boolean bind = false;
	/**
	 * Kept so document() can save the scale; setScale also applies it to the canvas.
	 */
	private double scaleX = 1;
	private double scaleY = 1;
	/**
	 * Set only by loadFile and passed to export as it is.
	 */
	private String backgroundMusic;
	/**
	 * Document name used for export; after a save or load it becomes that file's name without
	 * .json.
	 */
	private String name = "animation";

	public SlideHandler(PrimaryPresenter presenter) {
		this.presenter = presenter;
		this.canvas = presenter.getTheCanvas();
		this.scrollPane = presenter.getScrollPane();
		// canvas and scrollPane must be assigned first, because clearSlides shows the new empty
		// page through setPage.
		clearSlides();
	}

	/**
	 * 把画布存入当前页，改动前的内容进入撤销列表；播放中不记录
	 */
	@Override
	public void putSetting(String key, ChangeType value) {
		if (!editable)
			return;
		// The JSON is written before the children are replaced, so the undo entry holds the page
		// as it was before this edit. A new edit also empties redo, since the redone states no
		// longer follow from it.
		SlideDto dto = getSlide().getDto();
		undoList.push(new Pair<>(page, write(dto)));
		redoList.clear();
		dto.setChildren(snapshot());
	}

	private List<DraggableObjectDto> snapshot() {
		// Only ShapeView nodes are kept, in canvas order, so helper nodes such as the alignment
		// line never enter a page.
		List<DraggableObjectDto> children = new ArrayList<>();
		for (Node node : canvas.getChildren()) {
			if (node instanceof ShapeView)
				children.add(((ShapeView) node).getDraggable());
		}
		return children;
	}

	@Override
	public void undo() {
		restore(undoList, redoList);
	}

	@Override
	public void redo() {
		restore(redoList, undoList);
	}

	/**
	 * Moves one step between the two stacks: the popped entry names a page, that page's current
	 * JSON goes onto the other stack, the page takes the popped JSON, and the page is shown. For
	 * example, after an edit on page 2, undo pops (2, before), pushes (2, after) to redo and shows
	 * page 2 as it was before.
	 */
	private void restore(Deque<Pair<Integer, String>> from, Deque<Pair<Integer, String>> to) {
		if (from.isEmpty() || !editable)
			return;
		Pair<Integer, String> last = from.pop();
		SlideController slide = slides.get(last.getKey());
		to.push(new Pair<>(last.getKey(), write(slide.getDto())));
		slide.setDto(read(last.getValue()));
		setPage(last.getKey());
	}

	/**
	 * 绑定框勾选时，源形状的锚点跟随目标形状的锚点
	 */
	@Override
	public void bindProperty(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType) {
		// Binding happens only while the bind box is checked. Shapes are found by label on the
		// current canvas, and a missing shape or target anchor ends the call without recording
		// anything.
		if (!bind)
			return;
		ShapeView source = findShape(sourceId);
		ShapeView target = findShape(targetId);
		if (source == null || target == null)
			return;
		Anchor anchor = target.getAnchor(targetType.name());
		if (anchor == null)
			return;
		source.bindAnchor(sourceType.name(), anchor);
		// The binding is stored and the page is recorded as one undo step.
		anchors.add(new AnchorBindDto(sourceId, sourceType, targetId, targetType));
		putSetting(sourceId, ChangeType.INIT);
	}

	private ShapeView findShape(String id) {
		for (Node node : canvas.getChildren()) {
			// Matches against getLabel; the first match in child order wins.
			if (node instanceof ShapeView && id.equals(((ShapeView) node).getLabel()))
				return (ShapeView) node;
		}
		return null;
	}

	@Override
	public Set<AnchorBindDto> getAnchors() {
		// Returns the live set, not a copy.
		return anchors;
	}

	@Override
	public SlideController getSlide() {
		// page must be a valid index into slides.
		return slides.get(page);
	}

	@Override
	public void clearSlides() {
		// Resets to a single empty page with no bindings and no history.
		slides.clear();
		anchors.clear();
		undoList.clear();
		redoList.clear();
		slides.add(new SlideController(this, new SlideDto()));
		setPage(0);
	}

	@Override
	public void setSlide(SlideController slide) {
		// indexOf gives -1 for a slide that is not in the list, and setPage ignores -1.
		setPage(slides.indexOf(slide));
	}

	@Override
	public void setPage(int page) {
		// Out-of-range pages are ignored, so previous and next stop at the first and last page.
		if (page < 0 || page >= slides.size())
			return;
		this.page = page;
		SlideDto dto = getSlide().getDto();
		// Rebuilds the canvas shapes from the page, then applies its background, its stored scroll
		// position and the page label.
		DraggableShape.loadSlide(this, canvas, dto);
		showBackground(dto);
		scrollPane.setVvalue(dto.getVvalue());
		scrollPane.setHvalue(dto.getHvalue());
		presenter.showPage(page, slides.size());
	}

	@Override
	public int getPage() {
		return page;
	}

	/**
	 * 在当前页之后插入一页：形状保存当前变换作为新起点
	 */
	@Override
	public SlideController copySlide(SlideController current) {
		// Each shape refreshes before the snapshot, so its current transform becomes the new
		// page's starting point.
		for (Node node : canvas.getChildren()) {
			if (node instanceof ShapeView)
				((ShapeView) node).refresh();
		}
		// A JSON round trip gives the new page its own copy of the current page's settings; its
		// children are then replaced with the live canvas shapes.
		SlideDto dto = read(write(current.getDto()));
		dto.setChildren(snapshot());
		SlideController slide = new SlideController(this, dto);
		// The copy goes right after current: copying page 1 of 3 puts the copy at index 2 and
		// moves the old index 2 to 3.
		slides.add(slides.indexOf(current) + 1, slide);
		// History is dropped because its entries hold page indexes that the insert has shifted.
		undoList.clear();
		redoList.clear();
		setSlide(slide);
		return slide;
	}

	/**
	 * 从当前页过渡到 slide；animated 为 false 时直接显示
	 */
	@Override
	public void setSlideAnimated(SlideController slide, boolean animated) {
		if (!animated) {
			setSlide(slide);
			return;
		}
		SlideDto pre = getSlide().getDto();
		SlideDto dto = slide.getDto();
		// page changes without loadSlide; transitionSlides moves the canvas content from pre to
		// dto instead.
		page = slides.indexOf(slide);
		presenter.showPage(page, slides.size());
		showBackground(dto);
		// Scrolls to the target page's stored position over that page's duration, alongside the
		// shape transition.
		Timeline scroll = new Timeline(new KeyFrame(Duration.seconds(dto.getThisDuration()),
				new KeyValue(scrollPane.vvalueProperty(), dto.getVvalue()),
				new KeyValue(scrollPane.hvalueProperty(), dto.getHvalue())));
		DraggableShape.transitionSlides(slide, canvas, pre, dto, scroll, dto.getSubAnimationTimes(), true);
	}

	/**
	 * 从第一页播放到最后一页，之后恢复编辑
	 */
	public void play() {
		// Calling play again while it is playing does nothing.
		if (!editable)
			return;
		setPage(0);
		setEditable(false);
		SlideController first = getSlide();
		// Each slide's finish callback starts the next slide, so playback is a chain. With three
		// slides, page 0 finishes into playFrom(1), then playFrom(2), and playFrom(3) ends it.
		first.setOnFinished(() -> playFrom(1));
		DraggableShape.playSlide(first, canvas, first.getDto(), true);
	}

	private void playFrom(int index) {
		// Past the last slide, editing comes back and the last page shown is reloaded onto the
		// canvas from its DTO.
		if (index >= slides.size()) {
			setEditable(true);
			setPage(page);
			return;
		}
		SlideController slide = slides.get(index);
		slide.setOnFinished(() -> playFrom(index + 1));
		setSlideAnimated(slide, true);
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		// A mouse-transparent canvas ignores all clicks, and every shape is deselected so no edit
		// handles stay visible during playback.
		canvas.setMouseTransparent(!editable);
		if (!editable) {
			for (Node node : canvas.getChildren()) {
				if (node instanceof ShapeView)
					((ShapeView) node).setSelected(false);
			}
		}
	}

	@Override
	public void setWidth(double width) {
		canvas.setPrefWidth(width);
	}

	@Override
	public void setHeight(double height) {
		canvas.setPrefHeight(height);
	}

	@Override
	public double getWidth() {
		return canvas.getPrefWidth();
	}

	@Override
	public double getHeight() {
		return canvas.getPrefHeight();
	}

	/**
	 * 当前页的滚动位置
	 */
	@Override
	public void setScroll(double vvalue, double hvalue) {
		// Stored on the current page only; the scroll pane itself is not moved here.
		getSlide().getDto().setVvalue(vvalue);
		getSlide().getDto().setHvalue(hvalue);
	}

	/**
	 * 文档的缩放比例
	 */
	@Override
	public void setScale(double scaleX, double scaleY) {
		// Stored for saving and applied to the canvas node.
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		canvas.setScaleX(scaleX);
		canvas.setScaleY(scaleY);
	}

	/**
	 * 路径恢复：该形状回到上一页的状态
	 */
	@Override
	public void recoverPath(String id) {
		// The first page has no earlier state to return to. The shape must exist, by id, on both
		// this page and the previous one.
		if (page == 0)
			return;
		DraggableObjectDto previous = find(slides.get(page - 1).getDto(), id);
		DraggableObjectDto current = find(getSlide().getDto(), id);
		if (previous == null || current == null)
			return;
		// Recorded the same way as putSetting; the current page's DTO then takes the previous
		// page's state, and the canvas is reloaded from it.
		undoList.push(new Pair<>(page, write(getSlide().getDto())));
		redoList.clear();
		current.recovery(previous);
		setPage(page);
	}

	private static DraggableObjectDto find(SlideDto dto, String id) {
		for (DraggableObjectDto child : dto.getChildren()) {
			// Matches on the DTO id, whereas findShape matches on the view's label.
			if (child.getId().equals(id))
				return child;
		}
		return null;
	}

	@Override
	public void resetView() {
		// Resets only the view: scale, translation and scroll. The scroll values stored on the
		// pages are kept.
		setScale(1, 1);
		canvas.setTranslateX(0);
		canvas.setTranslateY(0);
		scrollPane.setVvalue(0);
		scrollPane.setHvalue(0);
	}

	/**
	 * 选中的形状左右翻转
	 */
	@Override
	public void mirror() {
		ShapeView shape = presenter.getLastOneSelected();
		if (shape == null)
			return;
		// The shape is in FLIP_LEFTRIGHT mode only while setVisible2 runs; its previous mode is
		// then restored.
		EditMode mode = shape.getEditMode();
		shape.setEditMode(EditMode.FLIP_LEFTRIGHT);
		((ShapeContainer) shape).setVisible2(true);
		shape.setEditMode(mode);
	}

	/**
	 * 工具按钮的三个勾选框：绑定、记录路径、记录旋转；路径和旋转由形状向 ToolButton 询问
	 */
	@Override
	public void setFlags(boolean bind, boolean recordPath, boolean recordRotate) {
		this.bind = bind;
	}

	@Override
	public Color getBackground() {
		// The stored text is parsed again on each call.
		return Color.valueOf(getSlide().getDto().getBackgroundColor());
	}

	public void changeBackGround(Color color) {
		// Color.toString gives text that Color.valueOf reads back. This change adds no undo step.
		getSlide().getDto().setBackgroundColor(color.toString());
		showBackground(getSlide().getDto());
	}

	private void showBackground(SlideDto dto) {
		canvas.setBackground(new Background(new BackgroundFill(Color.valueOf(dto.getBackgroundColor()), null, null)));
	}

	@Override
	public void saveFile(File file) {
		MicroPaintDto dto = document();
		// document() shares the live page DTOs, so calculateStartVH changes them in place.
		// deStandardize in the finally block returns them to editing form whether or not the write
		// succeeded.
		dto.calculateStartVH();
		try {
			mapper.writeValue(file, dto);
			// The name changes only after a successful write: intro.json becomes intro. The match
			// is case-sensitive, so intro.JSON keeps its suffix.
			name = file.getName().replaceFirst("\\.json$", "");
		} catch (IOException e) {
			new Toast(e.getMessage()).show();
		} finally {
			dto.deStandardize();
		}
	}

	@Override
	public void loadFile(File file) {
		MicroPaintDto dto;
		try {
			dto = mapper.readValue(file, MicroPaintDto.class);
		} catch (IOException e) {
			// A read failure leaves the current document untouched.
			new Toast(e.getMessage()).show();
			return;
		}
		// Puts the loaded DTOs into the editing form that saveFile also restores after writing,
		// before they become pages.
		dto.deStandardize();
		slides.clear();
		for (SlideDto slide : dto.getSlides())
			slides.add(new SlideController(this, slide));
		anchors.clear();
		anchors.addAll(dto.getBindings());
		backgroundMusic = dto.getBackgroundMusic();
		setScale(dto.getScaleX(), dto.getScaleY());
		undoList.clear();
		redoList.clear();
		name = file.getName().replaceFirst("\\.json$", "");
		// Scale is applied and history is dropped before page 0 is shown.
		setPage(0);
	}

	/**
	 * 整个文档以 JSON 交给服务器生成 mp4
	 */
	@Override
	public void export() {
		// Voice files are collected in page order, skipping pages that have none.
		List<String> sounds = new ArrayList<>();
		for (SlideController slide : slides) {
			if (slide.getDto().getVoiceFileName() != null)
				sounds.add(slide.getDto().getVoiceFileName());
		}
		MicroPaintDto dto = document();
		dto.calculateStartVH();
		byte[] json;
		try {
			// On a serialization failure the toast is shown, the finally block still restores the
			// DTOs, and nothing is sent to the server.
			json = mapper.writeValueAsBytes(dto);
		} catch (IOException e) {
			new Toast(e.getMessage()).show();
			return;
		} finally {
			dto.deStandardize();
		}
		AnimationService.exportMp4(name, json, sounds, backgroundMusic, (t) -> {
			// A not-logged-in reply sends the user to the home view; a failure shows the server's
			// error; any other reply shows the success text followed by the returned data.
			if (t.getStatus() == Status.NOTLOGIN) {
				MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
				new Toast(resources.getString("response.fail.notlogin")).show();
			} else if (t.getStatus() == Status.FAIL) {
				new Toast(t.getError()).show();
			} else {
				new Toast(resources.getString("dialog.export.success") + t.getData()).show();
			}
		});
	}

	private MicroPaintDto document() {
		List<SlideDto> list = new ArrayList<>();
		for (SlideController slide : slides)
			list.add(slide.getDto());
		// The page DTOs are the live ones, but the binding set is copied, so later bindings do not
		// change this document.
		MicroPaintDto dto = new MicroPaintDto(list);
		dto.setBindings(new HashSet<>(anchors));
		dto.setScaleX(scaleX);
		dto.setScaleY(scaleY);
		dto.setBackgroundMusic(backgroundMusic);
		return dto;
	}

	/**
	 * Failures become unchecked exceptions, and none of the callers here catch them.
	 */
	private String write(SlideDto dto) {
		try {
			return mapper.writeValueAsString(dto);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private SlideDto read(String json) {
		try {
			return mapper.readValue(json, SlideDto.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
