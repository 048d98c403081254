/*
 * Maps language codes to Language values and builds the list of OCR languages.
 * determineLanguageBestMatch prefers the language code stored in settings, read with the service
 * mapping, and falls back to the device locale. Both mappings return ENGLISH for unrecognised
 * codes. getOCRSupportedLanguages reads each profile's lang_code, maps it to an OCR language name
 * and id, and uses addWithoutDuplicate so that several codes for one language yield a single
 * entry.
 */
package com.evrolia.intowords.util;

import com.evrolia.intowords.appdata.InternalSettings;
import com.evrolia.intowords.external.data.Profile;
import com.evrolia.intowords.util.data.LanguageInfo;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageManager {
    //Determine language from the settings, falling back to the phone's locale, return Language
    public static Language determineLanguageBestMatch(InternalSettings settings) {
        // The phone locale is used only when there is no settings object or its language is null;
        // any non-null code goes to the service mapping.
        if (settings == null || settings.language == null) {
            return determineLanguageFromPhone();
        } else {
            return determineLanguageFromServiceStrings(settings.language);
        }
    }

    //Determine language from phone, this for use only as a fallback language, return Language
    public static Language determineLanguageFromPhone() {
        // getLanguage gives the locale's ISO code; for example a nb_NO locale gives "nb" and so
        // NORWEGIAN, while "fr" falls through to ENGLISH.
        String language = Locale.getDefault().getLanguage().toLowerCase();

        switch (language) {
            case "da": //Danish
                return Language.DANISH;
            case "sv": //Swedish
                return Language.SWEDISH;
            case "nb": //Norwegian Bokmal
            case "nn": //Norwegian Nynorsk
            case "no": //Norwegian
                return Language.NORWEGIAN;
            case "de": //German
                return Language.GERMAN;
            case "nl": //Dutch
                return Language.DUTCH;
            default:
                return Language.ENGLISH; //Default basic language
        }
    }

    //Determine language from string from remote service, return Language
    private static Language determineLanguageFromServiceStrings(String language) {
        // The service uses its own codes, which differ from the locale ones: Swedish is "sw" here
        // but "sv" in the locale mapping, so a service value of "sv" ends up as ENGLISH.
        // Lower-casing makes "DA" and "da" both map to DANISH.
        language = language.toLowerCase();
        switch (language) {
            case "da": //Danish
                return Language.DANISH;
            case "sw": //Swedish
                return Language.SWEDISH;
            case "no": //Norwegian
            case "ny": //Norwegian (ny)
                return Language.NORWEGIAN;
            case "ge": //German
                return Language.GERMAN;
            case "du": //Dutch
                return Language.DUTCH;
            default:
                return Language.ENGLISH; //Default basic language
        }
    }

    //Get list of the languages supported by OCR engine
    public static ArrayList<LanguageInfo> getOCRSupportedLanguages(ArrayList<Profile> profiles) {
        // A fresh list on every call; entries keep the order in which each language first appears
        // among the profiles.
        ArrayList<LanguageInfo> supportedLanguages = new ArrayList<>();

        // Profiles whose code matches no case are skipped; the switch on a String would throw a
        // NullPointerException if lang_code were null.
        for (Profile profile : profiles) {
            switch (profile.lang_code) {
                case "dad":
                    addWithoutDuplicate(supportedLanguages, "Danish", "dad");
                    break;
                case "sws":
                    addWithoutDuplicate(supportedLanguages, "Swedish", "sws");
                    break;
                case "non":
                    addWithoutDuplicate(supportedLanguages, "NorwegianBokmal", "non");
                    break;
                case "nyn":
                    addWithoutDuplicate(supportedLanguages, "NorwegianNynorsk", "nyn");
                    break;
                case "ged":
                    addWithoutDuplicate(supportedLanguages, "German", "ged");
                    break;
                // All seven English variants collapse into one "English" entry with id "eng"; for
                // example, profiles "ena" then "enu" produce a single entry. French and Spanish
                // variants collapse the same way, to "frf" and "spe".
                case "ena":
                case "ene":
                case "eng":
                case "eni":
                case "ens":
                case "enu":
                case "enz":
                    addWithoutDuplicate(supportedLanguages, "English", "eng");
                    break;
                case "frc":
                case "frf":
                    addWithoutDuplicate(supportedLanguages, "French", "frf");
                    break;
                case "spm":
                case "spa":
                case "spe":
                case "spc":
                    addWithoutDuplicate(supportedLanguages, "Spanish", "spe");
                    break;
                case "iti":
                    addWithoutDuplicate(supportedLanguages, "Italian", "iti");
                    break;
                case "bae":
                    addWithoutDuplicate(supportedLanguages, "Basque", "bae");
                    break;
                case "cae":
                    addWithoutDuplicate(supportedLanguages, "Catalan", "cae");
                    break;
                case "czc":
                    addWithoutDuplicate(supportedLanguages, "Czech", "czc");
                    break;
                case "dun":
                    addWithoutDuplicate(supportedLanguages, "Dutch", "dun");
                    break;
                case "dub":
                    addWithoutDuplicate(supportedLanguages, "DutchBelgian", "dub");
                    break;
                case "fif":
                    addWithoutDuplicate(supportedLanguages, "Finnish", "fif");
                    break;
                case "grg":
                    addWithoutDuplicate(supportedLanguages, "Greek", "grg");
                    break;
                case "huh":
                    addWithoutDuplicate(supportedLanguages, "Hungarian", "huh");
                    break;
                case "idi":
                    addWithoutDuplicate(supportedLanguages, "Indonesian", "idi");
                    break;
                case "plp":
                    addWithoutDuplicate(supportedLanguages, "Polish", "plp");
                    break;
                case "ptp":
                    addWithoutDuplicate(supportedLanguages, "Portuguese", "ptp");
                    break;
                case "ptb":
                    addWithoutDuplicate(supportedLanguages, "PortugueseBrazilian", "ptb");
                    break;
                case "ror":
                    addWithoutDuplicate(supportedLanguages, "Romanian", "ror");
                    break;
                case "rur":
                    addWithoutDuplicate(supportedLanguages, "Mixed", "rur");
                    break;
                case "sks":
                    addWithoutDuplicate(supportedLanguages, "Slovak", "sks");
                    break;
                case "trt":
                    addWithoutDuplicate(supportedLanguages, "Turkish", "trt");
                    break;
            }
        }

        return supportedLanguages;
    }

    /**
     * Duplicates are detected by OCR language name, not by id, with a linear scan of the list, and
     * the first entry added wins. Each name is always paired with the same id in the switch above,
     * so checking the name is enough.
     */
    private static void addWithoutDuplicate(ArrayList<LanguageInfo> list, String ocrLanguage, String languageID) {
        boolean hasLanguage = false;
        for (LanguageInfo info : list) {
            if (info.mOcrLanguage.equals(ocrLanguage)) {
                hasLanguage = true;
                break;
            }
        }
        if (!hasLanguage) {
            LanguageInfo newInfo = new LanguageInfo();
            newInfo.mOcrLanguage = ocrLanguage;
            newInfo.mLanguageId = languageID;
            list.add(newInfo);
        }
    }
}
