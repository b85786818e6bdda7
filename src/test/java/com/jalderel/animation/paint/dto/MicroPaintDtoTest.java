/*
 * Checks the paint document DTOs without any UI, in three parts. The first is a Jackson round trip
 * of a slide holding one of each shape DTO, including a composition, an embedded animation that
 * carries its own slides, and an anchor binding set. The second is the scroll and duration
 * arithmetic of MicroPaintDto. The third checks that RotateDto's reverse rotations undo its
 * forward ones. Each test builds its own objects, so nothing is shared between them.
 */
package com.jalderel.animation.paint.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anchor.AnchorType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class MicroPaintDtoTest {

    /** Every shape DTO goes out under its type name and comes back as the same type and geometry. */
    @Test
    void everyShapeTypeSurvivesJson() throws Exception {
        // This slide ends up inside the animation DTO at index 7, so the round trip also has to
        // carry a whole MicroPaintDto nested inside a shape.
        SlideDto inner = new SlideDto();
        inner.setChildren(new ArrayList<>(List.of(new DraggableRectangleDto(1, 2, 3, 4))));
        // The order matters: after reading, index 6 is cast back to the composition and index 7 to
        // the animation.
        List<DraggableObjectDto> children = new ArrayList<>(Arrays.asList(
                new DraggableRectangleDto(10, 20, 30, 40),
                new DraggableEllipseDto(50, 60, 7, 8),
                new DraggableLineDto(1, 1, 9, 9),
                new DraggableFreeDrawDto(new ArrayList<>(List.of(new XYDto(0, 0), new XYDto(4, 6)))),
                new DraggableTextDto(5, 6, "hi"),
                new DraggableImageDto("user/a.png", 0, 0, 20, 10),
                new DraggableCompositionDto(new ArrayList<>(List.of(new DraggableEllipseDto(1, 1, 2, 2)))),
                new DraggableAnimationDto(3, 4, 100, 50, new MicroPaintDto(new ArrayList<>(List.of(inner))))));
        for (DraggableObjectDto child : children) {
            // Within this list the simple class name makes each id unique, so the id check after
            // reading ties each child to its place.
            child.setId(child.getClass().getSimpleName());
            child.setPaint("0x0000ffff");
        }
        SlideDto slide = new SlideDto();
        slide.setChildren(children);
        MicroPaintDto dto = new MicroPaintDto(new ArrayList<>(List.of(slide)));
        // After the round trip the binding set is compared with equals, which for a HashSet goes
        // through AnchorBindDto's own equals and hashCode.
        dto.setBindings(new HashSet<>(List.of(new AnchorBindDto("a", AnchorType.END, "b", AnchorType.START))));

        ObjectMapper mapper = new ObjectMapper();
        // The children are typed with the base DraggableObjectDto, so each concrete class can come
        // back only from type information written into the JSON.
        MicroPaintDto back = mapper.readValue(mapper.writeValueAsString(dto), MicroPaintDto.class);

        List<DraggableObjectDto> read = back.getSlides().get(0).getChildren();
        assertEquals(children.size(), read.size());
        for (int i = 0; i < children.size(); i++) {
            assertEquals(children.get(i).getClass(), read.get(i).getClass());
            assertEquals(children.get(i).getId(), read.get(i).getId());
            // Geometry is compared through each DTO's own centre calculation rather than field by
            // field.
            assertEquals(children.get(i).findCenterXYDto().getX(), read.get(i).findCenterXYDto().getX());
            assertEquals(children.get(i).findCenterXYDto().getY(), read.get(i).findCenterXYDto().getY());
        }
        assertEquals(DraggableEllipseDto.class, ((DraggableCompositionDto) read.get(6)).getChildren().get(0).getClass());
        MicroPaintDto embedded = ((DraggableAnimationDto) read.get(7)).getAnimation();
        assertEquals(DraggableRectangleDto.class, embedded.getSlides().get(0).getChildren().get(0).getClass());
        assertEquals(dto.getBindings(), back.getBindings());
    }

    /** Scroll values are saved relative to the first slide; durations add up and scale to the wanted length. */
    @Test
    void startValuesAndDurations() {
        SlideDto first = new SlideDto();
        first.setChildren(new ArrayList<>());
        first.setVvalue(0.2);
        first.setHvalue(0.3);
        SlideDto second = new SlideDto();
        second.setChildren(new ArrayList<>());
        second.setVvalue(0.5);
        second.setHvalue(0.6);
        second.setDuration(3);
        second.setDeleteDuration(1);
        MicroPaintDto dto = new MicroPaintDto(List.of(first, second));

        // The first slide becomes the origin, so its vvalue drops to 0. The second slide's values
        // become 0.5 − 0.2 = 0.3 and 0.6 − 0.3 = 0.3. The total counts the untouched first slide
        // as 4, as the last check below shows, plus 3 + 1 for the second, giving 8.
        dto.calculateStartVH();
        assertEquals(0, first.getVvalue());
        assertEquals(0.3, second.getVvalue(), 1e-9);
        assertEquals(0.3, second.getHvalue(), 1e-9);
        assertEquals(8, dto.getDuration());

        // A wanted length of 16 over the computed 8 scales each duration by 2, so 3 and 1 become 6
        // and 2. deStandardize also puts the scroll values back to their absolute 0.5 and 0.6.
        dto.setThisDuration(16);
        dto.deStandardize();
        assertEquals(0.5, second.getVvalue(), 1e-9);
        assertEquals(0.6, second.getHvalue(), 1e-9);
        assertEquals(6, second.getThisDuration());
        assertEquals(2, second.getThisDeleteDuration());
        assertEquals(24, dto.getTotalDuration());

        // A slide with nothing set still counts 4.
        MicroPaintDto unscrolled = new MicroPaintDto(List.of(new SlideDto()));
        unscrolled.calculateStartVH();
        assertEquals(4, unscrolled.getDuration());
    }

    /** Undoing the rotations in reverse order around their rotated pivots brings a point back. */
    @Test
    void reverseRotationsUndoTheRotations() {
        // The two rotations use different pivots and angles, so undoing them in the wrong order,
        // or about the unrotated pivots, would leave the point away from (20, 5).
        List<RotateDto> rotates = List.of(new RotateDto(new XYDto(10, 10), 90, true), new RotateDto(new XYDto(50, 0), 30, true));
        double[] point = {20, 5};
        // a node's transform list applies its last transform to a point first
        List<javafx.scene.transform.Rotate> forward = RotateDto.genRoates(rotates);
        for (int i = forward.size() - 1; i >= 0; i--) {
            // transform2DPoints reads and writes the same slot of the array, so the one point
            // moves in place.
            forward.get(i).transform2DPoints(point, 0, point, 0, 1);
        }
        for (javafx.scene.transform.Rotate rotate : RotateDto.genReverseRoates(rotates)) {
            rotate.transform2DPoints(point, 0, point, 0, 1);
        }
        assertEquals(20, point[0], 1e-9);
        assertEquals(5, point[1], 1e-9);
    }
}
