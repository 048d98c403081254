/*
 * Answers fixed questions about language codes and voice names: whether a language has word
 * suggestions, a topic dictionary or dictionary support; which display-name string resource it
 * uses; whether a voice is male; and which video id to show for a Language value. Every answer
 * comes from a constant array or a switch statement. No list reads from another, so adding a
 * language means editing each relevant method by hand. Nothing here changes state at runtime.
 */
package com.evrolia.intowords.util;

import android.content.Context;

import com.evrolia.intowords.R;

import java.util.Arrays;

public class ShouldBeInService {
    private static String websiteUrl;
    private static String supportUrl;
    /**
     * Entries are lowercase, and hasWordSuggestions lowercases its input, so this check ignores
     * case.
     */
    private static String[] languagesWithSuggestions = {"dad", "dun", "nyn", "spe", "sws", "ged", "eng", "frf", "iti", "non"};
    private static String[] languagesWithTopicDictionary = {"dad"};

    /**
     * Wraps the array in a list view on each call and scans it in order. A null code throws
     * NullPointerException from toLowerCase.
     */
    public static boolean hasWordSuggestions(String languageCode) {
        return Arrays.asList(languagesWithSuggestions).contains(languageCode.toLowerCase());
    }

    /**
     * Only one code passes. Matching ignores case in the same way as hasWordSuggestions.
     */
    public static boolean hasTopicDictionary(String languageCode) {
        return Arrays.asList(languagesWithTopicDictionary).contains(languageCode.toLowerCase());
    }

    /**
     * Needs an exact, case-sensitive name from the list. Any other name, including a listed name
     * in different case, returns false. A null name throws NullPointerException from the string
     * switch.
     */
    public static boolean isGenderMale(String voiceName) {
        switch (voiceName) {
            case "Magnus":
                return true;
            case "Daniel":
                return true;
            case "Felix":
                return true;
            case "Yannick":
                return true;
            case "Markus":
                return true;
            case "Thomas":
                return true;
            case "Manuel":
                return true;
            case "Jorge":
                return true;
            case "Kristian":
                return true;
            case "Oskar":
                return true;
            case "Henrik":
                return true;
            case "Tor":
                return true;
            case "Olai":
                return true;
            case "Carlos":
                return true;
            case "Juan":
                return true;
            case "Tom":
                return true;
            case "Nikos":
                return true;
            case "Jordi":
                return true;
            case "Joaquim":
                return true;
            case "Krzysztof":
                return true;
            case "Lee":
                return true;
            case "Felipe":
                return true;
            case "Rishi":
                return true;
            case "Neel":
                return true;
            case "Onni":
                return true;
            case "Nicolas":
                return true;
            case "Otoya":
                return true;
            case "Luca":
                return true;
            case "Yuri":
                return true;
            case "Cem":
                return true;
            case "Tarik":
                return true;
            case "Maged":
                return true;
            case "Xander":
                return true;
            case "Diego":
                return true;
            case "Bin-Bin":
                return true;
            default:
                return false;
        }
    }

    /**
     * Three Language values get their own id, and any other value falls through to the shared
     * default after the switch. A null language throws NullPointerException from the enum switch.
     */
    public static String getReadyYoutubeLink(Language language) {
        switch (language) {
            case SWEDISH:
                return "tFgqtFbY_Pc";
            case DANISH:
                return "BiGfnomz7XU";
            case NORWEGIAN:
                return "U_tH1LeKevU";
        }
        return "wiRyIP337Co";
    }

    /**
     * Turns the 0 "no match" result into an empty string, so the caller never gets null or a
     * resource lookup failure for an unknown code.
     */
    public static String getLanguageName(Context context, String languageCode) {
        int stringId = getLanguageStringId(languageCode);
        if (stringId != 0) {
            return context.getString(stringId);
        }
        return "";
    }

    /**
     * Unlike the suggestion check, matching is case-sensitive, so an uppercase code returns 0.
     * Several codes share a resource; for example, all seven codes starting with "en" return the
     * same one. Returning 0 marks "no match", since Android never assigns 0 as a resource id.
     */
    public static int getLanguageStringId(String languageCode) {
        switch (languageCode) {
            case "ena":
                return R.string.lang_en;
            case "eng":
                return R.string.lang_en;
            case "eni":
                return R.string.lang_en;
            case "ene":
                return R.string.lang_en;
            case "ens":
                return R.string.lang_en;
            case "enz":
                return R.string.lang_en;
            case "enu":
                return R.string.lang_en;
            case "sws":
                return R.string.lang_sw;
            case "spm":
                return R.string.lang_sp;
            case "spa":
                return R.string.lang_sp;
            case "spe":
                return R.string.lang_sp;
            case "spc":
                return R.string.lang_sp;
            case "frc":
                return R.string.lang_fr;
            case "frf":
                return R.string.lang_fr;
            case "nyn":
                return R.string.lang_ny;
            case "dad":
                return R.string.lang_da;
            case "dun":
                return R.string.lang_du;
            case "dub":
                return R.string.lang_du;
            case "kok":
                return R.string.lang_ko;
            case "ged":
                return R.string.lang_ge;
            case "iti":
                return R.string.lang_it;
            case "jpj":
                return R.string.lang_jp;
            case "fif":
                return R.string.lang_fi;
            case "czc":
                return R.string.lang_cz;
            case "ptb":
                return R.string.lang_pt;
            case "grg":
                return R.string.lang_gr;
            case "non":
                return R.string.lang_no;
            case "gle":
                return R.string.lang_gl;
            case "arw":
                return R.string.lang_ar;
            case "hii":
                return R.string.lang_hi;
            case "huh":
                return R.string.lang_hu;
            case "ptp":
                return R.string.lang_pt;
            case "idi":
                return R.string.lang_id;
            case "mnc":
                return R.string.lang_mn;
            case "rur":
                return R.string.lang_ru;
            case "cae":
                return R.string.lang_ca;
            case "cah":
                return R.string.lang_cah;
            case "bgb":
                return R.string.lang_bg;
            case "sks":
                return R.string.lang_sk;
            case "trt":
                return R.string.lang_tr;
            case "tht":
                return R.string.lang_th;
            case "ror":
                return R.string.lang_ro;
            case "bae":
                return R.string.lang_ba;
            case "plp":
                return R.string.lang_pl;
            case "vae":
                return R.string.lang_va;
            case "hei":
                return R.string.lang_he;
            case "mnt":
                return R.string.lang_mn;
        }
        return 0;
    }

    /**
     * Case-sensitive, and kept apart from languagesWithSuggestions. For example, "iti" has word
     * suggestions but returns false here.
     */
    public static boolean isDictionarySupported(String languageCode) {
        switch (languageCode) {
            case "dad":
                return true;
            case "non":
                return true;
            case "nyn":
                return true;
            case "sws":
                return true;
            case "ena":
                return true;
            case "eng":
                return true;
            case "eni":
                return true;
            case "ene":
                return true;
            case "ens":
                return true;
            case "enz":
                return true;
            case "enu":
                return true;
            case "spa":
                return true;
            case "spc":
                return true;
            case "spm":
                return true;
            case "spe":
                return true;
            case "ged":
                return true;
            case "frc":
                return true;
            case "frf":
                return true;
            default:
                return false;
        }
    }
}
