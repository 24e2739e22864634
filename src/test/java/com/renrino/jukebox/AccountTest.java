/*
 * Drives the account screens under Robolectric against the JukeboxServer that AppTestBase starts.
 * Each test begins at the launcher, clicks real buttons and follows the started activities with
 * next, so every step checks which screen comes next. Field checks are read from the latest toast
 * right after the click, while server replies arrive on background threads and are awaited with
 * waitFor. The helpers chain: signUp registers an account and waits for the reply dialog,
 * loginScreen reaches the login form, and logIn fills in and submits it.
 */
package com.renrino.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renrino.jukebox.activities.DashboardActivity;
import com.renrino.jukebox.activities.LoginActivity;
import com.renrino.jukebox.activities.LoginSignupActivity;
import com.renrino.jukebox.activities.SignupActivity;
import com.renrino.jukebox.server.JukeboxServer;
import com.renrino.jukebox.service.MusicPlaybackService;
import com.renrino.jukebox.util.PrefHelper;
import com.renrino.jukebox.util.UserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Start, sign up, log in and log out, from the launcher.
 */
public class AccountTest extends AppTestBase {

    private static LoginSignupActivity launcher() {
        // setup() runs create, start and resume, so the launcher's login check in onCreate has
        // already run.
        return Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
    }

    private static void fill(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static void signUp(String email, String password) {
        LoginSignupActivity launcher = launcher();
        launcher.findViewById(R.id.btnSignup).performClick();
        SignupActivity signup = next(launcher, SignupActivity.class);
        fill(signup, R.id.name, "Ann");
        fill(signup, R.id.email, email);
        fill(signup, R.id.password, password);
        fill(signup, R.id.c_password, password);
        signup.findViewById(R.id.btnSignup).performClick();
        // Any AlertDialog counts as the reply, whatever its text.
        waitFor("the join reply", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private static LoginActivity loginScreen() {
        LoginSignupActivity launcher = launcher();
        launcher.findViewById(R.id.btnLogin).performClick();
        return next(launcher, LoginActivity.class);
    }

    private static void logIn(LoginActivity login, String email, String password) {
        fill(login, R.id.email, email);
        fill(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    private static int homeArtists(DashboardActivity dashboard) {
        RecyclerView artists = dashboard.findViewById(R.id.artist_list);
        // Waits until the home artist list has at least one row, then returns its count.
        waitFor("home artists", () -> artists.getAdapter().getItemCount() > 0);
        return artists.getAdapter().getItemCount();
    }

    @Test
    public void launcherOffersLoginAndSignupAndSkipsToDashboardWhenLoggedIn() {
        LoginSignupActivity launcher = launcher();
        launcher.findViewById(R.id.btnSignup).performClick();
        next(launcher, SignupActivity.class);
        launcher.findViewById(R.id.btnLogin).performClick();
        next(launcher, LoginActivity.class);

        // The second launch sees the saved login and starts the dashboard without showing its
        // buttons.
        UserHelper.setLogin(true, "start@example.com", false);
        LoginSignupActivity again = launcher();
        next(again, DashboardActivity.class);
        // isFinishing shows that the launcher called finish() in onCreate.
        assertTrue(again.isFinishing());
    }

    @Test
    public void signupChecksFieldsInOrderThenAsksToVerifyAndOpensLogin() {
        LoginSignupActivity launcher = launcher();
        launcher.findViewById(R.id.btnSignup).performClick();
        SignupActivity signup = next(launcher, SignupActivity.class);
        // Each row holds name, email, password, confirm password and the expected toast. Each row
        // passes every check before its expected one, which shows the checks run in this order.
        // For example, a blank email trims to empty, and a mixed-case address passes the pattern
        // and then fails on the empty password.
        String[][] cases = {
                {"", "", "", "", "Enter name"},
                {"Ann", " ", "pw", "pw", "Enter email"},
                {"Ann", "ann@", "pw", "pw", "Enter valid email"},
                {"Ann", "Ann@Example.com", "", "pw", "Enter password"},
                {"Ann", "ann@example.com", "pw", "", "Enter confirm password"},
                {"Ann", "ann@example.com", "pw", "px", "Confirm password doesn't match!"},
        };
        for (String[] c : cases) {
            // The same form is reused, so every field is refilled for each case.
            fill(signup, R.id.name, c[0]);
            fill(signup, R.id.email, c[1]);
            fill(signup, R.id.password, c[2]);
            fill(signup, R.id.c_password, c[3]);
            signup.findViewById(R.id.btnSignup).performClick();
            assertEquals(c[4], toast());
        }

        // Only the email and the confirm field change; name and password keep "Ann" and "pw" from
        // the last case.
        fill(signup, R.id.email, "Signup@Example.com");
        fill(signup, R.id.c_password, "pw");
        signup.findViewById(R.id.btnSignup).performClick();
        waitFor("the verify alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Verify email", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The neutral button leads on to the login form, and idle runs the posted work before next
        // checks the started activity.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        next(signup, LoginActivity.class);
        assertTrue(signup.isFinishing());

        // The same email again: the server's refusal is shown as it is.
        signup.findViewById(R.id.btnSignup).performClick();
        // The form still holds the values just registered, so this click submits the same address
        // again.
        waitFor("the refusal", () -> "This email is already registered".equals(toast()));
    }

    @Test
    public void loginChecksFieldsAndShowsTheServersRefusal() {
        LoginActivity login = loginScreen();
        logIn(login, "", "pw");
        assertEquals("Enter email", toast());
        logIn(login, "nobody@", "pw");
        assertEquals("Enter valid email", toast());
        logIn(login, "nobody@example.com", "");
        assertEquals("Enter password", toast());
        logIn(login, "nobody@example.com", "pw");
        // The server's message reaches the toast unchanged through LoginActivity's else branch.
        waitFor("the refusal", () -> "Invalid email or password".equals(toast()));
        // No login is saved when the server refuses.
        assertFalse(UserHelper.isLogin());
    }

    @Test
    public void loginSavesTheUserVerifiesTheSubscriptionAndOpensTheDashboard() {
        // Reserved characters in a value reach the server as typed.
        signUp("lee@example.com", "&secret");
        LoginActivity login = loginScreen();
        // The typed email differs in case and has a trailing space; the saved email read back
        // below is the normalized form.
        logIn(login, "Lee@Example.com ", "&secret");
        waitFor("the login", UserHelper::isLogin);
        assertEquals("lee@example.com", UserHelper.getEmail());
        DashboardActivity dashboard = next(login, DashboardActivity.class);
        // The dashboard reads the token in its onCreate, so it must match what the login saved.
        assertEquals(String.valueOf(UserHelper.getAccessToken()), DashboardActivity.accesstoken);

        // Unpaid: the subscription check leaves the user on the check1two catalog.
        waitFor("the subscription check", () -> !ShadowLog.getLogsForTag("checkSubscriptionStatus").isEmpty());
        assertFalse(PrefHelper.hasSubscription());
        // An unpaid user sees four home artists; the paid test below expects six.
        assertEquals(4, homeArtists(dashboard));
    }

    @Test
    public void paidLoginSeesTheWholeCatalog() {
        signUp("paid@example.com", "secret");
        // The account is marked paid after sign-up and before login, so the subscription check at
        // login finds it.
        JukeboxServer.markPaid("paid@example.com");
        LoginActivity login = loginScreen();
        logIn(login, "paid@example.com", "secret");
        waitFor("the subscription", PrefHelper::hasSubscription);
        // The first entry of PRODUCT_IDS is the monthly product.
        assertEquals(DashboardActivity.PRODUCT_IDS[0], PrefHelper.getSubscriptionId());
        assertEquals(6, homeArtists(next(login, DashboardActivity.class)));
    }

    @Test
    public void logoutReleasesPlaybackSignsOutOfFacebookClearsPrefsAndReturnsToLauncher() {
        DashboardActivity dashboard = startLoggedIn("fb@example.com");
        // The third flag is set so that log-out takes the path that logs "logOut" under the
        // LoginManager tag, which is checked at the end.
        UserHelper.setLogin(true, "fb@example.com", true);
        // Playback starts first, so the test can show that log-out releases the player.
        play(dashboard, 3, 0);

        dashboard.findViewById(R.id.logout).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Log Out of Jukebox?", ((TextView) dialog.findViewById(R.id.logout_msg)).getText().toString());
        // Cancel must close the dialog and leave the user logged in.
        dialog.findViewById(R.id.tv_dialog_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(UserHelper.isLogin());

        dashboard.findViewById(R.id.logout).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_logout).performClick();
        idle();
        // A null static player shows that playback was released.
        assertNull(MusicPlaybackService.mPlayer);
        assertFalse(UserHelper.isLogin());
        assertEquals("", UserHelper.getEmail());
        // The cleared preferences report -1 for the navigation state.
        assertEquals(-1, PrefHelper.getCurrentState());
        assertEquals("logOut", ShadowLog.getLogsForTag("LoginManager").get(0).msg);
        // Log-out returns to the launcher and finishes the dashboard.
        next(dashboard, LoginSignupActivity.class);
        assertTrue(dashboard.isFinishing());
    }
}
