package app.service;

/**
 * One point of a path traced from an image: type 0 move, 1 line, 4 close.
 */
public class ImagePathDto {

    private int type;
    private double x;
    private double y;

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
}
