/*
 * Token input whose tokens are plain strings, each drawn as an inflated chip that shows the
 * string. On top of the library behaviour it adds one step: when focus is lost, it calls the
 * parent class's clearSelections method by reflection.
 */
package com.rennotia.practiceunite.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.lang.reflect.Method;

/**
 * A TokenAutoComplete-derived view that shows board filters as tokens
 */
public class BoardsFilterTokenTextView extends TokenCompleteTextView<String> {
    public BoardsFilterTokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(String str) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses this view's parent only to get layout parameters. Because attachToRoot is false,
        // the library decides where the chip goes.
        LinearLayout ll = (LinearLayout) l.inflate(R.layout.filter_token_text_view, (ViewGroup) BoardsFilterTokenTextView.this.getParent(), false);
        TextView tv = (TextView) ll.findViewById(R.id.name);
        tv.setText(str);
        return ll;
    }

    @Override
    protected String defaultObject(String s) {
        // Returns null for any typed text instead of building a token object from it.
        return null;
    }

    @Override
    public void onFocusChanged(boolean hasFocus, int direction, Rect previous) {
        try {
            super.onFocusChanged(hasFocus, direction, previous);
            try{
                if(!hasFocus) {
                    // Looks the method up on the direct superclass of the runtime class and opens
                    // its access. Any failure is printed and swallowed, and super.onFocusChanged
                    // has already run by then.
                    Method m = this.getClass().getSuperclass().getDeclaredMethod("clearSelections");
                    m.setAccessible(true);
                    m.invoke(this);
                }
            }catch (Exception e){
                e.printStackTrace();
            }



        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
