/*
 * Mutable bean for one outline segment: an int type code plus three coordinate pairs. Each field
 * has a plain getter and setter with no checks, so the type code is not validated and unset
 * coordinates stay 0.0. Which pairs matter for a given type is up to the code that reads the
 * segment.
 */
package app.service;

/**
 * One segment of a glyph outline: type 0 move, 1 line, 2 quad, 3 cubic, 4 close.
 */
public class PathPoint {

    private int type;
    private double x;
    private double y;
    private double x2;
    private double y2;
    private double x3;
    private double y3;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public double getX2() {
        return x2;
    }

    public void setX2(double x2) {
        this.x2 = x2;
    }

    public double getY2() {
        return y2;
    }

    public void setY2(double y2) {
        this.y2 = y2;
    }

    public double getX3() {
        return x3;
    }

    public void setX3(double x3) {
        this.x3 = x3;
    }

    public double getY3() {
        return y3;
    }

    public void setY3(double y3) {
        this.y3 = y3;
    }
}
