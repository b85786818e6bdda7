/*
 * Drives the editor view of the running application with synthetic mouse and key events and menu
 * entries, then checks both the nodes on the canvas and the DTOs of the current slide. The view is
 * opened once, and the presenter, the canvas and the edit and tool menu buttons are kept in static
 * fields shared by every test. Before each test the slides are cleared and the selection,
 * recording, binding and edit mode are reset. Helpers turn canvas coordinates into full mouse
 * events, add texts with the text tool, find menu entries by their label and match each shape to
 * its DTO by id.
 */
package com.jalderel.animation.views;

import static com.jalderel.animation.Fx.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import animation.EditMode;
import app.auth.TokenManager;
import app.auth.TokenResponse;
import app.canvas.ShapeView;
import app.service.UserService;

import com.jalderel.animation.Fx;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideHandler;
import com.jalderel.animation.views.primary.EditButton;
import com.jalderel.animation.views.primary.ToolButton;

import draggable.DraggableComposition;
import draggable.DraggableText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditorTest {

    private static PrimaryPresenter presenter;
    static AnchorPane canvas;
    static EditButton edit;
    static ToolButton tool;

    @BeforeAll
    static void openEditor() throws Exception {
        start();
        run(() -> app.switchView("primary"));
        // Read after switching to the primary view, so these static fields refer to the editor
        // just shown.
        presenter = PrimaryPresenter.PRIMARY_PRESENTER;
        canvas = PrimaryPresenter.THE_CANVAS;
        edit = (EditButton) find("#editButton");
        tool = (ToolButton) find("#toolButton");
    }

    @BeforeEach
    void newDocument() throws Exception {
        run(() -> {
            // All on the FX thread: the document is emptied, single selection chosen, the anchor
            // binding, path recording and rotate recording boxes unticked, and the mode set to
            // MOVE, so no test inherits another's shapes or options.
            handler().clearSlides();
            ((RadioButton) content(tool, text("button.singleSelect.txt"))).fire();
            for (String box : new String[] {"anchor.bind.text", "button.record.path", "button.record.rotate"}) {
                ((CheckBox) content(tool, text(box))).setSelected(false);
            }
            mode(EditMode.MOVE);
        });
        clearToasts();
    }

    static SlideHandler handler() {
        return (SlideHandler) presenter.getSlideHandler();
    }

    static List<DraggableObjectDto> shapes() {
        // These are the live children of the current slide's DTO, so the result follows later
        // edits.
        return handler().getSlide().getDto().getChildren();
    }

    static DraggableObjectDto dto(ShapeView shape) {
        // A shape's label is its DTO's id; get() throws if the shape has no DTO on the current
        // slide.
        return shapes().stream().filter(d -> d.getId().equals(shape.getLabel())).findFirst().get();
    }

    static void mode(EditMode mode) {
        ((ChoiceBox<EditMode>) PrimaryPresenter.THE_CANVAS.getScene().lookup("#modeBox")).setValue(mode);
    }

    /** Fires a mouse event at canvas coordinates, as the scene would deliver it. */
    static void mouse(EventType<MouseEvent> type, double x, double y) {
        // A MouseEvent carries scene and screen positions, so both are worked out from the canvas
        // point. The event is fired at the canvas itself, whose handlers must then find any shape
        // at that point.
        Point2D scene = canvas.localToScene(x, y);
        Point2D screen = canvas.localToScreen(x, y);
        // The flags give a single click with only the primary button held, no modifier keys and
        // stillSincePress false.
        Event.fireEvent(canvas, new MouseEvent(type, scene.getX(), scene.getY(), screen.getX(), screen.getY(), MouseButton.PRIMARY,
                1, false, false, false, false, true, false, false, false, false, false, null));
    }

    static void click(double x, double y) throws Exception {
        run(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            mouse(MouseEvent.MOUSE_RELEASED, x, y);
        });
    }

    static void drag(double x, double y, double toX, double toY) throws Exception {
        run(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            // Sends five drag events at fifths of the way, then the release at the end point. For
            // example, from x 105 to 230 the drags land at 130, 155, 180, 205 and 230.
            for (int i = 1; i <= 5; i++) {
                mouse(MouseEvent.MOUSE_DRAGGED, x + (toX - x) * i / 5, y + (toY - y) * i / 5);
            }
            mouse(MouseEvent.MOUSE_RELEASED, toX, toY);
        });
    }

    static DraggableText addText(double x, double y) throws Exception {
        // With the text tool on, a click adds a text.
        return call(() -> {
            ((ToggleButton) canvas.getScene().lookup("#textButton")).setSelected(true);
            mouse(MouseEvent.MOUSE_PRESSED, x, y);
            mouse(MouseEvent.MOUSE_RELEASED, x, y);
            // The new text is taken as the canvas's last child, which relies on new shapes being
            // appended.
            return (DraggableText) canvas.getChildren().get(canvas.getChildren().size() - 1);
        });
    }

    /** Double-click the text, type, Enter. */
    static void type(DraggableText text, String words) throws Exception {
        run(() -> {
            // A two-click MOUSE_CLICKED with stillSincePress true opens the text's inline
            // TextField; Enter then commits the typed words.
            Event.fireEvent(text.getNode(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, false, false, false, false, false, true, null));
            TextField editor = (TextField) text.getChildren().filtered(n -> n instanceof TextField).get(0);
            editor.setText(words);
            Event.fireEvent(editor, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /** The control of a menu's entry whose text is given (a label beside an icon, a box or a radio). */
    static Node content(MenuButton menu, String label) {
        // In an HBox entry the control comes first, with its label after it; any other content is
        // the control itself.
        return item(menu, label).getContent() instanceof HBox
                ? ((HBox) item(menu, label).getContent()).getChildren().get(0) : item(menu, label).getContent();
    }

    static CustomMenuItem item(MenuButton menu, String label) {
        for (MenuItem item : menu.getItems()) {
            // Every entry is cast to CustomMenuItem, so these helpers work only on menus built
            // from custom items.
            Node content = ((CustomMenuItem) item).getContent();
            List<Node> nodes = new ArrayList<>(List.of(content));
            if (content instanceof Parent) {
                nodes.addAll(((Parent) content).getChildrenUnmodifiable());
            }
            // The content and its direct children are searched for a Labeled with exactly this
            // text. The first matching entry wins; if none matches, IllegalArgumentException names
            // the label.
            if (nodes.stream().anyMatch(n -> n instanceof Labeled && label.equals(((Labeled) n).getText()))) {
                return (CustomMenuItem) item;
            }
        }
        throw new IllegalArgumentException(label);
    }

    static void fire(MenuButton menu, String label) throws Exception {
        run(() -> item(menu, label).fire());
    }

    static Button button(Parent root, String label) {
        // Icon-only buttons are matched by their accessible text, as with "KEYBOARD_ARROW_LEFT" in
        // the canvas move dialog.
        return (Button) root.lookupAll(".button").stream()
                .filter(n -> label.equals(((Button) n).getText()) || label.equals(((Button) n).getAccessibleText())).findFirst().get();
    }

    @Test
    void textIsAddedAtAClickAndEditedWithEnter() throws Exception {
        DraggableText text = addText(100, 200);
        // The text starts at the clicked x and holds the default string until it is edited.
        assertEquals(100, ((DraggableTextDto) dto(text)).getStartX());
        assertEquals(text("draggableText.text.defaultString"), ((DraggableTextDto) dto(text)).getTxt());

        // The editor is fetched before typing so its visibility can be checked after Enter.
        TextField editor = call(() -> (TextField) text.getChildren().filtered(n -> n instanceof TextField).get(0));
        type(text, "Hello");
        assertFalse(editor.isVisible());
        assertEquals("Hello", ((DraggableTextDto) dto(text)).getTxt());
    }

    @Test
    void clickSelectsAndDragMovesWithAGuide() throws Exception {
        DraggableText a = addText(100, 200);
        DraggableText b = addText(300, 400);
        // A point five pixels right of and above a's click point falls on a, not on b.
        click(105, 195);
        assertTrue(a.isSelected());
        assertFalse(b.isSelected());

        // There is no release yet, so the drag is still running when the guide line is checked.
        run(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, 105, 195);
            mouse(MouseEvent.MOUSE_DRAGGED, 150, 195);
            mouse(MouseEvent.MOUSE_DRAGGED, 300, 195);
        });
        // The guide is the canvas's first Line child; it shows while a is dragged and hides on
        // release.
        Node guide = call(() -> canvas.getChildren().stream().filter(n -> n instanceof javafx.scene.shape.Line).findFirst().get());
        assertTrue(guide.isVisible());
        run(() -> mouse(MouseEvent.MOUSE_RELEASED, 300, 195));
        assertFalse(guide.isVisible());
        assertEquals(150, dto(a).getTranslateX(), 1);

        ((RadioButton) content(tool, text("button.multiSelect.text"))).fire();
        // In multi-select mode, clicking b adds it to the selection instead of replacing a.
        click(305, 395);
        assertTrue(a.isSelected() && b.isSelected());
    }

    @Test
    void editButtonStylesCopiesPastesDeletesAndUndoes() throws Exception {
        DraggableText a = addText(100, 200);
        DraggableText b = addText(300, 400);
        // The first edit menu entry holds the colour picker.
        ColorPicker colors = (ColorPicker) ((CustomMenuItem) edit.getItems().get(0)).getContent();
        // Clicking empty canvas clears the selection, so the colour goes to the slide background.
        click(500, 500);
        run(() -> {
            colors.setValue(Color.GREEN);
            // setValue is followed by an ActionEvent, as the picker sends when a colour is picked.
            colors.fireEvent(new ActionEvent());
        });
        assertEquals(Color.GREEN.toString(), handler().getSlide().getDto().getBackgroundColor());

        // Nothing has been copied yet, so paste fails.
        fire(edit, text("button.pasteButton.text"));
        toast(text("button.pasteButton.failed"));
        click(105, 195);
        run(() -> {
            colors.setValue(Color.RED);
            colors.fireEvent(new ActionEvent());
        });
        assertEquals(Color.RED.toString(), dto(a).getPaint());

        // In this entry the HBox's second child is the width field and its third is the apply
        // button.
        HBox size = (HBox) item(edit, "大小").getContent();
        double width = edit.getStrokeWidth();
        // A non-number and 0 are both refused with the same toast, and the stroke width stays as
        // it was.
        for (String wrong : new String[] {"x", "0"}) {
            run(() -> {
                ((TextField) size.getChildren().get(1)).setText(wrong);
                ((Button) size.getChildren().get(2)).fire();
            });
            toast("必须是数字");
        }
        assertEquals(width, edit.getStrokeWidth());

        // a is still selected, so copying and pasting makes a third shape.
        fire(edit, text("button.copyButton.text"));
        toast(text("button.copyButton.success"));
        fire(edit, text("button.pasteButton.text"));
        toast(text("button.pasteButton.success"));
        assertEquals(3, call(() -> canvas.getChildren().filtered(n -> n instanceof ShapeView).size()));

        click(305, 395);
        fire(edit, "放置底层");
        // Sending b to the back makes it the canvas's first child.
        assertEquals(b, canvas.getChildren().get(0));
        fire(edit, "删除(CTRL+DEL)");
        assertFalse(canvas.getChildren().contains(b));
        assertEquals(2, shapes().size());
        // Undo restores the deleted b and redo deletes it again, which the DTO count follows.
        fire(edit, text("button.undoButton.text"));
        assertEquals(3, shapes().size());
        fire(edit, text("button.redoButton.text"));
        assertEquals(2, shapes().size());
    }

    @Test
    void ctrlDeleteDeletesTheSelectedText() throws Exception {
        DraggableText a = addText(100, 200);
        click(105, 195);
        // The KeyEvent flags mark only Control as held, making this Ctrl+DELETE at the canvas.
        run(() -> Event.fireEvent(canvas, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, true, false, false)));
        assertFalse(canvas.getChildren().contains(a));
        assertTrue(shapes().isEmpty());
    }

    @Test
    void addingATextLeavesTheSelectedTextAlone() throws Exception {
        DraggableText a = addText(100, 200);
        click(105, 195);
        // The mode changes while a is still selected; adding a second text in this mode must not
        // rotate a.
        run(() -> mode(EditMode.ROTATE_COCKWISE));
        addText(300, 400);
        assertEquals(2, shapes().size());
        assertEquals(null, dto(a).getThisRotate());
    }

    @Test
    void editModesRotateAndFlip() throws Exception {
        DraggableText a = addText(100, 200);
        // In a flip mode, a click on a text flips it.
        run(() -> mode(EditMode.FLIP_UPDOWN));
        click(105, 195);
        assertTrue(dto(a).isUpDownFlip());
        run(() -> mode(EditMode.FLIP_LEFTRIGHT));
        click(105, 195);
        assertTrue(dto(a).isLeftRightFlip());
        run(() -> mode(EditMode.ROTATE_COCKWISE));
        // In rotate mode the click opens a dialog, so it is queued with later and dialog() waits
        // for the dialog.
        later(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, 105, 195);
            mouse(MouseEvent.MOUSE_RELEASED, 105, 195);
        });
        Parent dialog = dialog();
        // The dialog's first text field takes the angle, and its first label shows the error for
        // bad input.
        TextField angle = (TextField) call(() -> dialog.lookup(".text-field"));
        Label title = (Label) call(() -> dialog.lookup(".label"));
        // An empty angle and a non-numeric angle each leave the invalid message in the title.
        for (String wrong : new String[] {"", "abc"}) {
            run(() -> {
                angle.setText(wrong);
                button(dialog, text("button.rotate.start")).fire();
            });
            assertEquals(text("button.rotate.invalid"), title.getText());
        }
        run(() -> {
            angle.setText("90");
            button(dialog, text("button.rotate.start")).fire();
        });
        // The rotation reaches the DTO only later, so the test polls before checking the angle.
        waitUntil(() -> dto(a).getThisRotate() != null);
        assertEquals(90, dto(a).getThisRotate().getAngle());

    }

    @Test
    void recordedPathPlaysAndAMovedTextTurnsAboutItsCentre() throws Exception {
        DraggableText a = addText(100, 200);
        // Copying the slide starts a second slide, so the drags below are recorded as changes
        // against the first.
        run(() -> handler().copySlide(handler().getSlide()));
        run(() -> ((CheckBox) content(tool, text("button.record.path"))).setSelected(true));
        // Each drag adds one point to the recorded path, first right and then down, so the two
        // points share x and differ by 100 in y.
        drag(105, 195, 230, 195);
        drag(230, 195, 230, 320);
        double x = dto(a).getCenterMeX(), y = dto(a).getCenterMeY();
        assertEquals(List.of(x + 100, x + 100), dto(a).getPaths().stream().map(XYDto::getX).toList());
        assertEquals(List.of(y, y + 100), dto(a).getPaths().stream().map(XYDto::getY).toList());
        // Playback runs, and the first ShapeView's node must at some point pass the translation
        // checked here.
        run(() -> handler().play());
        waitUntil(() -> {
            Node played = ((ShapeView) canvas.getChildren().filtered(n -> n instanceof ShapeView).get(0)).getNode();
            return played.getTranslateX() > 90 && played.getTranslateY() < 50;
        });
        // The canvas ignores the mouse while playing, so this waits for playback to end.
        waitUntil(() -> !canvas.isMouseTransparent());

        run(() -> ((CheckBox) content(tool, text("button.record.path"))).setSelected(false));
        // After playback the first ShapeView is the text on the shown slide.
        DraggableText b = (DraggableText) canvas.getChildren().filtered(n -> n instanceof ShapeView).get(0);
        Point2D centre = call(() -> centre(b));
        run(() -> mode(EditMode.ROTATE_COCKWISE));
        // Clicking the centre of the moved text in rotate mode opens the angle dialog.
        later(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, centre.getX(), centre.getY());
            mouse(MouseEvent.MOUSE_RELEASED, centre.getX(), centre.getY());
        });
        Parent dialog = dialog();
        run(() -> {
            ((TextField) dialog.lookup(".text-field")).setText("90");
            button(dialog, text("button.rotate.start")).fire();
        });
        waitUntil(() -> dto(b).getThisRotate() != null);
        // After a 90-degree turn the centre has moved less than 2 pixels, so the text turned about
        // its own centre despite its translation.
        assertTrue(call(() -> centre(b)).distance(centre) < 2);
    }

    static Point2D centre(ShapeView shape) {
        // The node's local bounds go through its transforms to the scene and back into canvas
        // coordinates, so the centre includes both translation and rotation.
        Bounds bounds = canvas.sceneToLocal(shape.getNode().localToScene(shape.getNode().getBoundsInLocal()));
        return new Point2D(bounds.getCenterX(), bounds.getCenterY());
    }

    @Test
    void animationDialogKeepsTheChoices() throws Exception {
        DraggableText a = addText(100, 200);
        click(105, 195);
        later(() -> button(canvas.getScene().getRoot(), text("primary.animation")).fire());
        Parent dialog = dialog();
        // The first list offers entrance animations and the second offers exits; the text fields
        // hold their lengths.
        List<ListView<String>> lists = call(() -> dialog.lookupAll(".list-view").stream().map(n -> (ListView<String>) n).toList());
        assertEquals(List.of("淡入", "笔迹", "飞入"), lists.get(0).getItems());
        List<TextField> lengths = call(() -> dialog.lookupAll(".text-field").stream().map(n -> (TextField) n).toList());
        // A length is checked when its field loses focus, so focus is moved away after typing;
        // "far" is refused with a toast.
        run(() -> {
            lists.get(1).getSelectionModel().select("飞出");
            lengths.get(1).requestFocus();
            lengths.get(1).setText("far");
            lists.get(0).requestFocus();
        });
        toast(text("button.changeDuration.error"));
        run(() -> {
            lengths.get(1).requestFocus();
            lengths.get(1).setText("60");
            lists.get(0).requestFocus();
            // The same focus move commits the valid length 60, then an entrance is picked from the
            // first list.
            lists.get(0).getSelectionModel().select("笔迹");
        });
        Thread.sleep(2200);
        run(() -> button(dialog, "确定").fire());
        // The dots appear on the DTO only after the dialog's work ends, so the test polls.
        waitUntil(() -> ((DraggableTextDto) dto(a)).getDots() != null);
        // The stored type names differ from the labels shown in the lists.
        assertEquals("SCRIBE", dto(a).getInAnmtType());
        assertEquals("FlyOut", dto(a).getOutAnmtType());
        assertEquals(60, dto(a).getOutAnmtLen());
    }

    @Test
    void toolButtonComposesShowsResetsAndRecords() throws Exception {
        DraggableText a = addText(100, 200);
        addText(300, 400);
        ((RadioButton) content(tool, text("button.multiSelect.text"))).fire();
        // Multi-select lets both texts be selected for composing.
        click(105, 195);
        click(305, 395);
        fire(tool, text("button.composeButton.text"));
        // Composing replaces the two text DTOs with one composition DTO, whose shape holds both
        // texts.
        assertTrue(shapes().size() == 1 && shapes().get(0) instanceof DraggableCompositionDto);
        DraggableComposition composition = (DraggableComposition) canvas.getChildren().filtered(n -> n instanceof ShapeView).get(0);
        assertEquals(2, composition.getShapes().size());
        // Clicking a now selects the composition, which the show entry hides and shows again.
        // Composing again splits it back into two shapes.
        click(105, 195);
        fire(tool, text("button.showButton.text"));
        assertFalse(composition.getNode().isVisible());
        fire(tool, text("button.showButton.text"));
        assertTrue(composition.getNode().isVisible());
        fire(tool, text("button.composeButton.text"));
        assertEquals(2, shapes().size());

        run(() -> canvas.setScaleX(2));
        // The reset-size entry puts the canvas scale back to 1.
        fire(tool, text("button.init.size"));
        assertEquals(1, canvas.getScaleX());

        later(() -> item(tool, "移动画布").fire());
        Parent dialog = dialog();
        // One press of the left arrow button leaves the slide's hvalue at 0.01.
        run(() -> button(dialog, "KEYBOARD_ARROW_LEFT").fire());
        assertEquals(0.01, handler().getSlide().getDto().getHvalue(), 1e-9);
        run(() -> button(dialog, text("dialog.ok")).fire());

        run(() -> ((CheckBox) content(tool, text("button.record.path"))).setSelected(true));
        // An empty click clears the selection before the recorded drag.
        click(500, 500);
        drag(105, 195, 155, 195);
        assertFalse(dto(a).getPaths().isEmpty());

        // path recovery: on a new slide the shape goes back to the previous slide's state
        double first = dto(a).getTranslateX();
        // On a newly copied slide a moves further. Path recovery must then restore the state a had
        // on the previous slide.
        run(() -> presenter.getSlideHandler().copySlide(handler().getSlide()));
        drag(155, 195, 255, 295);
        assertTrue(dto(a).getTranslateX() > first);
        dto(a).setOutAnmtLen(60);
        fire(tool, text("button.pathRecoveryButton.text"));
        assertEquals(first, dto(a).getTranslateX());
        // Path recovery also resets the out length, which was set to 60 above, to 100.
        assertEquals(100, dto(a).getOutAnmtLen());

        run(() -> ((CheckBox) content(tool, text("button.record.rotate"))).setSelected(true));
        // With rotate recording on, a counter-clockwise turn is stored as a recorded rotation with
        // a negative angle.
        run(() -> mode(EditMode.ROTATE_UNCOCKWISE));
        later(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, 155, 195);
            mouse(MouseEvent.MOUSE_RELEASED, 155, 195);
        });
        Parent rotate = dialog();
        run(() -> {
            ((TextField) rotate.lookup(".text-field")).setText("30");
            button(rotate, text("button.rotate.start")).fire();
        });
        waitUntil(() -> dto(a).getThisRotate() != null);
        assertTrue(dto(a).getThisRotate().isRotate());
        assertEquals(-30, dto(a).getThisRotate().getAngle());
    }

    @Test
    void slidesPlayFromFirstToLast() throws Exception {
        DraggableText text = addText(100, 200);
        type(text, "Hi");
        click(105, 195);
        later(() -> button(canvas.getScene().getRoot(), text("primary.animation")).fire());
        Parent dialog = dialog();
        // Picking this entrance gives the text dots, which the test waits for below.
        run(() -> ((ListView<String>) dialog.lookup(".list-view")).getSelectionModel().select("笔迹"));
        run(() -> button(dialog, "确定").fire());
        waitUntil(() -> ((DraggableTextDto) dto(text)).getDots() != null && !((DraggableTextDto) dto(text)).getDots().isEmpty());

        // The new-slide button moves to page 1.
        run(() -> button(canvas.getScene().getRoot(), text("primary.newslide")).fire());
        assertEquals(1, handler().getPage());
        // An empty click deselects, then a moves right by 200 on the new slide; its translateX is
        // the state playback must end in.
        click(500, 500);
        drag(105, 195, 305, 195);
        double target = dto(text).getTranslateX();

        run(() -> button(canvas.getScene().getRoot(), text("primary.play")).fire());
        // Playback starts at page 0 and blocks the mouse until it is done.
        assertTrue(canvas.isMouseTransparent());
        assertEquals(0, handler().getPage());
        DraggableText played = (DraggableText) canvas.getChildren().filtered(n -> n instanceof ShapeView).get(0);
        // The hand image inside the played text becomes visible while the entrance plays.
        ImageView hand = (ImageView) played.getChildren().filtered(n -> n instanceof ImageView).get(0);
        waitUntil(hand::isVisible);
        waitUntil(() -> !canvas.isMouseTransparent());
        // Playback ends on the last page with the text at its page-1 position, within 1 pixel.
        assertEquals(1, handler().getPage());
        DraggableText last = (DraggableText) canvas.getChildren().filtered(n -> n instanceof ShapeView).get(0);
        assertEquals(target, last.getNode().getTranslateX(), 1);
    }

    @Test
    void undoAndRedoFollowTheChangesInOrder() throws Exception {
        addText(100, 100);
        addText(100, 200);
        addText(100, 300);
        // After three adds, two undos leave one shape, and a redo brings back the second.
        fire(edit, text("button.undoButton.text"));
        fire(edit, text("button.undoButton.text"));
        assertEquals(1, shapes().size());
        fire(edit, text("button.redoButton.text"));
        assertEquals(2, shapes().size());
        // A new change after an undo drops what could still be redone, so the next redo brings
        // nothing back. The text at y 300 never returns, leaving y 100, 200 and 400.
        addText(100, 400);
        fire(edit, text("button.redoButton.text"));
        assertEquals(3, shapes().size());
        assertEquals(List.of(100.0, 200.0, 400.0), shapes().stream().map(d -> ((DraggableTextDto) d).getStartY()).toList());
    }

    @Test
    void nextSlideAddsAndRemovesShapes() throws Exception {
        DraggableText gone = addText(100, 100);
        DraggableText kept = addText(100, 200);
        run(() -> handler().copySlide(handler().getSlide()));
        // The click at (105, 95) selects the first text, which is deleted on the copied slide
        // before a third text is added.
        click(105, 95);
        fire(edit, "删除(CTRL+DEL)");
        DraggableText added = addText(100, 300);
        // Playing from the first slide ends with only the kept and the added texts, in that order.
        run(() -> handler().play());
        waitUntil(() -> !canvas.isMouseTransparent());
        assertEquals(List.of(kept.getId(), added.getId()),
                canvas.getChildren().filtered(n -> n instanceof ShapeView).stream().map(Node::getId).toList());
        assertFalse(canvas.getChildren().stream().anyMatch(n -> gone.getId().equals(n.getId())));
    }

    @Test
    void saveAndOpenGiveTheSameDocument() throws Exception {
        addText(100, 200);
        run(() -> handler().copySlide(handler().getSlide()));
        // On the copied slide the text moves right and the background changes, and then everything
        // is saved.
        drag(105, 195, 205, 195);
        run(() -> handler().changeBackGround(Color.AZURE));
        File file = Files.createTempFile("doc", ".json").toFile();
        run(() -> handler().saveFile(file));
        String saved = Files.readString(file.toPath());
        // Holds the current slide's DTO, on page 1, for the comparison after reopening.
        List<SlideDto> before = List.of(handler().getSlide().getDto());

        run(() -> handler().clearSlides());
        assertTrue(shapes().isEmpty());
        // Loading opens at page 0, and saving straight away must produce identical file text.
        run(() -> handler().loadFile(file));
        assertEquals(0, handler().getPage());
        run(() -> handler().saveFile(file));
        assertEquals(saved, Files.readString(file.toPath()));
        // Page 1 then shows the saved background and translation again.
        run(() -> handler().setPage(1));
        assertEquals(Color.AZURE, handler().getBackground());
        assertEquals(before.get(0).getChildren().get(0).getTranslateX(), shapes().get(0).getTranslateX());
    }

    @Test
    void exportSendsTheDocumentToTheServer() throws Exception {
        run(() -> TokenManager.getInstance().clear());
        // With no session, the export is refused with the not-logged-in toast.
        run(() -> button(canvas.getScene().getRoot(), text("primary.export")).fire());
        toast(text("response.fail.notlogin"));
        // Returns to the editor before a fresh user is registered and logged in.
        run(() -> app.switchView("primary"));

        String name = "editor" + System.nanoTime();
        Fx.<String>await(c -> UserService.registerUser(name, "pw", name, c));
        Fx.<TokenResponse>await(c -> TokenManager.getInstance().login(name, "pw", c));
        addText(100, 200);
        // Once logged in, exporting a document with one text succeeds.
        run(() -> button(canvas.getScene().getRoot(), text("primary.export")).fire());
        toast(text("dialog.export.success"));
    }
}
