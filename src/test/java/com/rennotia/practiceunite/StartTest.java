/*
 * Checks under Robolectric that the application object is App and that the package's launch intent
 * opens LoginActivity with the hospital chooser, the access-code, username and password fields,
 * and a visible sign-in button. TestBackend points the app at its local server first and drains
 * pending work after the test.
 */
package com.rennotia.practiceunite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.views.HospitalSpinnerTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program starts as Android starts it: App, then the launcher activity's sign-in form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void settle() throws Exception {
        // Results still queued for the main looper would otherwise run during the next test's
        // set-up.
        TestBackend.settle();
    }

    @Test
    public void launcherShowsSignInForm() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // Must precede building the activity, so its server calls use the local server's URL.
        TestBackend.useIn(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the layout is inflated before the views are
        // looked up.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertTrue(login.findViewById(R.id.hospital_chooser) instanceof HospitalSpinnerTextView);
        assertTrue(login.findViewById(R.id.access_code_edittext) instanceof EditText);
        assertTrue(login.findViewById(R.id.username_edittext) instanceof EditText);
        assertTrue(login.findViewById(R.id.password_edittext) instanceof EditText);
        Button signIn = login.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
    }
}
