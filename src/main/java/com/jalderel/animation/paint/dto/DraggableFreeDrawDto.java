/*
 * Free-hand stroke state stored as a list of points. The whole stroke moves by shifting every
 * point so its bounding-box center lands on a pivot, and it is restored by deep-copying another
 * stroke's points.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A free-hand stroke through its points.
 */
public class DraggableFreeDrawDto extends DraggableObjectDto {
    /**
     * Starts empty, so an instance made with no arguments has a usable list.
     */
    private List<XYDto> points = new ArrayList<>();

    public DraggableFreeDrawDto() {}

    public DraggableFreeDrawDto(List<XYDto> points) {
        // The given list itself is stored, not copied, so later changes to that list show up here.
        this.points = points;
    }

    public List<XYDto> getPoints() {
        return points;
    }

    @Override
    public void reCalculateByPivot(double x, double y) {
        // Every point moves by the same offset, so the bounding-box center lands on (x, y). For
        // example, points (0,0) and (10,4) have center (5,2); pivot (20,10) moves them by (15,8)
        // to (15,8) and (25,12).
        XYDto center = findCenterXYDto();
        for (XYDto point : points) {
            point.setX(point.getX() + x - center.getX());
            point.setY(point.getY() + y - center.getY());
        }
    }

    /**
     * The middle of the points' bounding box.
     */
    @Override
    public XYDto findCenterXYDto() {
        // An empty stroke reports (0,0) instead of bounds built from the infinite start values.
        if (points.isEmpty()) {
            return new XYDto(0, 0);
        }
        // The maxima start at -Double.MAX_VALUE, not Double.MIN_VALUE, because MIN_VALUE is the
        // smallest positive double.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (XYDto point : points) {
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
        }
        return new XYDto((minX + maxX) / 2D, (minY + maxY) / 2D);
    }

    @Override
    public void recovery(DraggableObjectDto target) {
        super.recovery(target);
        if(target instanceof DraggableFreeDrawDto){
            // New XYDto objects are made, so this stroke and the target never share mutable
            // points.
            this.points=new ArrayList<>();
            for (XYDto point : ((DraggableFreeDrawDto) target).getPoints()) {
                this.points.add(new XYDto(point.getX(), point.getY()));
            }
        }
    }
}
