/*
 * Text shape anchored at a single start point. That point is both the pivot target and the
 * reported center. recovery copies the position and the text but leaves the dots list as it was.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import app.service.PathPoint;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class DraggableTextDto extends DraggableObjectDto {
    private double startX;
    private double startY;
    private String txt;
    /**
     * Package-private and never copied by recovery, so each object keeps its own list.
     */
    List<PathPoint> dots;

    public DraggableTextDto() {
    }

    public DraggableTextDto(double startX, double startY, String txt) {
        this.startX = startX;
        this.startY = startY;
        this.txt = txt;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public String getTxt() {
        return txt;
    }

    public List<PathPoint> getDots() {
        return dots;
    }

    public void setDots(List<PathPoint> dots) {
        this.dots = dots;
    }

    /**
     * A new, unbound snapshot of startX on each call, kept out of JSON.
     */
    @JsonIgnore
    public DoubleProperty getStartXProperty() {
        return new SimpleDoubleProperty(startX);
    }

    @JsonIgnore
    public DoubleProperty getStartYProperty() {
        return new SimpleDoubleProperty(startY);
    }

    @Override
    public void reCalculateByPivot(double x, double y) {
        // The start point serves as the anchor, so moving by pivot just sets it to (x, y).
        this.startX = x;
        this.startY = y;
    }

    @Override
    public XYDto findCenterXYDto() {
        return new XYDto(this.startX, this.startY);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        // Text and position are copied only from another text shape; for other types only the
        // shared fields change.
        if (target instanceof DraggableTextDto) {
            DraggableTextDto t = (DraggableTextDto) target;
            this.startX = t.getStartX();
            this.startY = t.getStartY();
            this.txt = t.getTxt();
        }
    }
}
