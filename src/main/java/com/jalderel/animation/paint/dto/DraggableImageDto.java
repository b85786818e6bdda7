/*
 * Describes an image by a path string and a box from a start corner to an end corner. The property
 * getters are left out of JSON. Each builds a new SimpleDoubleProperty from the current value, so
 * a binding to one does not follow later field changes, and writes to it never reach the fields.
 * Moving by pivot centres the box on the point and keeps its size.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * An image stored on the server (path) shown in the box start..end.
 */
public class DraggableImageDto extends DraggableObjectDto {
    private String path;
    private double startX;
    private double startY;
    private double endX;
    private double endY;

    public DraggableImageDto() {}

    public DraggableImageDto(String path, double startX, double startY, double endX, double endY) {
        this.path = path;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public String getPath() {
        return path;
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
        // A fresh property on every call, holding a copy of the value.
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
        // Half sizes keep their sign, so a box whose end lies left of or above its start stays
        // that way. Example: start (0, 0), end (40, 20), moved to (100, 100), gives start (80, 90)
        // and end (120, 110).
        double radiusX = (endX - startX) / 2D;
        double radiusY = (endY - startY) / 2D;
        startX = x - radiusX;
        endX = x + radiusX;
        startY = y - radiusY;
        endY = y + radiusY;
    }

    @Override
    public XYDto findCenterXYDto() {
        // Equal to the midpoint of start and end.
        return new XYDto(startX + (endX - startX) / 2D, startY + (endY - startY) / 2D);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // For any other subclass, only the superclass part is copied.
        if(target instanceof DraggableImageDto){
            DraggableImageDto t=(DraggableImageDto)target;
            this.path=t.getPath();
            this.startX=t.getStartX();
            this.startY=t.getStartY();
            this.endX=t.getEndX();
            this.endY=t.getEndY();
        }
    }
}
