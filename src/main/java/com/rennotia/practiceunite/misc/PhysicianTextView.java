/*
 * A compound view that inflates physician_layout into itself and shows one physician's name,
 * presence bitmap and a covered-by label. setPhysician must be called after construction to fill
 * the inflated views.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.Physician;

public class PhysicianTextView extends LinearLayout {
    private boolean covered = false;

    public PhysicianTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.physician_layout, this);
    }

    public void setPhysician(Physician p){
        // A null physician is shown as a new empty Physician, so the views are still filled.
        if(p==null) p = new Physician();
        ((TextView)findViewById(android.R.id.text1)).setText(p.toString());
        ((ImageView)findViewById(R.id.physicianPresenceIndicator)).setImageBitmap(p.getPresence().bitmap);
        findViewById(R.id.coveredByLabel).setVisibility(covered? View.VISIBLE : View.GONE);
    }
}
