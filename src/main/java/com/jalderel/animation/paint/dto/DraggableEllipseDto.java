/*
 * Serializable state of an ellipse shape: center and radii, plus JavaFX property views of them
 * that are kept out of JSON. The shape moves by placing its center on a pivot, and its geometry
 * can be copied back from another ellipse state.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class DraggableEllipseDto extends DraggableObjectDto {
    private double centerX;
    private double centerY;
    private double radiusX;
    private double radiusY;

    public DraggableEllipseDto() {}

    public DraggableEllipseDto(double centerX, double centerY, double radiusX, double radiusY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public double getRadiusX() {
        return radiusX;
    }

    public double getRadiusY() {
        return radiusY;
    }

    /**
     * Each call returns a new property holding the current value; the property is not linked to
     * the field, so setting it leaves this DTO unchanged.
     */
    @JsonIgnore
    public DoubleProperty getCenterXProperty() {
        return new SimpleDoubleProperty(centerX);
    }

    @JsonIgnore
    public DoubleProperty getCenterYProperty() {
        return new SimpleDoubleProperty(centerY);
    }

    @JsonIgnore
    public DoubleProperty getRadiusXProperty() {
        return new SimpleDoubleProperty(radiusX);
    }

    @JsonIgnore
    public DoubleProperty getRadiusYProperty() {
        return new SimpleDoubleProperty(radiusY);
    }

    /**
     * The pivot becomes the new center and the radii stay the same, so a 5 by 3 ellipse at (10,10)
     * moved to pivot (40,25) is still 5 by 3.
     */
    @Override
    public void reCalculateByPivot(double x, double y) {
        centerX = x;
        centerY = y;
    }

    @Override
    public XYDto findCenterXYDto() {
        return new XYDto(centerX, centerY);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        // Common fields are restored first. Geometry is copied only when the target is also an
        // ellipse; otherwise only the base-class part changes.
        super.recovery(target);
        if(target instanceof DraggableEllipseDto){
            DraggableEllipseDto t=(DraggableEllipseDto)target;
            this.centerX=t.getCenterX();
            this.centerY=t.getCenterY();
            this.radiusX=t.getRadiusX();
            this.radiusY=t.getRadiusY();
        }
    }
}
