/*
 * Robolectric tests that drive the app's sign-in screens end to end against a test backend. Each
 * test builds an activity, taps its views, then uses nextStarted to pick up the intent the screen
 * started and builds the next screen from it. Each test then asserts the signed-in user id, the
 * user stored in the database, preferences or the backend's state. setUp clears the static
 * database helpers so each test starts on an empty database, and settle runs after each test. The
 * helpers tap PIN keys, pick an organisation and call the authentication API directly, while
 * waitFor and nextStarted poll for answers that arrive asynchronously.
 */
package com.rennotia.practiceunite;

import static com.rennotia.practiceunite.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.outside.DashboardActivity_;
import com.rennotia.practiceunite.util.AuthUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import backend.Server;

/** Issue 6: sign-in, terms, access recovery, PINs, user switch, logout, developer tools, dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * The Robolectric application of the running test, set in setUp; tests use it for intents,
     * preferences and the shadow that records started activities.
     */
    private Application app;

    @After
    public void settle() throws Exception {
        // Runs after every test, before the next setUp clears the database helpers.
        TestBackend.settle();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's database helpers are static: without this, a test would see the database
        // of the test before it (each test has a new, empty one).
        com.rennotia.practiceunite.orm.DatabaseHelper old = ReflectionHelpers.getStaticField(App.class, "databaseHelper");
        // Closes the previous test's helper before its reference is dropped, so its connection is
        // not left open under the new database.
        if (old != null) old.close();
        ReflectionHelpers.setStaticField(App.class, "databaseHelper", null);
        // ORMLite's OpenHelperManager keeps its own static helper and use count; clearing both
        // makes the next request create a helper for the new database instead of handing back the
        // closed one.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        // Called once the helpers are cleared; the tests below read the backend's state through
        // TestBackend.server().
        TestBackend.useIn(app);
    }

    // ---- 1. sign in ---------------------------------------------------------------------------

    @Test
    public void accessCodeSignInPassesTermsAndPinToHome() {
        // launchLogin idles the main looper, so the organisation list may still be loading;
        // chooseOrganisation waits for it.
        LoginActivity login = launchLogin();
        chooseOrganisation(login, 1);
        // In these tests this code signs in user 101, whose PIN is 1234.
        login.accessCodeEditText.setText("AC1001");
        login.findViewById(R.id.login_button).performClick();

        // Robolectric only records started activities and does not launch them, so each next
        // screen is built by hand from the recorded intent.
        Intent terms = nextStarted(TermsActivity_.class);
        TermsActivity_ termsScreen = Robolectric.buildActivity(TermsActivity_.class, terms).setup().get();
        termsScreen.findViewById(R.id.acceptButton).performClick();

        Intent pin = nextStarted(EnterPasswordActivity_.class);
        EnterPasswordActivity_ pinScreen = Robolectric.buildActivity(EnterPasswordActivity_.class, pin).setup().get();
        typePin(pinScreen, "1234");

        nextStarted(HomeActivity_.class);
        // A user id of 0 means nobody is signed in; 101 is the user that AC1001 belongs to.
        assertEquals(101, App.getUserId(app));
        assertTrue(AuthUtil.hasUser(App.getDatabaseHelper()));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = launchLogin();
        chooseOrganisation(login, 1);
        // Switches the screen to the username and password form.
        login.findViewById(R.id.login_switch_ad).performClick();
        login.usernameEditText.setText("amorgan");
        login.passwordEditText.setText("wrong");
        login.findViewById(R.id.ad_login_button).performClick();

        // The toast appears only after the server answers, so the test polls for it.
        waitFor(() -> "Invalid username or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, App.getUserId(app));
    }

    @Test
    public void emptyAccessCodeIsRefused() {
        LoginActivity login = launchLogin();
        // Called directly without choosing an organisation; a code of only spaces is refused at
        // once with a toast, so no wait is needed.
        login.loginWithAccessCode("  ");
        assertEquals("Please, enter your access code!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLoginReturnLinkSignsIn() throws Exception {
        LoginActivity login = launchLogin();
        chooseOrganisation(login, 1);
        // What the browser does with the page openWebLogin opens: the form posts the user's
        // credentials and the server answers with a redirect to the app's return link.
        String page = TestBackend.url() + "/hosp-login/1";
        HttpsURLConnection post = (HttpsURLConnection) new URL(page).openConnection();
        // Redirects are turned off so the 302 and its Location header can be read; following them
        // would try to open the app's custom-scheme link.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        // The header carries the app's return-link scheme, which the server puts into the
        // redirect.
        post.setRequestProperty("UH-AUTH-REDIRECT", app.getString(R.string.access_code_scheme));
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("username=amorgan&password=Morgan%232024".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        String location = post.getHeaderField("Location");
        assertEquals("practiceunite://login?access_code=AC1001", location);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        // Opening LoginActivity with the return link makes it sign in with the code in the link,
        // so the terms screen starts next.
        Robolectric.buildActivity(LoginActivity.class, link).setup();
        nextStarted(TermsActivity_.class);
    }

    // ---- 2. terms -----------------------------------------------------------------------------

    @Test
    public void declinedTermsSignNobodyIn() throws Exception {
        // checkAccessCode supplies the user JSON that the terms screen takes, without going
        // through the login screen.
        Intent terms = TermsActivity_.intentBuilder(app).userJson(checkAccessCode("AC1001")).get();
        TermsActivity_ screen = Robolectric.buildActivity(TermsActivity_.class, terms).setup().get();
        screen.findViewById(R.id.declineButton).performClick();
        // Declining finishes the screen and leaves the user id at 0.
        assertTrue(screen.isFinishing());
        assertEquals(0, App.getUserId(app));
    }

    // ---- 4. server PIN ------------------------------------------------------------------------

    @Test
    public void userWithoutPinSetsOneOnTheServer() throws Exception {
        // AC1002 belongs to a user with no PIN, so accepting the terms leads to
        // SetPasswordActivity_ rather than the PIN entry screen.
        Intent terms = TermsActivity_.intentBuilder(app).userJson(checkAccessCode("AC1002")).get();
        TermsActivity_ termsScreen = Robolectric.buildActivity(TermsActivity_.class, terms).setup().get();
        termsScreen.findViewById(R.id.acceptButton).performClick();

        Intent set = nextStarted(SetPasswordActivity_.class);
        SetPasswordActivity_ screen = Robolectric.buildActivity(SetPasswordActivity_.class, set).setup().get();
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText("2468");
        ((EditText) screen.findViewById(R.id.confirmPasswordEditText)).setText("2469");
        // Acts like a tap on the done menu item.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // 2468 and 2469 differ, so the screen refuses them and starts nothing.
        assertEquals("PIN confirmation doesn't match PIN you entered first", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.confirmPasswordEditText)).setText("2468");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        nextStarted(HomeActivity_.class);
        assertEquals(102, App.getUserId(app));
        // The PIN is stored as its App.sha1Hash value, not as typed.
        assertEquals(App.sha1Hash("2468"), AuthUtil.getCurrentUser(App.getDatabaseHelper()).getPin());
        // The server keeps it: the next sign-in answers with the PIN.
        assertTrue(checkAccessCode("AC1002").contains("\"pin\":\"2468\""));
    }

    @Test
    public void threeWrongPinsLockOutAndLogOut() throws Exception {
        // TestBackend.signIn stores the user without going through the screens; an intent with no
        // extras opens the PIN screen in its default mode.
        TestBackend.signIn(app, "AC1003");
        EnterPasswordActivity_ screen = Robolectric.buildActivity(EnterPasswordActivity_.class,
                EnterPasswordActivity_.intentBuilder(app).get()).setup().get();
        typePin(screen, "0000");
        typePin(screen, "0000");
        typePin(screen, "0000");

        // The lock-out dialog comes after asynchronous work, so the test polls for its title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Access Denied".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(0, App.getUserId(app));
        // After the lock-out the stored user is gone from the database as well as signed out.
        assertFalse(AuthUtil.hasUser(App.getDatabaseHelper()));
        // The server ended the session: a sync with the old code is refused.
        waitFor(() -> !TestBackend.server().signedIn("AC1003"));
    }

    @Test
    public void timeoutPinKeepsCountOfWrongTriesUntilTheRightOne() throws Exception {
        TestBackend.signIn(app, "AC1001");
        EnterPasswordActivity_ screen = Robolectric.buildActivity(EnterPasswordActivity_.class,
                EnterPasswordActivity_.intentBuilder(app).get()).setup().get();
        typePin(screen, "9999");
        // One wrong PIN out of three allowed tries leaves 2.
        assertEquals(2, AuthUtil.getCurrentUser(App.getDatabaseHelper()).getPasswordAttemptsLeft());

        typePin(screen, "1234");
        assertTrue(screen.isFinishing());
        // The right PIN finishes the screen and resets the count to 3.
        assertEquals(3, AuthUtil.getCurrentUser(App.getDatabaseHelper()).getPasswordAttemptsLeft());
        assertEquals(101, App.getUserId(app));
    }

    @Test
    public void threeWrongPinsForAStoredUserRemoveIt() throws Exception {
        TestBackend.signIn(app, "AC1001");
        // The id is read before logout, which clears the current user but keeps the stored one.
        int userId = AuthUtil.getCurrentUser(App.getDatabaseHelper()).id;
        AuthUtil.logout(App.getDatabaseHelper());
        EnterPasswordActivity_ screen = Robolectric.buildActivity(EnterPasswordActivity_.class,
                EnterPasswordActivity_.intentBuilder(app).loginMode(EnterPasswordActivity2.LoginMode.LOGIN_EXISTING_USER)
                        .userId(userId).get()).setup().get();
        for (int i = 0; i < 3; i++) typePin(screen, "0000");

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Access Denied".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Three wrong PINs in this mode delete the stored user.
        assertFalse(AuthUtil.hasUser(App.getDatabaseHelper()));
        // Confirming the dialog returns to the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nextStarted(LoginActivity.class);
    }

    // ---- 3. access recovery, request access, login help --------------------------------------

    @Test
    public void forgotPinRecoversTheAccessCodeByOtp() throws Exception {
        TestBackend.signIn(app, "AC1001");
        EnterPasswordActivity_ pinScreen = Robolectric.buildActivity(EnterPasswordActivity_.class,
                EnterPasswordActivity_.intentBuilder(app).get()).setup().get();
        pinScreen.findViewById(R.id.resetPinButton).performClick();

        Intent flow = nextStarted(RequestAccessFlowActivity_.class);
        RequestAccessFlowActivity_ screen = Robolectric.buildActivity(RequestAccessFlowActivity_.class, flow).setup().get();
        // Next is tapped once before the e-mail is filled and once after; the flipper reaches step
        // 1 only after the second tap and the server's answer.
        screen.findViewById(R.id.next_button).performClick();
        ((EditText) screen.findViewById(R.id.email)).setText("alice.morgan@riverside.example");
        screen.findViewById(R.id.next_button).performClick();
        waitFor(() -> screen.stepFlipper.getDisplayedChild() == 1);
        // Chooses e-mail as the way to receive the one-time code.
        screen.findViewById(R.id.ll_email).performClick();
        screen.findViewById(R.id.send_otp_button).performClick();
        // Step 2 is the code entry step, shown once the code has been sent.
        waitFor(() -> screen.stepFlipper.getDisplayedChild() == 2);

        ((EditText) screen.findViewById(R.id.otp_input)).setText(Server.lastOtp("101"));
        screen.findViewById(R.id.verify_button).performClick();
        // The stored user has the same code: its PIN screen opens for it.
        Intent next = nextStarted(EnterPasswordActivity_.class);
        // The PIN screen opens for the user already stored on the device, not as a new sign-in.
        assertEquals(EnterPasswordActivity2.LoginMode.LOGIN_EXISTING_USER, next.getSerializableExtra("loginMode"));
    }

    @Test
    public void requestAccessFormReachesTheServer() {
        // The organisation is built locally and passed as the screen's extra, so no organisation
        // list is needed.
        Hospital hospital = new Hospital();
        hospital.id = 1;
        hospital.name = "Riverside General Hospital";
        Intent intent = new Intent(app, RequestAccessActivity_.class).putExtra("hospital", hospital);
        RequestAccessActivity_ screen = Robolectric.buildActivity(RequestAccessActivity_.class, intent).setup().get();
        screen.findViewById(R.id.sendButton).performClick();
        // An empty form is refused before anything is sent.
        assertEquals("Oops. Please, fill all required fields", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.firstNameField)).setText("Gina");
        ((EditText) screen.findViewById(R.id.lastNameField)).setText("Hart");
        ((EditText) screen.findViewById(R.id.emailField)).setText("gina.hart@riverside.example");
        screen.findViewById(R.id.sendButton).performClick();
        // Confirms the dialog shown after the request is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        nextStarted(LoginActivity.class);
        // The backend records access requests per organisation; this one went to organisation 1.
        assertTrue(TestBackend.server().accessRequests(1).contains("gina.hart@riverside.example"));
    }

    @Test
    public void requestAccessButtonOpensTheOrganisationsPage() throws Exception {
        LoginActivity login = launchLogin();
        chooseOrganisation(login, 1);
        login.findViewById(R.id.request_access_button).performClick();
        // The browser intent has no component, which nextStarted needs, so it is read straight
        // from the shadow.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        // The page must hold the form that posts the request for organisation 1.
        assertTrue(new String(com.rennotia.practiceunite.misc.ServerApi.readAllBytes(page.getInputStream()), StandardCharsets.UTF_8).contains("/api.php/hospital/1/request-access"));
    }

    @Test
    public void requestAccessWithoutOrganisationOpensLoginHelp() throws Exception {
        LoginActivity login = launchLogin();
        // With no organisation chosen, the button opens the login help screen instead of a web
        // page.
        login.findViewById(R.id.request_access_button).performClick();
        Intent help = nextStarted(LoginHelpActivity.class);
        LoginHelpActivity screen = Robolectric.buildActivity(LoginHelpActivity.class, help).setup().get();
        assertTrue(screen.messageView.getText().toString().contains("Request Access"));
        // Its links: the organisations to request access to, and the web sign-in with the app's return link.
        assertTrue(openHelpLink(screen, "Request Access").contains("/access-request/mobile/1"));
        assertTrue(openHelpLink(screen, "Log in to Connect-A-Doc").contains("name=\"redirect\" value=\"practiceunite\""));
    }

    // ---- 4. local password --------------------------------------------------------------------

    @Test
    public void localPasswordAskedOnHomeIsSetThenUnlocksTheStoredUser() throws Exception {
        // LC2001 belongs to the organisation whose sync settings ask for a local PIN.
        TestBackend.signIn(app, "LC2001");
        // The organisation's sync settings ask for a new local PIN ("pin") of pin_digits_min/max.
        Robolectric.buildActivity(HomeActivity_.class, HomeActivity_.intent(app).get()).setup();
        SetLocalPasswordActivity_ local = Robolectric.buildActivity(SetLocalPasswordActivity_.class,
                nextStarted(SetLocalPasswordActivity_.class)).setup().get();
        // The old PIN field is hidden because no local PIN exists yet.
        assertEquals(View.GONE, local.findViewById(R.id.oldPasswordEditText).getVisibility());
        ((EditText) local.findViewById(R.id.passwordEditText)).setText("12");
        ((EditText) local.findViewById(R.id.confirmPasswordEditText)).setText("12");
        local.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // Two digits are fewer than the organisation's minimum, so the screen refuses them.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PIN must be minimum"));
        ((EditText) local.findViewById(R.id.passwordEditText)).setText("135790");
        ((EditText) local.findViewById(R.id.confirmPasswordEditText)).setText("135790");
        local.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // Saving records the digit limits and clears the "pin" preference that asked for a new
        // PIN.
        assertTrue(App.hasPasswordDigitsConfigured());
        assertEquals("", App.getStringPref("pin", "", app));

        User user = AuthUtil.getCurrentUser(App.getDatabaseHelper());
        // The local unlock screen takes EnterPasswordActivity.LoginMode, not the
        // EnterPasswordActivity2 one used by the server PIN screens.
        EnterLocalPasswordActivity_ unlock = Robolectric.buildActivity(EnterLocalPasswordActivity_.class,
                EnterLocalPasswordActivity_.intentBuilder(app).loginMode(EnterPasswordActivity.LoginMode.LOGIN_EXISTING_USER)
                        .userId(user.id).get()).setup().get();
        typePin(unlock, "135790");
        nextStarted(HomeActivity_.class);
        assertEquals(201, App.getUserId(app));
    }

    // ---- 5. switch stored user ----------------------------------------------------------------

    @Test
    public void storedUserIsSwitchedToFromTheLoginScreen() throws Exception {
        TestBackend.signIn(app, "AC1001");
        // With the session ended, the login screen offers the stored users.
        AuthUtil.logout(App.getDatabaseHelper());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        // Lets the login screen finish its posted work before the users button is tapped.
        ShadowLooper.idleMainLooper();
        login.findViewById(R.id.users_list).performClick();

        Intent users = nextStarted(UsersActivity_.class);
        UsersActivity_ list = Robolectric.buildActivity(UsersActivity_.class, users).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        // Only the user of AC1001 is stored, so the list has one row once the adapter is set.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // The RecyclerView has no window, so it has no child rows until it is measured and laid
        // out by hand.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).performClick();

        Intent pin = nextStarted(EnterPasswordActivity_.class);
        EnterPasswordActivity_ pinScreen = Robolectric.buildActivity(EnterPasswordActivity_.class, pin).setup().get();
        typePin(pinScreen, "1234");
        nextStarted(HomeActivity_.class);
        assertEquals(101, App.getUserId(app));
    }

    // ---- 6. log out ---------------------------------------------------------------------------

    @Test
    public void logoutFromSettingsEndsTheSession() throws Exception {
        TestBackend.signIn(app, "AC1001");
        // Checks first that the server counts the session as open.
        assertTrue(TestBackend.server().signedIn("AC1001"));
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class,
                SettingsActivity_.intent(app).get()).setup().get();
        settings.findViewById(R.id.logout_button).performClick();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        nextStarted(LoginActivity.class);
        assertEquals(0, App.getUserId(app));
        // The stored user stays for the users list; the server session ends.
        assertTrue(AuthUtil.hasUser(App.getDatabaseHelper()));
        waitFor(() -> !TestBackend.server().signedIn("AC1001"));
    }

    @Test
    public void resetFromTheUsersListWipesTheDevice() throws Exception {
        TestBackend.signIn(app, "AC1001");
        AuthUtil.logout(App.getDatabaseHelper());
        UsersActivity_ list = Robolectric.buildActivity(UsersActivity_.class,
                UsersActivity_.newBuilder(app).get()).setup().get();
        // Acts like a tap on the reset menu item.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        nextStarted(LoginActivity.class);
        assertFalse(AuthUtil.hasUser(App.getDatabaseHelper()));
        // The saved organisation id is gone, so the default 0 comes back.
        assertEquals(0, App.getIntPref("hospital_id", 0, app));
    }

    // ---- 7. developer tools -------------------------------------------------------------------

    @Test
    public void sixTapsOnTheLogoOpenDeveloperTools() {
        LoginActivity login = launchLogin();
        // Five taps leave one to go, which the toast reports.
        for (int i = 0; i < 5; i++) login.logoImageView.performClick();
        assertEquals("Click 1 more time(s)", ShadowToast.getTextOfLatestToast());
        login.logoImageView.performClick();

        Intent tools = nextStarted(PUDeveloperTools_.class);
        PUDeveloperTools_ screen = Robolectric.buildActivity(PUDeveloperTools_.class, tools).setup().get();
        // Tapping the switch stores the hide_location_chooser preference as true.
        screen.locationChooserSwitch.performClick();
        assertTrue(App.getBooleanPref("hide_location_chooser", false, app));
    }

    // ---- 8. public dashboard ------------------------------------------------------------------

    @Test
    public void publicDashboardShowsBeforeLoginAndLeadsToIt() {
        // Both preferences make the launcher open the public dashboard before any sign-in.
        App.setBooleanPref("public_facing_dashboard", true, app);
        App.setIntPref("hospital_id", 1, app);   // the organisation of the device's last user
        // The launcher intent, as Android sends when the app icon is tapped.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // LoginActivity finishes in onCreate: Android then neither starts nor resumes it.
        Robolectric.buildActivity(LoginActivity.class, launch).create();
        Intent dash = nextStarted(DashboardActivity_.class);

        DashboardActivity_ screen = Robolectric.buildActivity(DashboardActivity_.class, dash).setup().get();
        GridView grid = screen.findViewById(R.id.grid_view);
        // the organisation's public tiles (its sync) replace the 2 bundled ones
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Stays -1 if no tile has the login type; if several do, the last one wins.
        int loginAt = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("login".equalsIgnoreCase(((com.rennotia.practiceunite.model.HospitalComponent) grid.getAdapter().getItem(i)).type)) loginAt = i;
        }
        // Acts like a tap on the login tile; no view is needed because the grid is given only the
        // position.
        grid.performItemClick(null, loginAt, 0);
        nextStarted(LoginActivity.class);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Taps the help text's link of that label and fetches the page its browser tab opens, with the tab's headers. */
    private String openHelpLink(LoginHelpActivity screen, String label) throws Exception {
        // Assumes the help text was set with clickable links, so it is a Spanned.
        Spanned text = (Spanned) screen.messageView.getText();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Every link whose text equals the label is clicked, and each click starts a browser
            // tab intent.
            if (text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().equals(label)) link.onClick(screen.messageView);
        }
        // Takes the next started activity, which should be the tab opened by that click.
        Intent tab = shadowOf(app).getNextStartedActivity();
        HttpsURLConnection page = (HttpsURLConnection) new URL(tab.getDataString()).openConnection();
        // The tab's extra headers are copied onto the request, so the backend sees what the tab
        // would send; a missing bundle adds none.
        Bundle headers = tab.getBundleExtra(Browser.EXTRA_HEADERS);
        for (String key : headers == null ? java.util.Collections.<String>emptySet() : headers.keySet()) {
            page.setRequestProperty(key, headers.getString(key));
        }
        // Returns the page body, which the tests search for form fields and links.
        return new String(com.rennotia.practiceunite.misc.ServerApi.readAllBytes(page.getInputStream()), StandardCharsets.UTF_8);
    }

    private LoginActivity launchLogin() {
        // Starts from the launcher intent, as a real app start does.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Runs the work that setup posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
        return login;
    }

    /** Picks the organisation from the chooser's list, as a tap on its row does. */
    private void chooseOrganisation(LoginActivity login, int id) {
        // Waits until the organisation list has loaded and the chooser popup exists, since the
        // selection below uses both.
        waitFor(() -> login.hospitalsJson.length() > 0 && login.hospitalPopup != null);
        for (int i = 0; i < login.hospitalsJson.length(); i++) {
            if (login.hospitalsJson.optJSONObject(i).optInt("id") == id) {
                // Calls the list's click handler with the row's position, as a tap on that row
                // does; the parent and view are not needed.
                login.onItemClick(null, null, i, i);
                return;
            }
        }
        // Fails the test if the backend did not offer that organisation.
        throw new AssertionError("organisation " + id + " not offered");
    }

    private String checkAccessCode(String code) throws Exception {
        // The same map is passed as both arguments of checkAuthentication; hid is left empty.
        java.util.Map<String, String> body = new java.util.HashMap<>();
        body.put("access_code", code);
        body.put("hid", "");
        okhttp3.ResponseBody raw = com.rennotia.practiceunite.net.RetrofitFactory
                .createApi(com.rennotia.practiceunite.net.ApiClient.class).checkAuthentication(body, body).execute().body();
        // Returns only the "response" object, which the tests pass as user JSON or search for the
        // PIN.
        return new org.json.JSONObject(raw.string()).getJSONObject("response").toString();
    }

    private static void typePin(Activity screen, String pin) {
        ViewGroup pad = screen.findViewById(R.id.pin_lock_view);
        // Taps the pad's key for each digit in turn.
        for (char c : pin.toCharArray()) findKey(pad, String.valueOf(c)).performClick();
        // Lets the screen handle the last key before the test checks the result.
        ShadowLooper.idleMainLooper();
    }

    private static View findKey(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Searches depth-first and returns the first button whose text matches; contentEquals
            // compares the button's text whatever its CharSequence type.
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) return v;
            if (v instanceof ViewGroup) {
                View found = findKey((ViewGroup) v, label);
                if (found != null) return found;
            }
        }
        // No button with that label in this branch.
        return null;
    }

    /** The next activity started (skipping others) whose class is the given one, waiting up to 5 s. */
    private Intent nextStarted(Class<?> type) {
        // Each call waits at most 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        StringBuilder seen = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            // Runs posted work each time round, since screens often start the next activity from a
            // callback.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                // Nothing started yet: waits 50 ms so background answers can arrive, then looks
                // again.
                sleep();
                continue;
            }
            // Intents with no component, such as browser views, never match and are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
            // Skipped intents are kept for the failure message.
            seen.append(next).append(' ');
        }
        // The message lists the intents that did start and the latest toast, which often holds the
        // app's error.
        throw new AssertionError(type.getSimpleName() + " not started; started: " + seen
                + " toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the waiting loop's caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
