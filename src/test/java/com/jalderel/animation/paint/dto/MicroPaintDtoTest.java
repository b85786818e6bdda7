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
        SlideDto inner = new SlideDto();
        inner.setChildren(new ArrayList<>(List.of(new DraggableRectangleDto(1, 2, 3, 4))));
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
            child.setId(child.getClass().getSimpleName());
            child.setPaint("0x0000ffff");
        }
        SlideDto slide = new SlideDto();
        slide.setChildren(children);
        MicroPaintDto dto = new MicroPaintDto(new ArrayList<>(List.of(slide)));
        dto.setBindings(new HashSet<>(List.of(new AnchorBindDto("a", AnchorType.END, "b", AnchorType.START))));

        ObjectMapper mapper = new ObjectMapper();
        MicroPaintDto back = mapper.readValue(mapper.writeValueAsString(dto), MicroPaintDto.class);

        List<DraggableObjectDto> read = back.getSlides().get(0).getChildren();
        assertEquals(children.size(), read.size());
        for (int i = 0; i < children.size(); i++) {
            assertEquals(children.get(i).getClass(), read.get(i).getClass());
            assertEquals(children.get(i).getId(), read.get(i).getId());
            assertEquals(children.get(i).findCenterXYDto().getX(), read.get(i).findCenterXYDto().getX());
            assertEquals(children.get(i).findCenterXYDto().getY(), read.get(i).findCenterXYDto().getY());
        }
        assertEquals(DraggableEllipseDto.class, ((DraggableCompositionDto) read.get(6)).getChildren().get(0).getClass());
        MicroPaintDto embedded = ((DraggableAnimationDto) read.get(7)).getAnimation();
        assertEquals(DraggableRectangleDto.class, embedded.getSlides().get(0).getChildren().get(0).getClass());
        assertEquals(dto.getBindings(), back.getBindings());
    }
}
