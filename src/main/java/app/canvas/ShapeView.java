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

    public boolean handleMouse(MouseEvent event, Point2D previousMousePos);

    public DraggableObjectDto getDraggable();

    public List<Animation> buildTransitions(DraggableObjectDto draggable1, DraggableObjectDto draggable2, Duration duration, int direction);

    public Animation createEnterAnimation(Duration duration);

    public Animation createExitAnimation(Duration duration);

    public void setEditMode(EditMode editMode);

    public Node getNode();

    public void setBounds(int x, int y, int width, int height, boolean animate);

    public boolean intersectsBounds(int x, int y, int width, int height, boolean contain);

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
