package com.evrolia.intowords.components;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The keyboard view the app draws on; every member it uses is the platform KeyboardView's.
 */
public class CustomKeyboardView extends KeyboardView
{
    public CustomKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
