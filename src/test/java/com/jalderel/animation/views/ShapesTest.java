/*
 * Drives the editor end to end through its JavaFX UI. Each test writes a document of slide and
 * shape DTOs to a temp JSON file, opens it with the handler's loadFile, then clicks, drags, fires
 * menu items and fills dialogs on the canvas. It checks the resulting nodes, the DTOs behind them,
 * and often what saveFile writes back. One-time setup registers and logs in a fresh user and
 * uploads a tiny image so image shapes have a real gallery path. Each test then starts from a new
 * document, and FX-thread work goes through the run, call and waitUntil helpers.
 */
package com.jalderel.animation.views;

import static com.jalderel.animation.Fx.*;
import static com.jalderel.animation.views.EditorTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import animation.EditMode;
import anchor.AnchorType;
import anchor.PivotCircle;
import app.auth.TokenManager;
import app.auth.TokenResponse;
import app.canvas.ShapeView;
import app.service.AnimationService;
import app.service.UserService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalderel.animation.Fx;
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
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;

import draggable.DraggableComposition;
import draggable.DraggableImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ShapesTest {

    /**
     * One mapper both writes the documents that open loads and reads back what saveFile writes, so
     * both directions use the same JSON mapping.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Set once in openEditor to the uploaded screenshot's gallery path; image shapes use it in
     * place of a placeholder path.
     */
    private static String imagePath;

    @BeforeAll
    static void openEditor() throws Exception {
        EditorTest.openEditor();
        // The nanoTime suffix gives each run a user name that an earlier run has not already
        // registered.
        String name = "shapes" + System.nanoTime();
        // await blocks until the callback arrives, so registration completes before the login
        // below uses the same name and password.
        Fx.<String>await(c -> UserService.registerUser(name, "pw", name, c));
        Fx.<TokenResponse>await(c -> TokenManager.getInstance().login(name, "pw", c));
        // An 8 by 8 RGB image encoded to PNG in memory; its bytes are uploaded as the screenshot,
        // with the one-byte array passed as the animation data.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The id returned by the upload names the gallery folder in the path.
        String id = Fx.<String>await(c -> AnimationService.addAnimation("pic", new byte[] {1}, png.toByteArray(), c)).getData();
        imagePath = "gallery/" + id + "/screenshot.png";
    }

    @BeforeEach
    void newDocument() throws Exception {
        // Reuses EditorTest's reset so every test here starts on an empty document.
        new EditorTest().newDocument();
    }

    /** Opens a document of the given slides (and bindings) as the editor's open does. */
    static void open(List<AnchorBindDto> bindings, SlideDto... slides) throws Exception {
        // Slides are copied into an ArrayList so the document holds a mutable list rather than the
        // fixed one from List.of.
        MicroPaintDto document = new MicroPaintDto(new ArrayList<>(List.of(slides)));
        document.setBindings(new java.util.HashSet<>(bindings));
        // Going through a real file exercises the same JSON read that loadFile performs on any
        // saved document.
        File file = Files.createTempFile("shapes", ".json").toFile();
        MAPPER.writeValue(file, document);
        run(() -> handler().loadFile(file));
    }

    static SlideDto slide(DraggableObjectDto... shapes) {
        SlideDto slide = new SlideDto();
        // The children list is made mutable for the same reason as in open.
        slide.setChildren(new ArrayList<>(List.of(shapes)));
        return slide;
    }

    /**
     * Gives the DTO the id that node() looks it up by, blue paint, stroke flag 1 and width 4. Its
     * centre is then set to the point findCenterXYDto computes, so the geometry must already be
     * set before this call.
     */
    static <T extends DraggableObjectDto> T styled(T dto, String id) {
        dto.setId(id);
        dto.setPaint("0x0000ffff");
        dto.setStroke(1);
        dto.setWidth(4);
        dto.setCenterMeX(dto.findCenterXYDto().getX());
        dto.setCenterMeY(dto.findCenterXYDto().getY());
        return dto;
    }

    /** The shape of that id on the canvas (on the FX thread). */
    static ShapeView node(String id) {
        // Searches only the canvas's direct children and returns null if no id matches, so shapes
        // nested inside a composition are not found here; callers wrap it in call to run on the FX
        // thread.
        return (ShapeView) canvas.getChildren().stream().filter(n -> id.equals(n.getId())).findFirst().orElse(null);
    }

    /**
     * Supplies one DTO of each shape kind to the parameterized test, each laid out around the
     * point (160, 200) that the test clicks. For example, the ellipse centred at (200, 200) with
     * radii 50 and 30 spans x 150 to 250 and y 170 to 230.
     */
    static Stream<DraggableObjectDto> shapes() {
        // A one-rectangle slide that becomes the nested document played inside the animation
        // shape.
        SlideDto inner = slide(styled(new DraggableRectangleDto(10, 10, 60, 60), "inner"));
        DraggableFreeDrawDto free = new DraggableFreeDrawDto(new ArrayList<>(List.of(new XYDto(150, 150), new XYDto(250, 250), new XYDto(150, 250))));
        // The free drawing is the only provided shape with an in-animation, so only it takes the
        // hand branch during play.
        free.setInAnmtType("SCRIBE");
        return Stream.of(
                new DraggableRectangleDto(150, 150, 250, 250),
                new DraggableEllipseDto(200, 200, 50, 30),
                new DraggableLineDto(150, 200, 250, 200),
                free,
                new DraggableTextDto(150, 210, "Hi"),
                new DraggableImageDto("image", 150, 150, 250, 250),
                new DraggableAnimationDto(150, 150, 100, 100, new MicroPaintDto(new ArrayList<>(List.of(inner)))),
                new DraggableCompositionDto(new ArrayList<>(List.of(styled(new DraggableRectangleDto(150, 150, 195, 195), "left"),
                        styled(new DraggableRectangleDto(196, 196, 250, 250), "right")))));
    }

    /** From the DTO to a node where the DTO puts it, edited like any shape, played, and saved back as the same kind. */
    @ParameterizedTest
    @MethodSource("shapes")
    void openedShapeIsEditedPlayedAndSaved(DraggableObjectDto dto) throws Exception {
        if (dto instanceof DraggableImageDto) {
            // A new DTO with the uploaded path lets the image actually load; dto then refers to
            // this instance for the rest of the test.
            dto = new DraggableImageDto(imagePath, 150, 150, 250, 250);
        }
        open(List.of(), slide(styled(dto, "shape")));
        ShapeView shape = call(() -> node("shape"));
        // The node class name plus "Dto" must equal the DTO class name. For example,
        // DraggableRectangle gives DraggableRectangleDto; the animation's node name gives
        // AnimationShapeDto, which the replace maps to DraggableAnimationDto.
        assertEquals(dto.getClass().getSimpleName(), (shape.getClass().getSimpleName() + "Dto")
                .replace("AnimationShapeDto", "DraggableAnimationDto"));
        // Maps the node's local bounds through the scene into canvas coordinates, so the check
        // covers wherever the DTO's geometry placed it.
        Bounds bounds = call(() -> canvas.sceneToLocal(shape.getNode().localToScene(shape.getNode().getBoundsInLocal())));
        assertTrue(bounds.contains(160, 200), bounds.toString());
        if (shape instanceof DraggableImage) {
            // The image loads in the background, so the test waits for full progress before
            // checking it did not fail.
            waitUntil(() -> ((ImageView) shape.getNode()).getImage().getProgress() == 1);
            assertFalse(((ImageView) shape.getNode()).getImage().isError());
        }

        click(160, 200);
        assertTrue(shape.isSelected());
        // A 40 pixel drag to the right must leave a non-zero translateX in the shape's DTO.
        drag(160, 200, 200, 200);
        assertNotEquals(0, dto(shape).getTranslateX());
        // The first Edit item wraps the colour picker; the test fires an action after setting the
        // value because that action is what the editor reacts to.
        ColorPicker colors = (ColorPicker) ((CustomMenuItem) EditorTest.edit.getItems().get(0)).getContent();
        run(() -> {
            colors.setValue(Color.RED);
            colors.fireEvent(new ActionEvent());
        });
        // The DTO stores paint in Color.toString form, so RED must match that exact string.
        assertEquals(Color.RED.toString(), dto(shape).getPaint());
        run(() -> mode(EditMode.FLIP_UPDOWN));
        // The shape now sits 40 pixels to the right after the drag, so x 190 still lands on it.
        click(190, 200);
        assertTrue(dto(shape).isUpDownFlip());
        run(() -> mode(EditMode.ROTATE_COCKWISE));
        // The press and release are queued with later instead of run, so the test is not held up
        // while the rotate dialog they open is showing.
        later(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, 190, 200);
            mouse(MouseEvent.MOUSE_RELEASED, 190, 200);
        });
        Parent dialog = dialog();
        run(() -> {
            ((TextField) dialog.lookup(".text-field")).setText("45");
            button(dialog, text("button.rotate.start")).fire();
        });
        // The rotation is applied after the dialog starts it, so the test waits for the DTO to
        // record an angle.
        waitUntil(() -> dto(shape).getThisRotate() != null);
        run(() -> mode(EditMode.MOVE));
        fire(EditorTest.edit, text("button.copyButton.text"));
        fire(EditorTest.edit, text("button.pasteButton.text"));
        // Copy then paste must leave two canvas children of the shape's own class.
        assertEquals(2, call(() -> canvas.getChildren().filtered(n -> n.getClass() == shape.getClass()).size()));

        // play: the shape enters with its in-animation (the hand scribes a free drawing)
        run(() -> handler().play());
        if (dto.getInAnmtType() != null) {
            // The hand is the ImageView child of the shape's pane; node finds the first child with
            // this id.
            Node hand = call(() -> ((Pane) node("shape")).getChildren().filtered(n -> n instanceof ImageView).get(0));
            waitUntil(hand::isVisible);
        } else if (!(dto instanceof DraggableAnimationDto)) {
            // Any other shape that is not an animation enters by fading, so an opacity strictly
            // between 0 and 1 shows the fade is in progress.
            waitUntil(() -> node("shape").getNode().getOpacity() > 0 && node("shape").getNode().getOpacity() < 1);
        }
        if (dto instanceof DraggableAnimationDto) {
            // For an animation shape, one of the shapes in its nested document must be caught
            // mid-fade, which shows the inner document is playing too.
            waitUntil(() -> ((Pane) ((Parent) node("shape").getNode()).getChildrenUnmodifiable().get(0)).getChildren().stream()
                    .anyMatch(n -> n instanceof ShapeView && ((ShapeView) n).getNode().getOpacity() > 0 && ((ShapeView) n).getNode().getOpacity() < 1));
        }
        // The canvas ignores the mouse while playing, so this waits for play to end before saving.
        waitUntil(() -> !canvas.isMouseTransparent());

        File file = Files.createTempFile("saved", ".json").toFile();
        run(() -> handler().saveFile(file));
        MicroPaintDto saved = MAPPER.readValue(file, MicroPaintDto.class);
        // The saved child with id "shape" must come back as the same DTO class it was opened as.
        assertEquals(dto.getClass(), saved.getSlides().get(0).getChildren().stream()
                .filter(d -> d.getId().equals("shape")).findFirst().get().getClass());
    }

    /** 填充 fills the selected shape and 描边 outlines it, on the shape and in its saved stroke flag. */
    @Test
    void fillAndStrokeRadiosStyleTheSelectedShape() throws Exception {
        DraggableRectangleDto filled = styled(new DraggableRectangleDto(150, 150, 250, 250), "shape");
        // Stroke 0 starts the rectangle as filled.
        filled.setStroke(0);
        open(List.of(), slide(filled));
        click(200, 200);
        Rectangle rectangle = call(() -> (Rectangle) node("shape").getNode());
        style(text("button.fillRB.text"), Color.BLUE);
        // The fill radio paints the fill and leaves the saved stroke flag at 0.
        assertEquals(Color.BLUE, rectangle.getFill());
        assertEquals(0, dto(node("shape")).getStroke());
        style(text("button.strokeRB.text"), Color.GREEN);
        // Switching to the stroke radio clears the fill to transparent, paints the outline green
        // at the size 8 set in style, and sets the flag to 1.
        assertEquals(Color.TRANSPARENT, rectangle.getFill());
        assertEquals(Color.GREEN, rectangle.getStroke());
        assertEquals(8, rectangle.getStrokeWidth());
        assertEquals(1, dto(node("shape")).getStroke());
    }

    /** In the Edit menu: the radio, the colour, then size 8 and ✔. */
    private static void style(String radio, Color color) throws Exception {
        // The size box's second and third children are its number field and its ✔ button, and the
        // radio is fired before the colour is set.
        ColorPicker colors = (ColorPicker) ((CustomMenuItem) EditorTest.edit.getItems().get(0)).getContent();
        HBox size = (HBox) item(EditorTest.edit, "大小").getContent();
        run(() -> {
            ((RadioButton) content(EditorTest.edit, radio)).fire();
            colors.setValue(color);
            colors.fireEvent(new ActionEvent());
            ((TextField) size.getChildren().get(1)).setText("8");
            ((Button) size.getChildren().get(2)).fire();
        });
    }

    @Test
    void compositionMovesItsChildrenAndIsDisposedOrUngrouped() throws Exception {
        DraggableRectangleDto left = styled(new DraggableRectangleDto(150, 150, 195, 195), "left");
        DraggableRectangleDto right = styled(new DraggableRectangleDto(196, 196, 250, 250), "right");
        DraggableCompositionDto first = styled(new DraggableCompositionDto(new ArrayList<>(List.of(left, right))), "group");
        first.setCenterMeX(200);
        first.setCenterMeY(200);
        // A JSON round trip gives the second slide an independent copy with the same ids. The
        // group moves 100 and the left child a further 30, and subAnimationTimes is set to 2.
        DraggableCompositionDto moved = MAPPER.readValue(MAPPER.writeValueAsString(first), DraggableCompositionDto.class);
        moved.setTranslateX(100);
        ((DraggableRectangleDto) moved.getChildren().get(0)).setTranslateX(30);
        SlideDto second = slide(moved);
        second.setSubAnimationTimes(2);
        open(List.of(), slide(first), second);

        DraggableComposition group = call(() -> (DraggableComposition) node("group"));
        assertEquals(List.of("left", "right"), group.getShapes().stream().map(Node::getId).toList());
        run(() -> handler().play());
        // A group offset strictly between 10 and 90 is partway toward 100, and the left child must
        // also have started its own move.
        waitUntil(() -> node("group").getNode().getTranslateX() > 10 && node("group").getNode().getTranslateX() < 90
                && ((ShapeView) ((DraggableComposition) node("group")).getShapes().get(0)).getNode().getTranslateX() > 0);
        waitUntil(() -> !canvas.isMouseTransparent());

        // (300, 170) lies on the left rectangle once shifted by 100 plus 30: x from 280 to 325 and
        // y from 150 to 195.
        click(300, 170);
        fire(EditorTest.edit, "放置底层");
        // After send to back, the canvas's shape children are the two rectangles themselves rather
        // than the group.
        assertEquals(List.of("left", "right"), call(() -> canvas.getChildren().filtered(n -> n instanceof ShapeView).stream().map(Node::getId).toList()));
        // Undo brings the group back, so deleting it then leaves no shapes on the canvas.
        run(() -> handler().undo());
        click(300, 170);
        fire(EditorTest.edit, "删除(CTRL+DEL)");
        assertTrue(call(() -> canvas.getChildren().filtered(n -> n instanceof ShapeView).isEmpty()));
    }

    @Test
    void compositionIsHitTurnedAndMovedWhereItsShapesAre() throws Exception {
        open(List.of(), slide(styled(new DraggableRectangleDto(100, 100, 150, 150), "other"),
                styled(new DraggableCompositionDto(new ArrayList<>(List.of(styled(new DraggableRectangleDto(300, 300, 345, 345), "left"),
                        styled(new DraggableRectangleDto(355, 355, 400, 400), "right")))), "group")));
        // A click on the separate rectangle must select only it, even though the group is also on
        // the canvas.
        click(120, 120);
        assertTrue(node("other").isSelected());
        assertFalse(node("group").isSelected());
        PivotCircle pivot = call(() -> (PivotCircle) ((Pane) node("group")).getChildren().filtered(n -> n instanceof PivotCircle).get(0));
        // The pivot sits midway across the children's span, (300 + 400) / 2 = 350 on each axis,
        // within 1.
        assertEquals(350, pivot.getCenterX(), 1);
        assertEquals(350, pivot.getCenterY(), 1);
        // The drag starts on the left rectangle and moves 100 to the left, so the group's offset
        // must fall below -50.
        drag(320, 320, 220, 320);
        assertTrue(dto(node("group")).getTranslateX() < -50);
    }

    /**
     * Looks up the anchor by the type's name and returns its centre in scene coordinates, so
     * anchors of different shapes can be compared directly.
     */
    static javafx.geometry.Point2D anchor(String shape, AnchorType type) throws Exception {
        return call(() -> {
            anchor.Anchor anchor = node(shape).getAnchor(type.name());
            return anchor.localToScene(anchor.getCenterX(), anchor.getCenterY());
        });
    }

    @Test
    void lineEndBoundToAnotherLineFollowsItAndIsSaved() throws Exception {
        // Line a ends at (200, 100) where line b starts, so one click in bind mode touches both
        // ends; which line becomes the source is read from the binding rather than assumed.
        open(List.of(), slide(styled(new DraggableLineDto(100, 100, 200, 100), "a"), styled(new DraggableLineDto(200, 100, 200, 250), "b")));
        run(() -> ((CheckBox) content(EditorTest.tool, text("anchor.bind.text"))).setSelected(true));
        click(200, 100);
        assertEquals(1, handler().getAnchors().size());
        AnchorBindDto binding = handler().getAnchors().iterator().next();
        assertNotEquals(binding.getSourceId(), binding.getTargetId());
        run(() -> ((CheckBox) content(EditorTest.tool, text("anchor.bind.text"))).setSelected(false));

        // moving the target moves the bound end, before and after saving and opening
        double[] grab = binding.getTargetId().equals("a") ? new double[] {150, 100} : new double[] {200, 175};
        // The second pass repeats the check after a save and reload, grabbing 40 pixels further
        // right because the first drag moved the line by that much.
        for (int i = 0; i < 2; i++) {
            double before = anchor(binding.getTargetId(), binding.getTargetType()).getX();
            drag(grab[0] + 40 * i, grab[1], grab[0] + 40 * (i + 1), grab[1]);
            // A 40 pixel drag must move the target anchor by more than 20, and the bound end must
            // then sit exactly on it.
            assertTrue(anchor(binding.getTargetId(), binding.getTargetType()).getX() > before + 20);
            assertEquals(anchor(binding.getTargetId(), binding.getTargetType()), anchor(binding.getSourceId(), binding.getSourceType()));
            File file = Files.createTempFile("bound", ".json").toFile();
            run(() -> handler().saveFile(file));
            // Clearing before loading means the bindings checked next come only from the file, and
            // they must equal the one original binding.
            run(() -> handler().clearSlides());
            run(() -> handler().loadFile(file));
            assertEquals(List.of(binding), List.copyOf(handler().getAnchors()));
        }
    }
}
