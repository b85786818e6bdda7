/*
 * Abstract base for every drawable shape that is turned to and from JSON. It holds the state all
 * shapes share: style, panel position, entry and exit animation settings, rotation history,
 * translation and flips. Subtypes keep their own coordinates, implement reCalculateByPivot and
 * findCenterXYDto against them, and extend recovery to copy them after the shared fields are
 * copied here.
 */
package com.jalderel.animation.paint.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * With WRAPPER_OBJECT each shape is written as a one-key object such as {"DraggableRectangleDto":
 * {...}}, and the key selects the class on reading. Renaming a registered name stops JSON that
 * uses the old name from being read.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
        @JsonSubTypes.Type(value=DraggableEllipseDto.class, name="DraggableEllipseDto"),
        @JsonSubTypes.Type(value=DraggableFreeDrawDto.class, name="DraggableFreeDrawDto"),
        @JsonSubTypes.Type(value=DraggableLineDto.class, name="DraggableLineDto"),
        @JsonSubTypes.Type(value=DraggableRectangleDto.class, name="DraggableRectangleDto"),
        @JsonSubTypes.Type(value=DraggableTextDto.class, name="DraggableTextDto"),
        @JsonSubTypes.Type(value=DraggableCompositionDto.class, name="DraggableCompositionDto"),
        @JsonSubTypes.Type(value=DraggableImageDto.class, name="DraggableImageDto"),
        @JsonSubTypes.Type(value=DraggableAnimationDto.class, name="DraggableAnimationDto")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class DraggableObjectDto {
    private String id;
    private int stroke;
    private String paint;
    private String strokePaint;
    private double width;
    private double panelX;
    private double panelY;
    private double centerMeX;
    private double centerMeY;
    private String inAnmtType;
    private String outAnmtType;
    private double inAnmtLen;
    private double outAnmtLen;

    // Starts empty rather than null for objects built in code, but setPaths or a JSON null can
    // still leave it null.
    private List<XYDto> paths = new ArrayList<>();
    // Rotations applied so far, in order; RotateDto.genRoates and genReverseRoates turn such a
    // list into JavaFX transforms.
    private List<RotateDto> hisRotates = new ArrayList<>();
    // May stay null; RotateDto.genRoate returns null for a null value.
    private RotateDto thisRotate;
    private double translateX;
    private double translateY;
    private boolean upDownFlip = false;
    private boolean leftRightFlip = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public String getPaint() {
        return paint;
    }

    public void setPaint(String paint) {
        this.paint = paint;
    }

    // Falls back to paint when no stroke paint is set, e.g. paint "RED" with no strokePaint reads
    // as "RED". JSON output and recovery both read through this getter, so the fallback value gets
    // written or copied as if it were set.
    public String getStrokePaint() {
        if(strokePaint==null)
            return  paint;
        return strokePaint;
    }

    public void setStrokePaint(String strokePaint) {
        this.strokePaint = strokePaint;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getPanelX() {
        return panelX;
    }

    public void setPanelX(double panelX) {
        this.panelX = panelX;
    }

    public double getPanelY() {
        return panelY;
    }

    public void setPanelY(double panelY) {
        this.panelY = panelY;
    }

    public double getCenterMeY() {
        return centerMeY;
    }

    public void setCenterMeY(double centerMeY) {
        this.centerMeY = centerMeY;
    }

    public double getCenterMeX() {
        return centerMeX;
    }

    public void setCenterMeX(double centerMeX) {
        this.centerMeX = centerMeX;
    }

    public List<XYDto> getPaths() {
        return paths;
    }

    public void setPaths(List<XYDto> paths) {
        this.paths = paths;
    }

    public String getInAnmtType() {
        return inAnmtType;
    }

    public void setInAnmtType(String inAnmtType) {
        this.inAnmtType = inAnmtType;
    }

    public String getOutAnmtType() {
        return outAnmtType;
    }

    public void setOutAnmtType(String outAnmtType) {
        this.outAnmtType = outAnmtType;
    }

    public double getInAnmtLen() {
        return inAnmtLen;
    }

    public void setInAnmtLen(double inAnmtLen) {
        this.inAnmtLen = inAnmtLen;
    }

    public double getOutAnmtLen() {
        return outAnmtLen;
    }

    public void setOutAnmtLen(double outAnmtLen) {
        this.outAnmtLen = outAnmtLen;
    }

    // In the shown subtypes this rewrites only the subtype's own coordinates so the shape's
    // reference point lands on (x, y). The shared fields such as translate and rotation are not
    // touched.
    public abstract void reCalculateByPivot(double x, double y);

    // Returns the reference point that reCalculateByPivot places: the middle for a rectangle, the
    // start point for text.
    public abstract XYDto findCenterXYDto();

    public List<RotateDto> getHisRotates() {
        return hisRotates;
    }

    public void setHisRotates(List<RotateDto> hisRotates) {
        this.hisRotates = hisRotates;
    }

    public RotateDto getThisRotate() {
        return thisRotate;
    }

    public void setThisRotate(RotateDto thisRotate) {
        this.thisRotate = thisRotate;
    }

    public double getTranslateX() {
        return translateX;
    }

    public void setTranslateX(double translateX) {
        this.translateX = translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    public void setTranslateY(double translateY) {
        this.translateY = translateY;
    }

    public boolean isUpDownFlip() {
        return upDownFlip;
    }

    public void setUpDownFlip(boolean upDownFlip) {
        this.upDownFlip = upDownFlip;
    }

    public boolean isLeftRightFlip() {
        return leftRightFlip;
    }

    public void setLeftRightFlip(boolean leftRightFlip) {
        this.leftRightFlip = leftRightFlip;
    }

    // Copies every shared field except id. paths, hisRotates and thisRotate are assigned as
    // references, so afterwards both objects share the same lists and RotateDto, and a change
    // through one shows in the other.
    public void recovery(DraggableObjectDto target){
        this.stroke=target.getStroke();
        this.paint=target.getPaint();
        this.strokePaint=target.getStrokePaint();
        this.width=target.getWidth();
        this.hisRotates=target.getHisRotates();
        this.thisRotate=target.getThisRotate();
        this.translateX=target.getTranslateX();
        this.translateY=target.getTranslateY();
        this.upDownFlip=target.isUpDownFlip();
        this.leftRightFlip=target.isLeftRightFlip();
        this.panelX=target.getPanelX();
        this.panelY=target.getPanelY();
        this.centerMeX=target.getCenterMeX();
        this.centerMeY=target.getCenterMeY();
        this.paths=target.getPaths();
        this.inAnmtType=target.getInAnmtType();
        this.outAnmtType=target.getOutAnmtType();
        this.inAnmtLen=target.getInAnmtLen();
        this.outAnmtLen=target.getOutAnmtLen();
    }
}
