/*
 * Drives the access-request screen on top of AccessRequestActivity. The launching intent may carry
 * a serialized Hospital, the access_request layout is inflated, and onViewChanged binds the logo,
 * inputs, labels, option rows, buttons and ViewFlipper before calling initViews. Buttons map to
 * the flow's steps: next to submitEmail, send to sendOtpAndShowStep, verify to verifyOtp2, the
 * timer text to resendOtp and btn_login to navigateToLogin. The toolbar send item and the home
 * button are routed in onOptionsItemSelected, and IntentBuilder_.hospital writes the extra under
 * the key loadExtras reads.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.model.Hospital;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RequestAccessFlowActivity_ extends AccessRequestActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * Without the hospital key the field keeps its value; a value under that key that is not a
     * Hospital throws ClassCastException on the cast.
     */
    private void loadExtras()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("hospital"))
        {
            hospital = (Hospital)bundle.getSerializable("hospital");
        }
    }

    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // View-change notifications raised during initialization go to this activity's notifier
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so hospital is already read from the intent when the
        // parent's onCreate executes, while view fields are bound later by setContentView.
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        setContentView(R.layout.access_request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // The send item calls onLoaded and home calls goBack, both consuming the event; any other
        // id goes to the parent.
        if (i == R.id.menu_send)
        {
            onLoaded();
            return true;
        }
        if (i == android.R.id.home)
        {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent)
    {
        super.setIntent(intent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        // Each lookup is null if its id is missing from the layout; the blocks below test only the
        // views they attach to, and initViews runs in either case.
        logoImage = (ImageView)hasviews.internalFindViewById(R.id.logoImageView);
        emailInput = (TextInputEditText)hasviews.internalFindViewById(R.id.email);
        otpInput = (TextInputEditText)hasviews.internalFindViewById(R.id.otp_input);
        emailText = (TextView)hasviews.internalFindViewById(R.id.userEmail);
        cellText = (TextView)hasviews.internalFindViewById(R.id.userCell);
        resendText = (TextView)hasviews.internalFindViewById(R.id.txt_timer);
        timerText = (TextView)hasviews.internalFindViewById(R.id.txt_timer_hint);
        messageText = (TextView)hasviews.internalFindViewById(R.id.txtOTPHint);
        emailRadioIcon = (ImageView)hasviews.internalFindViewById(R.id.check_email);
        cellRadioIcon = (ImageView)hasviews.internalFindViewById(R.id.check_phone);
        nextButton = (Button)hasviews.internalFindViewById(R.id.next_button);
        sendButton = (Button)hasviews.internalFindViewById(R.id.send_otp_button);
        verifyButton = (Button)hasviews.internalFindViewById(R.id.verify_button);
        stepFlipper = (ViewFlipper)hasviews.internalFindViewById(R.id.view_flipper);
        emailOption = (LinearLayout)hasviews.internalFindViewById(R.id.ll_email);
        cellOption = (LinearLayout)hasviews.internalFindViewById(R.id.ll_cell);
        // Kept local: btn_login is used only to attach navigateToLogin.
        View view1 = hasviews.internalFindViewById(R.id.btn_login);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RequestAccessFlowActivity_.this.submitEmail();
                }
            });
        }
        if (verifyButton != null)
        {
            verifyButton.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RequestAccessFlowActivity_.this.verifyOtp2();
                }
            });
        }
        if (sendButton != null)
        {
            sendButton.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RequestAccessFlowActivity_.this.sendOtpAndShowStep();
                }
            });
        }
        // The timer label is itself clickable, and a tap calls resendOtp.
        if (resendText != null)
        {
            resendText.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RequestAccessFlowActivity_.this.resendOtp();
                }
            });
        }
        if (view1 != null)
        {
            view1.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RequestAccessFlowActivity_.this.navigateToLogin();
                }
            });
        }
        // Runs after all fields and listeners are in place, so initViews works on the current
        // layout's views.
        initViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        public IntentBuilder_(Context context)
        {
            super(context, RequestAccessFlowActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode)
        {
            // No fragment route exists in this builder; a non-Activity context falls back to
            // startActivity, which drops requestCode so no result is delivered.
            if (context instanceof Activity)
            {
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            } else
            {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        /**
         * Read back under the same key by loadExtras.
         */
        public IntentBuilder_ hospital(Hospital hospital)
        {
            // The Hospital goes into the intent as a Serializable extra and is rebuilt by
            // getSerializable on the receiving side.
            return super.extra("hospital", hospital);
        }
    }
}
