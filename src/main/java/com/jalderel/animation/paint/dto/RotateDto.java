/*
 * A single rotation by an angle around a pivot, plus helpers that turn lists of them into JavaFX
 * Rotate transforms. genRoates applies the list in order around the stored pivots.
 * genReverseRoates first writes into each element its pivot as moved by all earlier rotations,
 * then emits negated rotations from last to first around those moved pivots. The moved pivot is
 * stored in the RotateDto objects themselves, so calling the reverse helper changes the list
 * passed in.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.transform.Rotate;

public class RotateDto {

    private XYDto pivot;
    private XYDto rotatedPivot;
    private double angle;
    /**
     * Package-private. It is only stored and read through its accessors and is not used by the
     * transform helpers.
     */
    boolean isRotate = false;

    public RotateDto() {
    }

    public RotateDto(XYDto pivot, double angle, boolean isRotate) {
        this.pivot = pivot;
        this.angle = angle;
        this.isRotate = isRotate;
    }

    public XYDto getPivot() {
        return pivot;
    }

    public void setPivot(XYDto pivot) {
        this.pivot = pivot;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public boolean isRotate() {
        return isRotate;
    }

    public void setRotate(boolean rotate) {
        isRotate = rotate;
    }

    public XYDto getRotatedPivot() {
        return rotatedPivot;
    }

    public void setRotatedPivot(XYDto rotatedPivot) {
        this.rotatedPivot = rotatedPivot;
    }

    public static List<Rotate> genRoates(List<RotateDto> rotateDtoList) {
        List<Rotate> rsList = new ArrayList<>();
        if (rotateDtoList != null) {
            for (RotateDto dto : rotateDtoList) {
                // Every element needs a non-null pivot.
                rsList.add(new Rotate(dto.getAngle(), dto.getPivot().getX(), dto.getPivot().getY()));
            }
        }
        return rsList;
    }

    public static List<Rotate> genReverseRoates(List<RotateDto> rotateDtoList) {
        List<Rotate> rsList = new ArrayList<>();
        if (rotateDtoList != null) {
            // Must run before the loop below, which reads each element's rotatedPivot.
            initRotatePivot(rotateDtoList);
            // undo the rotations in reverse order around their already rotated pivots
            for (int i = rotateDtoList.size(); i > 0; i--) {
                RotateDto dto = rotateDtoList.get(i - 1);
                rsList.add(new Rotate(-dto.getAngle(), dto.getRotatedPivot().getX(), dto.getRotatedPivot().getY()));
            }
        }
        return rsList;
    }

    /**
     * Elements must be handled front to back. The pivot of element i is passed through rotations 0
     * to i-1, and each of those uses the rotatedPivot already set on it; the first element just
     * gets a copy of its own pivot.
     */
    private static void initRotatePivot(List<RotateDto> rotateDtoList) {
        for (int i = 0; i < rotateDtoList.size(); i++) {
            RotateDto dto = rotateDtoList.get(i);
            if (i == 0) {
                dto.setRotatedPivot(new XYDto(dto.getPivot().getX(), dto.getPivot().getY()));
            } else {
                XYDto rotated = rotatePivot(rotateDtoList.subList(0, i), dto.getPivot().getX(), dto.getPivot().getY());
                dto.setRotatedPivot(rotated);
            }
        }
    }

    /**
     * Example: one earlier rotation of 90 degrees around (0,0) maps pivot (1,0) to (0,1) with
     * JavaFX Rotate.
     */
    private static XYDto rotatePivot(List<RotateDto> subList, double x, double y) {
        double rx = x, ry = y;
        for (RotateDto dto : subList) {
            double[] originalPoints = new double[]{rx, ry};
            double[] rotatedPoints = new double[2];
            Rotate rotate = new Rotate(dto.getAngle(), dto.getRotatedPivot().getX(), dto.getRotatedPivot().getY());
            rotate.transform2DPoints(originalPoints, 0, rotatedPoints, 0, 1);
            rx = rotatedPoints[0];
            ry = rotatedPoints[1];
        }
        return new XYDto(rx, ry);
    }

    /**
     * Returns null for a null rotation, so a shape with no current rotation can pass its value
     * straight in.
     */
    public static Rotate genRoate(RotateDto dto) {
        if (dto == null)
            return null;
        return new Rotate(dto.getAngle(), dto.getPivot().getX(), dto.getPivot().getY());
    }
}
