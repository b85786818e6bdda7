package app.canvas;

import anchor.Anchor;
import anchor.AnchorType;

public interface ShapeContainer {

    public Anchor createShape(Object shapeToConnect, double x, double y, double w, double h);

    public boolean containsPoint(double x, double y);
    public void addChild(Anchor other);

    public void clearSelection();
    public String getLabel();

    public void setVisible2(boolean visible);

    public void bindProperty(final String nameP1, final AnchorType typeP1, final String nameP2, final AnchorType typeP2);
}
