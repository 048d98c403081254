/*
 * Shows a list of languages for choosing an OCR language, each row a flag image and a localised
 * language name. prepareLanguageList must run on the list first: it fills each entry's translated
 * name and sorts the list by that name. getView then reads the name and the language id for each
 * row.
 */
package com.evrolia.intowords.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evrolia.intowords.R;
import com.evrolia.intowords.util.ShouldBeInService;
import com.evrolia.intowords.util.Utility;
import com.evrolia.intowords.util.data.LanguageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List adapter class for listing languages in OCR-Service
 */
public class OcrDialogAdapter extends ArrayAdapter<LanguageInfo> {
    private Context mContext;

    /**
     * The row layout given to the super constructor is the same one getView inflates, and the list
     * is handed to ArrayAdapter, which serves getItem.
     */
    public OcrDialogAdapter(@NonNull Context context, ArrayList<LanguageInfo> languageList) {
        super(context, R.layout.dialog_ocr_list_item, languageList);
        mContext = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LanguageHolder holder;

        // Rows are recycled: a new row is inflated and its two child views are cached in a holder
        // stored as the tag, so a reused row skips the findViewById lookups.
        if (convertView == null) {
            holder = new LanguageHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_ocr_list_item, parent, false);
            holder.imageItem = convertView.findViewById(R.id.ocr_list_item_image);
            holder.textItem = convertView.findViewById(R.id.ocr_list_item_language);

            convertView.setTag(holder);
        } else {
            holder = (LanguageHolder) convertView.getTag();
        }

        LanguageInfo entry = getItem(position);

        if (entry != null) {
            // The flag is scaled to a square of the bar icon size, with the pixel dimension
            // rounded to a whole number.
            int size = Math.round(mContext.getResources().getDimension(R.dimen.bar_icon_flag_size));
            holder.imageItem.setImageDrawable(Utility.getScaledDrawableCustom(mContext, Utility.getFlagDrawablePath(entry.mLanguageId), size, size));
            holder.textItem.setText(entry.mTranslatedLanguage);
        }


        return convertView;
    }


    /**
     * Sorts the given list in place and returns that same list. The order comes from
     * String.compareTo, so it is by character code and case-sensitive.
     */
    public static ArrayList<LanguageInfo> prepareLanguageList(ArrayList<LanguageInfo> languageList, Context context) {

        for (LanguageInfo language : languageList) {
            language.mTranslatedLanguage = ShouldBeInService.getLanguageName(context, language.mLanguageId);
        }

        // Sort into alfabetical order
        Collections.sort(languageList, new Comparator<LanguageInfo>() {
            public int compare(LanguageInfo left, LanguageInfo right) {
                return left.mTranslatedLanguage.compareTo(right.mTranslatedLanguage);
            }
        });

        return languageList;
    }


    private static class LanguageHolder {
        ImageView imageItem;
        TextView textItem;
    }
}
