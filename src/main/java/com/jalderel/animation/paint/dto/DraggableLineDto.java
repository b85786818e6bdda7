/*
 * A segment between start and end points. Its centre is the midpoint. Moving by pivot adds one
 * offset to both ends, so length and direction hold. The property getters are left out of JSON,
 * and each call wraps the current value in a new, independent property.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class DraggableLineDto extends DraggableObjectDto {
    private double startX;
    private double startY;
    private double endX;
    private double endY;

    public DraggableLineDto() {}

    public DraggableLineDto(double startX, double startY, double endX, double endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    @JsonIgnore
    public DoubleProperty getStartXProperty() {
        // Not linked to startX: later changes on either side are not seen by the other.
        return new SimpleDoubleProperty(startX);
    }

    @JsonIgnore
    public DoubleProperty getStartYProperty() {
        return new SimpleDoubleProperty(startY);
    }

    @JsonIgnore
    public DoubleProperty getEndXProperty() {
        return new SimpleDoubleProperty(endX);
    }

    @JsonIgnore
    public DoubleProperty getEndYProperty() {
        return new SimpleDoubleProperty(endY);
    }

    @Override
    public void reCalculateByPivot(double x, double y) {
        // Example: ends (0, 0) and (10, 4) have midpoint (5, 2); pivot (8, 2) gives dx 3 and dy 0,
        // so the ends become (3, 0) and (13, 4).
        double dx = x - (startX + endX) / 2D;
        double dy = y - (startY + endY) / 2D;
        startX += dx;
        endX += dx;
        startY += dy;
        endY += dy;
    }

    @Override
    public XYDto findCenterXYDto() {
        return new XYDto((startX + endX) / 2D, (startY + endY) / 2D);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // For any other subclass, only the superclass part is copied.
        if(target instanceof DraggableLineDto){
            DraggableLineDto t=(DraggableLineDto)target;
            this.startX=t.getStartX();
            this.startY=t.getStartY();
            this.endX=t.getEndX();
            this.endY=t.getEndY();
        }
    }
}
