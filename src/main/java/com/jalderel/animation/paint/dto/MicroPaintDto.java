/*
 * Top-level animation document: slides, anchor bindings, zoom scale, scroll offsets, timing and
 * the name of the background music. calculateStartVH records the first slide's scroll offsets,
 * shifts every slide to be relative to them and sums the duration. deStandardize shifts the slides
 * back and then rescales each slide's times to fit thisDuration. Getters replace zero or null
 * fields with defaults.
 */
package com.jalderel.animation.paint.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MicroPaintDto {
    private List<SlideDto> slides;
    private Set<AnchorBindDto> bindings;
    private double scaleX;
    private double scaleY;
    private double startVvalue;
    private double startHvalue;
    private double thisDuration;
    private double duration;
    private double totalDuration;
    private String backgroundMusic;

    public MicroPaintDto() {
    }

    public MicroPaintDto(List<SlideDto> slides) {
        this.slides = slides;
    }

    /**
     * If the first slide has children, its offsets become 0, 0 here. Running this again would then
     * store zero start offsets, and deStandardize could no longer restore the originals.
     */
    public void calculateStartVH() {
        // With null or empty slides nothing changes, and duration keeps its previous value.
        if (slides != null && slides.size() != 0) {
            startVvalue = slides.get(0).getVvalue();
            startHvalue = slides.get(0).getHvalue();
            duration = 0D;
            for (SlideDto slide : slides) {
                // Both offsets zero means there is nothing to shift.
                if (startVvalue != 0 || startHvalue != 0) {
                    slide.standardize(startVvalue, startHvalue);
                }
                // Example: two slides with the default 2 play and 2 delete seconds sum to 8.
                duration += slide.getDuration() + slide.getDeleteDuration();
            }
        }
    }

    /**
     * Unlike calculateStartVH, this needs slides to be non-null. It uses the stored start offsets,
     * so it must follow the calculateStartVH that set them.
     */
    public void deStandardize() {
        if (startVvalue != 0 || startHvalue != 0) {
            for (SlideDto slide : slides) {
                slide.deStandardize(startVvalue, startHvalue);
            }
        }
        calculateDuration();
    }

    /**
     * Example: slides (2 play, 2 delete) and (4, 2) give duration 10. With thisDuration 5 the
     * first slide gets 1 and 1 and the second gets 2 and 1. A thisDuration of 0 or equal to
     * duration leaves each slide's override values as they were.
     */
    public void calculateDuration() {
        duration = 0d;
        for (SlideDto slide : slides) {
            duration += slide.getDuration() + slide.getDeleteDuration();
        }
        for (SlideDto slide : slides) {
            if (thisDuration != 0 && thisDuration != duration) {
                slide.setThisDuration(slide.getDuration() / duration * thisDuration);
                slide.setThisDeleteDuration(slide.getDeleteDuration() / duration * thisDuration);
            }
        }
    }

    public List<SlideDto> getSlides() {
        return slides;
    }

    /**
     * When unset, each call returns a new empty set, so items added to it are not kept.
     */
    public Set<AnchorBindDto> getBindings() {
        if (bindings == null) {
            return new HashSet<>();
        }
        return bindings;
    }

    public void setBindings(Set<AnchorBindDto> bindings) {
        this.bindings = bindings;
    }

    /**
     * Zero counts as unset and reads as 1, and JSON output gets that 1.
     */
    public double getScaleX() {
        if (scaleX == 0) {
            return 1;
        }
        return scaleX;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public double getScaleY() {
        if (scaleY == 0) {
            return 1;
        }
        return scaleY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public double getStartVvalue() {
        return startVvalue;
    }

    public void setStartVvalue(double startVvalue) {
        this.startVvalue = startVvalue;
    }

    public double getStartHvalue() {
        return startHvalue;
    }

    public void setStartHvalue(double startHvalue) {
        this.startHvalue = startHvalue;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Zero means no target length, so the summed duration is used.
     */
    public double getThisDuration() {
        if (thisDuration == 0) {
            return duration;
        }
        return thisDuration;
    }

    public void setThisDuration(double thisDuration) {
        this.thisDuration = thisDuration;
    }

    /**
     * When unset this is three times the duration, e.g. 10 gives 30.
     */
    public double getTotalDuration() {
        if (totalDuration == 0) {
            return duration * 3;
        }
        return totalDuration;
    }

    public void setTotalDuration(double totalDuration) {
        this.totalDuration = totalDuration;
    }

    public String getBackgroundMusic() {
        return backgroundMusic;
    }

    public void setBackgroundMusic(String backgroundMusic) {
        this.backgroundMusic = backgroundMusic;
    }
}
