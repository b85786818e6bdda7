/*
 * Holds an embedded MicroPaintDto placed in a box given by its top-left start point, width and
 * height. The centre is start plus half the box. Moving by pivot sets start so that centre lands
 * on the point, keeping the size. recovery lets the superclass copy its part, then copies this
 * class's fields.
 */
package com.jalderel.animation.paint.dto;

/**
 * An embedded animation shown in the box at start with the given size.
 */
public class DraggableAnimationDto extends DraggableObjectDto {
    private double startX;
    private double startY;
    private double boxWidth;
    private double boxHeight;
    private MicroPaintDto animation;

    public DraggableAnimationDto() {}

    public DraggableAnimationDto(double startX, double startY, double boxWidth, double boxHeight, MicroPaintDto animation) {
        this.startX = startX;
        this.startY = startY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.animation = animation;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getBoxWidth() {
        return boxWidth;
    }

    public double getBoxHeight() {
        return boxHeight;
    }

    public MicroPaintDto getAnimation() {
        return animation;
    }

    @Override
    public void reCalculateByPivot(double x, double y) {
        // Example: a 40 by 20 box centred at (100, 50) gets start (80, 40).
        startX = x - boxWidth / 2D;
        startY = y - boxHeight / 2D;
    }

    @Override
    public XYDto findCenterXYDto() {
        return new XYDto(startX + boxWidth / 2D, startY + boxHeight / 2D);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // For any other subclass, only the superclass part is copied.
        if(target instanceof DraggableAnimationDto){
            DraggableAnimationDto t=(DraggableAnimationDto)target;
            this.startX=t.getStartX();
            this.startY=t.getStartY();
            this.boxWidth=t.getBoxWidth();
            this.boxHeight=t.getBoxHeight();
            // The animation reference is shared with target, not copied.
            this.animation=t.getAnimation();
        }
    }
}
