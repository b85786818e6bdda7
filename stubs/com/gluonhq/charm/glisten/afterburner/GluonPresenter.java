// Stand-in for Gluon Glisten's GluonPresenter (not served by any registry): only what this program calls.
package com.gluonhq.charm.glisten.afterburner;

import com.gluonhq.charm.glisten.application.MobileApplication;

/** Marker base class of the FXML presenters. */
public abstract class GluonPresenter<T extends MobileApplication> {
}
