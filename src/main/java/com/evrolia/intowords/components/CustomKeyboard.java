package com.evrolia.intowords.components;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * A keyboard loaded from one of the app's XML layouts; its keys are the platform Keyboard.Key.
 */
public class CustomKeyboard extends Keyboard
{
    public CustomKeyboard(Context context, int xmlLayoutResId)
    {
        super(context, xmlLayoutResId);
    }
}
