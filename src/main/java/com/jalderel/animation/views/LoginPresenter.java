/*
 * Drives the sign-in screen. Each time it is shown it sets the app bar title, and it jumps to the
 * gallery when a valid token already exists. Otherwise login checks the name, password and image
 * code locally, then passes the credentials to TokenManager and switches views when the reply is
 * not a failure. refreshCaptcha sets expectedCaptcha and renders it, applyNoise draws two bands
 * over that image, and login compares the typed code against the same field.
 */
package com.jalderel.animation.views;

import i18n.BundleLoader;

import app.auth.TokenManager;
import app.rest.Status;

import com.jalderel.animation.AnimationApplication;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.animation.BounceInRightTransition;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.Random;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class LoginPresenter extends GluonPresenter<AnimationApplication> {

    ResourceBundle resources = BundleLoader.getBundle();

    @FXML
    private View loginView;

    @FXML
    private TextField username;
    
    @FXML
    private TextField captchatxt;

    @FXML
    private PasswordField password;

    @FXML
    private Button loginButton;
    
    @FXML
    private Label orLabel;
    
    @FXML
    private Label title;

    @FXML
    private Button registerButton;
    
    @FXML
    private ImageView captcha;
    
    /**
     * Lowercase four-letter code that the captcha image currently shows; each refreshCaptcha call
     * replaces the code and the image together, so the two stay in step.
     */
    private String expectedCaptcha;

    public void initialize() {
        loginButton.setMaxWidth(Double.MAX_VALUE);

        registerButton.setMaxWidth(Double.MAX_VALUE);
        
        registerButton.setStyle("-fx-background-color: #ff0000; ");
        
        title.setMaxWidth(Double.MAX_VALUE);
        title.setFont(Font.font("Microsoft YaHei", 26));
        
        loginView.setShowTransitionFactory(BounceInRightTransition::new);

        // Runs on every show, not just the first, so coming back to this view with a still-valid
        // token redirects to the gallery again.
        loginView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setTitleText(resources.getString("drawer.head.title"));

                if (TokenManager.getInstance().isTokenValid()) {
                	MobileApplication.getInstance().switchView("gallery");
                }
            }
        });
        
        refreshCaptcha();
        
        captcha.setOnMouseClicked((e) -> {
        	refreshCaptcha();
        });
    }

    @FXML
    private void login(ActionEvent e) {
    	// Each failed local check shows a message and regenerates the captcha, so the next attempt
    	// always needs the new code.
    	if(username.getText() == null || username.getText().trim().equals("")){
    		new Toast(resources.getString("dialog.login.uername.error")).show();
    		refreshCaptcha();
    		return;
    	}
    	if(password.getText() == null || password.getText().trim().equals("")){
    		new Toast(resources.getString("dialog.login.password.error")).show();
    		refreshCaptcha();
    		return;
    	}
    	// The typed text is lowercased before the comparison, so "AbCd" matches the code "abcd";
    	// whitespace is not trimmed.
    	if(captchatxt.getText() == null || !captchatxt.getText().toLowerCase().equals(expectedCaptcha)){
    		new Toast(resources.getString("dialog.login.captcha.error")).show();
    		refreshCaptcha();
    		return;
    	}
        // The reply arrives asynchronously. A null reply or a FAIL status shows a message and
        // stays here; any other reply moves to the gallery.
        TokenManager.getInstance().login(username.getText(), password.getText(), (t) -> {
        	if(t == null){
        		Toast toast = new Toast(resources.getString("response.fail.null"));
        		toast.show();
        		return;
        	}
        	if(t.getStatus() == Status.FAIL){
        		Toast toast = new Toast(resources.getString("dialog.login.failed") + ":" + t.getError());
        		toast.show();
        		return;
        	}
        	MobileApplication.getInstance().switchView("gallery"); 
        });
    }

    @FXML
    private void register(ActionEvent e) {
    	MobileApplication.getInstance().switchView("logon"); 
    }
    
    
    private void refreshCaptcha(){
    	Random r = new Random();
    	// nextInt(26) yields 0 to 25, so each character lies in 'a' to 'z'.
    	char v1 = (char)('a' + r.nextInt(26));
    	char v2 = (char)('a' + r.nextInt(26));
    	char v3 = (char)('a' + r.nextInt(26));
    	char v4 = (char)('a' + r.nextInt(26));
    	expectedCaptcha = String.valueOf(v1)+String.valueOf(v2)+String.valueOf(v3)+String.valueOf(v4);
    	
    	javafx.scene.text.Text t = new javafx.scene.text.Text(expectedCaptcha);
        t.setFont(Font.font("Microsoft YaHei", 50));
    	// Null parameters use the default snapshot settings, whose white fill becomes the
    	// background that applyNoise later drops.
    	WritableImage img = t.snapshot(null, null);
    	captcha.setImage(applyNoise(img));
        captcha.setRotate(-2D);
    }
    
    /**
     * Copies the non-white pixels into a new image of the same size and paints two bands in
     * MEDIUMVIOLETRED. r1 and r2 are each 0 to 3. A pixel is in the first band when r1*y lies
     * between x-3-r1 and x+3+r1; with r1=2 at y=10 that covers x from 16 to 25. The second band
     * starts from the right edge, using r2 for its slope but r1 for its width. With r1=0 the first
     * band is the strip x 0 to 3.
     */
    private Image applyNoise(Image source) {
		Random r = new Random();
		int r1 = r.nextInt(4); 
		int r2 = r.nextInt(4);
		PixelReader pixelReader = source.getPixelReader();
		int w = (int) source.getWidth();
		int h = (int) source.getHeight();
		WritableImage image = new WritableImage(w, h);
		PixelWriter pixelWriter = image.getPixelWriter();
		
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				Color color = pixelReader.getColor(x, y);
				if ((r1 * y >= x - 3 - r1 && r1 * y < x + 3 + r1) || (w - r2 * y >= x - 3 -r1 && w - r2 * y < x + 3 + r1)) {					
					pixelWriter.setColor(x, y, Color.MEDIUMVIOLETRED);
				} else {					
					// Only exactly white pixels are skipped and left unwritten; the anti-aliased
					// edge pixels of the glyphs are still copied.
					if(!color.equals(Color.WHITE)){
						pixelWriter.setColor(x, y, color);
					}
				}
			}
		}
		return image;
	}
}
