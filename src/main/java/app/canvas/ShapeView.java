/*
 * Declares the contract for one shape on the canvas: selection and mouse handling, its JavaFX node
 * and DraggableObjectDto state, stroke and fill styling, anchors looked up and bound by a type
 * string, scaling, and edit mode. Animation comes from buildTransitions, which turns a previous
 * and a new DraggableObjectDto into a list of animations over a duration with a subTimes count,
 * and from separate enter and exit animations.
 */
package app.canvas;

import animation.EditMode;
import anchor.Anchor;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;

import javafx.animation.Animation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

public interface ShapeView {
    public String getLabel();

    public void setSelected(boolean selected);

    public boolean isSelected();

    public boolean handleMouse(MouseEvent event, Point2D screenPoint);

    public DraggableObjectDto getDraggable();

    public List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration duration, int subTimes);

    public Animation createEnterAnimation(Duration duration);

    public Animation createExitAnimation(Duration duration);

    public void setEditMode(EditMode editMode);

    public Node getNode();

    public void translateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite);

    /**
     * Takes the same arguments as translateBy, so a move can be tested before it is applied.
     */
    public boolean canTranslateBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite);

    public boolean isStrokeMode();

    public Color getColor();

    public double getOpacity();

    public double getStrokeWidth();

    public EditMode getEditMode();

    public void setStrokeStyle(Paint value, double width, boolean change);

    public void setFillStyle(Paint value, double width, boolean change);

    public void refresh();

    public Anchor getAnchor(String type);

    public void bindAnchor(String type, Anchor anchor);

    public void setScale(double scale);
}
