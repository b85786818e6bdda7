/*
 * Declares the slide editor: it holds the current SlideController and page, canvas size, scroll
 * and scale, undo and redo, file load, save and export, and anchor bindings made by id and
 * AnchorType. getAnchors returns a set of AnchorBindDto values.
 */
package app.canvas;

import animation.ChangeType;
import anchor.AnchorType;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.slide.SlideController;

import java.io.File;
import java.util.Set;

import javafx.scene.paint.Color;

public interface SlideEditor {
    void putSetting(String key, ChangeType value);

    void bindProperty(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType);

    Set<AnchorBindDto> getAnchors();

    SlideController getSlide();

    void clearSlides();

    void setSlide(SlideController slide);

    void setWidth(double width);

    void setHeight(double height);

    /**
     * The vertical scroll value comes before the horizontal one.
     */
    void setScroll(double vvalue, double hvalue);

    double getWidth();

    double getHeight();

    void setSlideAnimated(SlideController slide, boolean animated);

    /**
     * Sets three flags in one call: binding, path recording and rotation recording.
     */
    void setFlags(boolean bind, boolean recordPath, boolean recordRotate);

    void mirror();

    void setEditable(boolean editable);

    void resetView();

    void undo();

    void redo();

    void export();

    void recoverPath(String id);

    SlideController copySlide(SlideController current);

    void loadFile(File file);

    void saveFile(File file);

    void setPage(int page);

    int getPage();

    void setScale(double scaleX, double scaleY);

    Color getBackground();
}
