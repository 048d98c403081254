package com.evrolia.intowords.util.data;

/**
 * One OCR language offered to the user: the OCR engine's language, the app's language id and its
 * translated name, which is filled in before the list is shown.
 */
public class LanguageInfo {
    public String mOcrLanguage;
    public String mLanguageId;
    public String mTranslatedLanguage;
}
