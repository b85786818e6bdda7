/*
 * Mutable 2D point with double coordinates that default to (0,0); it is used for stroke points and
 * shape centers.
 */
package com.jalderel.animation.paint.dto;

public class XYDto {
    private double x;
    private double y;

    public XYDto() {
    }

    public XYDto(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
