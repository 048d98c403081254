/*
 * Builds language buttons and profile icons. createLanguageBtn inflates the language item layout
 * and hands it to updateLanguageButton, which can also refresh an existing container. It sets the
 * language name, a flag drawn above the button, and the click listener. Flag and gender drawables
 * are loaded from asset paths and scaled to square sizes taken from dimension resources.
 */
package com.evrolia.intowords.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrolia.intowords.R;
import com.evrolia.intowords.util.ShouldBeInService;
import com.evrolia.intowords.util.Utility;

public class ComponentFactory {

    public static FrameLayout createLanguageBtn(Context context, ViewGroup parent, String language, View.OnClickListener listener) {

        // With attachToRoot false, the parent only supplies layout params and the caller must add
        // the returned view itself.
        FrameLayout btnContainer = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.popup_item_language, parent, false);
        return updateLanguageButton(context, btnContainer, language, listener);
    }

    public static FrameLayout updateLanguageButton(Context context, FrameLayout btnContainer, String language, View.OnClickListener listener) {

        TextView text = btnContainer.findViewById(R.id.lng_btn_txt);
        text.setText(ShouldBeInService.getLanguageName(context, language));
        text.setSelected(true); // Make it work for running text

        Button langBtn = btnContainer.findViewById(R.id.lng_btn);
        langBtn.setCompoundDrawablesWithIntrinsicBounds (null, getScaledFlagDrawable(context, language), null, null);
        langBtn.setOnClickListener(listener);
        // A null listener disables the button, so it still shows the language but cannot be
        // clicked.
        if (listener == null) {
            langBtn.setEnabled(false);
        }

        return btnContainer;
    }

    public static Drawable getScaledFlagDrawable(Context context, String language) {

        // The dimension is rounded to whole pixels and used for both width and height, so the flag
        // is scaled into a square box.
        int max = Math.round(context.getResources().getDimension(R.dimen.bar_icon_flag_size));


        return Utility.getScaledDrawableCustom(context, Utility.getFlagDrawablePath(language), max, max);
    }

    public static Drawable getScaledGenderDrawable(Context context, boolean male, int no) {

        // For non-negative no, the index wraps to 0–1 for male and 0–2 for female. For example,
        // no=4 gives 0 for male and 1 for female.
        if (male) {
            no = no%2;
        } else {
            no = no%3;
        }
        // The file name uses the index plus one after a literal 0, so no=4 maps to
        // profile_man01.png or profile_female02.png.
        String asset = male ? String.format("gender_icons/profile_man0%s.png", (no+1))  : String.format("gender_icons/profile_female0%s.png", (no+1));
        int max = Math.round(context.getResources().getDimension(R.dimen.bar_icon_base_size));

        return Utility.getScaledDrawableCustom(context, asset, max, max);
    }
}
