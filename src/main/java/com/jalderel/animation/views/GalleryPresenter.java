/*
 * Fills the gallery list each time its view is shown. It sets the app bar title and menu button,
 * asks AnimationService for the animation list, and on success replaces the list items with the
 * animation names. A not-logged-in reply switches to the home view with a toast, and a failure
 * shows the error; in both cases the list stays as it was.
 */
package com.jalderel.animation.views;

import i18n.BundleLoader;

import app.rest.Status;
import app.service.AnimationDto;
import app.service.AnimationService;

import com.jalderel.animation.AnimationApplication;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;

/**
 * The gallery: the names of the animations the server lists.
 */
public class GalleryPresenter extends GluonPresenter<AnimationApplication> {

    /**
     * Localized strings for the title and the messages.
     */
    ResourceBundle resources = BundleLoader.getBundle();

    @FXML
    private View galleryView;

    @FXML
    private ListView<String> animations;

    public void initialize() {
        // The listener runs on every showing, so the list is fetched again each time the gallery
        // opens.
        galleryView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setTitleText(resources.getString("drawer.gallery"));
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                AnimationService.listAnimations((t) -> {
                    if (t.getStatus() == Status.NOTLOGIN) {
                        MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
                        new Toast(resources.getString("response.fail.notlogin")).show();
                        return;
                    }
                    if (t.getStatus() == Status.FAIL) {
                        new Toast(t.getError()).show();
                        return;
                    }
                    // The list is cleared first so repeated showings do not duplicate names; the
                    // order follows the server's data.
                    animations.getItems().clear();
                    for (AnimationDto dto : t.getData()) {
                        animations.getItems().add(dto.getName());
                    }
                });
            }
        });
    }
}
