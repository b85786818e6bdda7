/*
 * One slide: its shapes, play and delete durations with optional rescaled overrides, a voice file
 * name, scroll offsets, a repeat count and a background colour name. MicroPaintDto calls
 * standardize and deStandardize to shift the scroll offsets and sets the overrides. Getters return
 * defaults for unset values.
 */
package com.jalderel.animation.paint.dto;

import java.util.ArrayList;
import java.util.List;

public class SlideDto {

    private List<DraggableObjectDto> children;
    /**
     * The defaults of 2 apply when the object is built in code or the JSON leaves the field out.
     */
    private double duration = 2d;
    private double deleteDuration = 2d;
    /**
     * 0 means no override, and the getter falls back to duration.
     */
    private double thisDuration = 0d;
    private double thisDeleteDuration = 0d;
    private String voiceFileName;
    private double vvalue;
    private double hvalue;
    private int subAnimationTimes = 1;
    private String backgroundColor = "PALEGOLDENROD";

    /**
     * A slide with null children keeps its offsets. deStandardize has the same guard, so the pair
     * stays symmetric. Example: vvalue 0.7 with start 0.2 becomes about 0.5 and returns to 0.7.
     */
    public void standardize(double startVvalue, double startHvalue){
        if(this.children==null)
            return;
        this.vvalue = this.vvalue - startVvalue;
        this.hvalue = this.hvalue - startHvalue;
    }

    public void deStandardize(double startVvalue, double startHvalue){
        if(this.children==null)
            return;
        this.vvalue = this.vvalue + startVvalue;
        this.hvalue = this.hvalue + startHvalue;
    }

    /**
     * When unset, returns a new empty list each call, so items added to it are not kept.
     */
    public List<DraggableObjectDto> getChildren() {
        if (children == null) {
            return new ArrayList<>();
        }
        return children;
    }

    public void setChildren(List<DraggableObjectDto> children) {
        this.children = children;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getDeleteDuration() {
        return deleteDuration;
    }

    public void setDeleteDuration(double deleteDuration) {
        this.deleteDuration = deleteDuration;
    }

    public String getVoiceFileName() {
        return voiceFileName;
    }

    public void setVoiceFileName(String voiceFileName) {
        this.voiceFileName = voiceFileName;
    }

    public double getVvalue() {
        return vvalue;
    }

    public void setVvalue(double vvalue) {
        this.vvalue = vvalue;
    }

    public double getHvalue() {
        return hvalue;
    }

    public void setHvalue(double hvalue) {
        this.hvalue = hvalue;
    }

    public int getSubAnimationTimes() {
        return subAnimationTimes;
    }

    public void setSubAnimationTimes(int subAnimationTimes) {
        this.subAnimationTimes = subAnimationTimes;
    }

    /**
     * With no override set, this reads the same as getDuration.
     */
    public double getThisDuration() {
        if(thisDuration==0)
            return duration;
        return thisDuration;
    }

    public void setThisDuration(double thisDuration) {
        this.thisDuration = thisDuration;
    }

    public double getThisDeleteDuration() {
        if(thisDeleteDuration==0)
            return deleteDuration;
        return thisDeleteDuration;
    }

    public void setThisDeleteDuration(double thisDeleteDuration) {
        this.thisDeleteDuration = thisDeleteDuration;
    }

    /**
     * A JSON null here reads as the same default colour name used by the field initializer.
     */
    public String getBackgroundColor() {
        if(this.backgroundColor==null){
            return "PALEGOLDENROD";
        }
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
