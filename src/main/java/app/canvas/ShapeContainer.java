/*
 * Declares what a shape container supports: starting and continuing a drag in scene coordinates,
 * adding child anchors, a label, visibility, an animation dialog, and binding anchors by id and
 * type.
 */
package app.canvas;

import anchor.Anchor;
import anchor.AnchorType;

public interface ShapeContainer {

    public Anchor startDrag(Object source, double newCenterX, double newCenterY, double sceneX, double sceneY);

    public boolean dragTo(double sceneX, double sceneY);
    public void addChild(Anchor other);

    public void showAnimationDialog();
    public String getLabel();

    public void setVisible2(boolean visible);

    public void bindProperty(final String sourceId, final AnchorType sourceType, final String targetId, final AnchorType targetType);
}
