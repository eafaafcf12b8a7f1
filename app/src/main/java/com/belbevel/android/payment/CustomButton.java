package com.belbevel.android.payment;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that uses the font configured in the assets folder.
 */
public class CustomButton extends Button {
    private Context currContext;

    /**
     * public constructor
     * @param context current context calling button.
     */
    public CustomButton(Context context) {
        super(context);
        currContext = context;
        // The asset font is not loaded in the layout editor preview, where isInEditMode() is true.
        if (!isInEditMode()) {
            setFont();
        }
    }

    /**
     * The font path comes from the string resource "belbevel_fontpath" in the host package. A
     * missing resource or asset makes getString or createFromAsset throw during construction.
     */
    private void setFont() {
        Typeface customFont = Typeface.createFromAsset(currContext.getAssets(), currContext.getResources().getString(getResources().getIdentifier("belbevel_fontpath", "string", currContext.getPackageName())));
        setTypeface(customFont);
    }

    /**
     * public constructor
     * @param context current context calling button.
     * @param attrs AttributeSet.
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        currContext = context;
        if (!isInEditMode()) {
            setFont();
        }
    }

    /**
     * public constructor
     * @param context current context calling button.
     * @param attrs   AttributeSet
     * @param defStyle default style
     */
    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        currContext = context;
        if (!isInEditMode()) {
            setFont();
        }
    }

}
