/*
 * Shows the signed-in user's account state and offers a password change and logout. On each show
 * it sets the app bar, fetches user info asynchronously into userInfo, and fills the name, status,
 * remaining days and due date through setInfo. The password dialog uses the stored userInfo to
 * check the old password before calling UserService. A NOTLOGIN reply from either service call
 * sends the user to the home view.
 */
package com.jalderel.animation.views;

import i18n.BundleLoader;

import app.auth.TokenManager;
import app.rest.Status;
import app.service.UserInfo;
import app.service.UserService;

import com.jalderel.animation.AnimationApplication;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.animation.BounceInRightTransition;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class UserinfoPresenter extends GluonPresenter<AnimationApplication> {

    ResourceBundle resources = BundleLoader.getBundle();

    @FXML
    private View userinfoView;

    @FXML
    private Label leftdays;

    @FXML
    private Text buystatus;

    @FXML
    private Text duedate;
    
    @FXML
    private Text userid;

    @FXML
    private Button buy;

    @FXML
    private Hyperlink modifypassword;

    @FXML
    private Hyperlink logout;
    
    /**
     * Set by each successful fetch on show. It stays null until a reply carries data, and the
     * password dialog rejects every attempt while it is null.
     */
    private UserInfo userInfo;

    public void initialize() {
        
    	userinfoView.setShowTransitionFactory(BounceInRightTransition::new);

        userinfoView.showingProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setTitleText(resources.getString("drawer.head.title"));
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e ->
                        MobileApplication.getInstance().getDrawer().open()));
                // Fetched on every show, so the displayed status follows the latest server data.
                UserService.getInstance().getUserInfo((t) -> {
                	if(t == null){
                		Toast toast = new Toast(resources.getString("response.fail.null"));
                		toast.show();
                		return;
                	}else if(t.getStatus() == Status.FAIL){
                		Toast toast = new Toast(t.getError());
                		toast.show();
                		return;
                	}else if(t.getStatus() == Status.NOTLOGIN){
                		MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
                		Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                		toast.show();
                		return;
                	}
                	
                	this.userInfo = t.getData();
                	
                	if(this.userInfo != null){
                		userid.setText(this.userInfo.getUserName());
                		// A null validTime selects trial mode counted from createTime; otherwise
                		// the validity time is used.
                		if(this.userInfo.getValidTime() == null){
                			setInfo(false, this.userInfo.getCreateTime());
                		}else{
                			setInfo(true, this.userInfo.getValidTime());
                		}
                	}
                	
                });
            }
        });
        
        buy.setOnAction((e) -> {
        	new Toast("under developing, please wait ...").show();
        });
        
        modifypassword.setOnAction((e) -> {
        	// A new dialog and new fields are built on every click, so no text carries over
        	// between openings.
        	Dialog dialog = new Dialog();

        	PasswordField oldPassword = new PasswordField();
        	oldPassword.setPromptText(resources.getString("userinfo.modifypassword.old"));
        	PasswordField newPassword = new PasswordField();
        	newPassword.setPromptText(resources.getString("dialog.login.password"));
        	PasswordField newPassword2 = new PasswordField();
        	newPassword2.setPromptText(resources.getString("dialog.login.password2"));
        	VBox vBox = new VBox(oldPassword, newPassword, newPassword2);
            vBox.setAlignment(Pos.CENTER);
            dialog.setContent(vBox);
            
            
            Button okButton = new Button(resources.getString("dialog.ok"));
            okButton.setOnAction((event) -> {
               // The old password is compared locally against the password held in the fetched
               // userInfo, not by the server.
               if(this.userInfo == null || oldPassword.getText() == null || !oldPassword.getText().equals(this.userInfo.getPassWord())){
            	   new Toast(resources.getString("userinfo.modifypassword.old.error")).show();
            	   return;
               }
               if(newPassword.getText() == null || newPassword.getText().trim().equals("")){
              		new Toast(resources.getString("dialog.login.password.error")).show();
              		return;
              	}
              	if(newPassword2.getText() == null || newPassword2.getText().trim().equals("")){
              		new Toast(resources.getString("dialog.login.password.error1")).show();
              		return;
              	}

              	if(!newPassword.getText().equals(newPassword2.getText())){
              		new Toast(resources.getString("dialog.login.password.error2")).show();
              		return;
              	}
              	
              	// The dialog is hidden right after the request is sent, without waiting; the
              	// outcome appears later as a toast from this callback.
              	UserService.getInstance().updatePassword(newPassword.getText(), (t) -> {
              		
              		if(t == null){
                		Toast toast = new Toast(resources.getString("response.fail.null"));
                		toast.show();
                		return;
                	}else if(t.getStatus() == Status.FAIL){
                		Toast toast = new Toast(t.getError());
                		toast.show();
                		return;
                	}else if(t.getStatus() == Status.NOTLOGIN){
                		MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
                		Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                		toast.show();
                		return;
                	}else{
                		Toast toast = new Toast(resources.getString("userinfo.modifypassword.success")+"-"+t.getData());
                		toast.show();
                		return;
                	}
              	});
              	
              	dialog.hide();
            });
            Button closeButton = new Button(resources.getString("dialog.close"));
            closeButton.setOnAction((event) -> {
               dialog.hide();
            });
            
            dialog.getButtons().addAll(okButton, closeButton);

            // Blocks until either button hides the dialog.
            dialog.showAndWait();
        });
        
        // The token is cleared before switching, so a view that checks token validity no longer
        // treats the user as signed in.
        logout.setOnAction((e) -> {
        	TokenManager.getInstance().clear();
        	MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
        });
    }
    
    /**
     * Sets buystatus first and then fills leftdays and duedate. A parse failure is caught and
     * printed, which leaves those two fields unchanged while the status text has already been
     * updated.
     */
    private void setInfo(boolean valid, String beginTime){
    	
    	// The trailing Z pattern letter expects a numeric zone offset such as +0000.
    	SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    	SimpleDateFormat sdf2 =new SimpleDateFormat("yyyy-MM-dd");
    	try {
    		if(valid){
    			buystatus.setText(resources.getString("userinfo.valid"));
        		Date begin = sdf.parse(beginTime);
        		// Math.abs gives the whole days between validTime and now whichever is later. For
        		// example, 10.5 days apart gives 10, and the due date becomes now plus 10 days.
        		long diffInMillies = Math.abs(begin.getTime() - System.currentTimeMillis());
        		long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
        		leftdays.setText(diff+"");
        		// The int product 1000*60*60*24 is 86,400,000, and it is widened to long when
        		// multiplied by diff, so large day counts do not overflow.
        		Date due = new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 24) * diff);
        		duedate.setText(sdf2.format(due));
    		}else{
    			buystatus.setText(resources.getString("userinfo.trial"));
        		Date begin = sdf.parse(beginTime);
        		long diffInMillies = Math.abs(System.currentTimeMillis() - begin.getTime());
        		// The trial lasts 30 days from creation. Created 12.3 days ago gives 12 days
        		// elapsed and 18 left; after 35 days it gives -5, which puts the due date 5 days
        		// in the past.
        		long diff = 30 - TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
        		leftdays.setText(diff+"");
        		Date due = new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 24) * diff);
        		duedate.setText(sdf2.format(due));
    		}

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
