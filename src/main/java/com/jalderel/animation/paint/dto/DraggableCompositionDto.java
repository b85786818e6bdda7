/*
 * Groups shapes. Its centre is the mean of its children's centres. Moving it to a point shifts
 * every child by the same offset, so their layout holds; nested groups recurse the same way.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of shapes that move together.
 */
public class DraggableCompositionDto extends DraggableObjectDto {
    private List<DraggableObjectDto> children = new ArrayList<>();

    public DraggableCompositionDto() {}

    public DraggableCompositionDto(List<DraggableObjectDto> children) {
        // The given list is kept, not copied, so later changes to it show in the group.
        this.children = children;
    }

    public List<DraggableObjectDto> getChildren() {
        return children;
    }

    @Override
    public void reCalculateByPivot(double x, double y) {
        // The centre is taken once before any child moves. Example: centre (10, 10) moved to (15,
        // 10) shifts a child centred at (0, 4) to (5, 4).
        XYDto center = findCenterXYDto();
        for (DraggableObjectDto child : children) {
            XYDto childCenter = child.findCenterXYDto();
            child.reCalculateByPivot(childCenter.getX() + x - center.getX(), childCenter.getY() + y - center.getY());
        }
    }

    /**
     * The mean of the children's centres.
     */
    @Override
    public XYDto findCenterXYDto() {
        if (children.isEmpty()) {
            // An empty group reports the origin, which also avoids dividing by zero.
            return new XYDto(0, 0);
        }
        double x = 0, y = 0;
        for (DraggableObjectDto child : children) {
            XYDto childCenter = child.findCenterXYDto();
            x += childCenter.getX();
            y += childCenter.getY();
        }
        return new XYDto(x / children.size(), y / children.size());
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        if(target instanceof DraggableCompositionDto){
            // Takes the other group's list object, so both groups share it afterwards.
            this.children=((DraggableCompositionDto)target).getChildren();
        }
    }
}
