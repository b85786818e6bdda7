/*
 * Runs account flows against the live application, started once by Fx.start, and its backend. The
 * flows are form checks and success paths for registering and logging in, the gallery and user
 * info views, changing the password, logging out, and what happens to a saved refresh token that
 * is refused or expired. Before each test the session and toasts are cleared, so every test begins
 * logged out. Helpers fill and press forms on the FX thread, and register() creates a fresh user
 * through UserService and logs it in through TokenManager, leaving a saved login behind. A view
 * counts as shown once a node with its id appears in the scene.
 */
package com.jalderel.animation.views;

import static com.jalderel.animation.Fx.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.auth.TokenManager;
import app.auth.TokenResponse;
import app.rest.Result;
import app.rest.Status;
import app.service.AnimationService;
import app.service.UserService;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.Fx;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import studio.StudioServer;

class AccountTest {

    /**
     * Static, so it keeps counting across tests; together with System.nanoTime it keeps every
     * generated user name distinct within a run.
     */
    private static int users = 0;

    @BeforeAll
    static void startAll() throws Exception {
        start();
    }

    @BeforeEach
    void loggedOut() throws Exception {
        // Drops the session a previous test's register() left, and clears earlier toasts before
        // this test's own toast checks.
        run(() -> TokenManager.getInstance().clear());
        clearToasts();
    }

    /** Fills a login or register form; a null captcha types the one shown. */
    private static void fill(FXMLLoader form, String name, String password, String password2, String captcha) throws Exception {
        // The loader must already have loaded its FXML, since all lookups start from its root.
        Parent root = form.getRoot();
        run(() -> {
            ((TextField) root.lookup("#username")).setText(name);
            ((PasswordField) root.lookup("#password")).setText(password);
            // Only the registration form has a second password field, so on the login form this
            // step is skipped.
            if (root.lookup("#password2") != null) {
                ((PasswordField) root.lookup("#password2")).setText(password2);
            }
            // Without a given captcha, the expected value is read from the controller's
            // expectedCaptcha field through Fx.field. Its checked exception can't leave the
            // lambda, so it is rethrown unchecked.
            try {
                ((TextField) root.lookup("#captchatxt")).setText(captcha != null ? captcha : (String) field(form.getController(), "expectedCaptcha"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void press(FXMLLoader form, String button) throws Exception {
        // The button is found by a CSS id selector such as "#registerButton" and fired on the FX
        // thread.
        run(() -> ((Button) ((Parent) form.getRoot()).lookup(button)).fire());
    }

    private static String register() throws Exception {
        String name = "user" + (++users) + System.nanoTime();
        // A successful registration returns "201" as its data. The login that follows makes this
        // user the current session, so callers get a logged-in user.
        assertEquals("201", Fx.<String>await(c -> UserService.registerUser(name, "pw", name, c)).getData());
        assertEquals(Status.SUCCESS, Fx.<TokenResponse>await(c -> TokenManager.getInstance().login(name, "pw", c)).getStatus());
        return name;
    }

    private static void showing(String view) throws Exception {
        // Polls until a node with the given id is in the scene, which is how these tests see that
        // the view has switched.
        waitUntil(() -> app.getScene().lookup("#" + view) != null);
    }

    @Test
    void registerChecksItsFieldsThenLogsIn() throws Exception {
        FXMLLoader logon = load("logon.fxml");
        // Each row is name, password, repeated password, captcha and the expected message key.
        // Each row breaks only the rule its key names; the last row does so by typing a fixed
        // captcha.
        String[][] wrong = {
                {"", "pw", "pw", null, "dialog.login.uername.error"},
                {"newcomer", "", "pw", null, "dialog.login.password.error"},
                {"newcomer", "pw", "", null, "dialog.login.password.error1"},
                {"newcomer", "pw", "px", null, "dialog.login.password.error2"},
                {"newcomer", "pw", "pw", "0000", "dialog.login.captcha.error"}};
        for (String[] form : wrong) {
            fill(logon, form[0], form[1], form[2], form[3]);
            press(logon, "#registerButton");
            toast(text(form[4]));
        }
        // register() has already created this name, so entering it again in the form is refused
        // with the taken-name message.
        String taken = register();
        fill(logon, taken, "pw", "pw", null);
        press(logon, "#registerButton");
        toast(text("dialog.register.failed2"));

        // The login left by register() is dropped and the view reset, so the successful
        // registration that follows must lead on to the gallery by itself.
        run(() -> TokenManager.getInstance().clear());
        run(() -> app.switchView("home"));
        fill(logon, "newcomer" + System.nanoTime(), "pw", "pw", null);
        press(logon, "#registerButton");
        showing("galleryView");
    }

    @Test
    void loginChecksItsFieldsAndPassword() throws Exception {
        String name = register();
        run(() -> TokenManager.getInstance().clear());
        FXMLLoader login = load("login.fxml");
        // Rows are name, password, captcha and the expected toast. The last row gives the right
        // name with a wrong password and expects the failure text followed by the invalid_grant
        // error.
        String[][] wrong = {
                {"", "pw", null, "dialog.login.uername.error"},
                {name, "", null, "dialog.login.password.error"},
                {name, "pw", "0000", "dialog.login.captcha.error"},
                {name, "bad", null, text("dialog.login.failed") + ":invalid_grant"}};
        for (String[] form : wrong) {
            fill(login, form[0], form[1], null, form[2]);
            press(login, "#loginButton");
            // Message keys contain a dot and are looked up with text(); the composed failure
            // message of the last row is compared as it stands.
            toast(form[3].contains(".") ? text(form[3]) : form[3]);
        }
        run(() -> app.switchView("home"));
        fill(login, name, "pw", null, null);
        press(login, "#loginButton");
        showing("galleryView");

        // a new start with the saved login skips the login screen
        java.lang.reflect.Field instance = TokenManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static singleton field to null makes the next TokenManager.getInstance()
        // start over, as on a fresh launch, so only the saved login can lead home to the gallery.
        instance.set(null, null);
        run(() -> app.switchView("home"));
        assertNotNull(find("#galleryView"));
    }

    @Test
    void galleryListsTheAnimationsNames() throws Exception {
        register();
        // The animation is stored for the new user, with one-byte arrays for its data.
        assertEquals(Status.SUCCESS, Fx.<String>await(c -> AnimationService.addAnimation("Sunrise", new byte[] {1}, new byte[] {2}, c)).getStatus());
        // Switching to another view first makes the switch to the gallery a real change of view.
        run(() -> app.switchView("userinfo"));
        run(() -> app.switchView("gallery"));
        // A new user owns only this animation, so the list must hold exactly its name.
        waitUntil(() -> ((ListView<?>) app.getScene().lookup("#animations")).getItems().equals(List.of("Sunrise")));
    }

    @Test
    void userInfoShowsTheTrial() throws Exception {
        String name = register();
        run(() -> app.switchView("gallery"));
        run(() -> app.switchView("userinfo"));
        // Once the user id text shows the name, the user info has arrived and the fields checked
        // below are filled.
        waitUntil(() -> name.equals(((Text) app.getScene().lookup("#userid")).getText()));
        assertEquals(text("userinfo.trial"), ((Text) find("#buystatus")).getText());
        assertEquals("30", ((Label) find("#leftdays")).getText());
        // A fresh account is on a 30-day trial, so the due date is today plus 30 days in the
        // view's yyyy-MM-dd form.
        String due = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        assertEquals(due, ((Text) find("#duedate")).getText());
    }

    @Test
    void changePasswordChecksOldAndNew() throws Exception {
        String name = register();
        run(() -> app.switchView("gallery"));
        run(() -> app.switchView("userinfo"));
        waitUntil(() -> name.equals(((Text) app.getScene().lookup("#userid")).getText()));
        Hyperlink modify = (Hyperlink) find("#modifypassword");
        // later queues the click without waiting for it, so the test can go on to find the dialog
        // it opens through dialog().
        later(modify::fire);
        Parent dialog = dialog();
        // The three password fields are taken in lookup order as old, new and repeated password.
        List<PasswordField> fields = call(() -> dialog.lookupAll(".password-field").stream().map(n -> (PasswordField) n).toList());
        Button ok = call(() -> (Button) dialog.lookupAll(".button").stream().filter(n -> ((Button) n).getText().equals(text("dialog.ok"))).findFirst().get());
        // Rows are old, new and repeated password plus the expected key; the first row gives a
        // wrong old password.
        String[][] wrong = {
                {"bad", "n1", "n1", "userinfo.modifypassword.old.error"},
                {"pw", "", "n1", "dialog.login.password.error"},
                {"pw", "n1", "", "dialog.login.password.error1"},
                {"pw", "n1", "n2", "dialog.login.password.error2"}};
        for (String[] form : wrong) {
            run(() -> {
                for (int i = 0; i < 3; i++) {
                    fields.get(i).setText(form[i]);
                }
                ok.fire();
            });
            toast(text(form[3]));
        }
        run(() -> {
            // After the last row the fields still hold "pw", "n1" and "n2", so setting the repeat
            // to "n1" makes a valid change.
            fields.get(2).setText("n1");
            ok.fire();
        });
        toast(text("userinfo.modifypassword.success"));
        // A successful change closes the dialog.
        assertFalse(call(() -> dialog.getScene().getWindow().isShowing()));
        // Afterwards the old password is refused and only the new one logs in.
        assertEquals(Status.FAIL, Fx.<TokenResponse>await(c -> TokenManager.getInstance().login(name, "pw", c)).getStatus());
        assertEquals(Status.SUCCESS, Fx.<TokenResponse>await(c -> TokenManager.getInstance().login(name, "n1", c)).getStatus());
    }

    @Test
    void logoutForgetsTheSavedLogin() throws Exception {
        register();
        // register() leaves the refresh token in this file of the private directory.
        File saved = new File(AnimationApplication.getPrivateeDir(), "refreshToken");
        assertTrue(saved.exists());
        run(() -> app.switchView("gallery"));
        run(() -> app.switchView("userinfo"));
        run(() -> ((Hyperlink) app.getScene().lookup("#logout")).fire());
        showing("loginView");
        assertFalse(saved.exists());
        // without a saved login no call is made
        assertEquals(Status.NOTLOGIN, Fx.<String>await(c -> TokenManager.getInstance().runWithToken(c, token -> c.onFinished(new Result<>(token)))).getStatus());
    }

    @Test
    void refusedSavedLoginIsForgotten() throws Exception {
        // Leaving for the logon view first lets the later switch home start the saved-login check
        // anew.
        run(() -> app.switchView("logon"));
        File saved = new File(AnimationApplication.getPrivateeDir(), "refreshToken");
        // Saves an unknown refresh token with an expiry record carrying the current time. The home
        // view tries this token and it is refused, so the app must fall back to the login view and
        // delete the file.
        Files.writeString(saved.toPath(), "unknown");
        Files.writeString(new File(AnimationApplication.getPrivateeDir(), "refreshExpiresIn").toPath(), "1800|" + System.currentTimeMillis());
        run(() -> app.switchView("home"));
        toast(text("response.fail.notlogin"));
        // Gives the app time to finish handling the refusal before the view and the file are
        // checked.
        Thread.sleep(1000);
        assertNotNull(find("#loginView"));
        assertFalse(saved.exists());
    }

    @Test
    void expiredLoginIsRefreshedOrEnds() throws Exception {
        // A second server in a temporary directory whose tokens last 1 second. Its ports of 0 are
        // settled when it starts, and getHttpPort reads the HTTP port in use.
        StudioServer shortLived = new StudioServer(Files.createTempDirectory("short")).tokenSeconds(1);
        shortLived.start(0, 0);
        String host = System.getProperty("studio.host");
        // Points the app at the short-lived server through this property; finally restores the
        // previous host and stops that server.
        System.setProperty("studio.host", "http://localhost:" + shortLived.getHttpPort());
        try {
            String name = register();
            // Waiting past the 1-second token life means this call succeeds only if the expired
            // token is refreshed.
            Thread.sleep(1500);
            assertEquals(name, await(UserService::getUserInfo).getData().getUserName());

            // With the session cleared and an unknown refresh token saved, the call ends as
            // NOTLOGIN.
            run(() -> TokenManager.getInstance().clear());
            Files.writeString(new File(AnimationApplication.getPrivateeDir(), "refreshToken").toPath(), "unknown");
            Files.writeString(new File(AnimationApplication.getPrivateeDir(), "refreshExpiresIn").toPath(), "1800|" + System.currentTimeMillis());
            assertEquals(Status.NOTLOGIN, await(UserService::getUserInfo).getStatus());

            run(() -> TokenManager.getInstance().clear());
            Files.writeString(new File(AnimationApplication.getPrivateeDir(), "refreshToken").toPath(), "unknown");
            // The same again with 0 in place of the current time in the expiry record, which also
            // ends as NOTLOGIN.
            Files.writeString(new File(AnimationApplication.getPrivateeDir(), "refreshExpiresIn").toPath(), "1800|0");
            assertEquals(Status.NOTLOGIN, await(UserService::getUserInfo).getStatus());
        } finally {
            System.setProperty("studio.host", host);
            shortLived.stop();
        }
    }
}
