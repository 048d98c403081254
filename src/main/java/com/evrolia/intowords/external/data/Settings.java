/*
 * User settings: the settings reply delivers them as its value, and toJson writes them back out
 * with Gson. Gson uses these field names as the JSON keys, so renaming a field changes the key it
 * reads and writes. The fields fall into three groups: text values for colors, fonts, languages
 * and the voice; on/off flags; and numeric options.
 */
package com.evrolia.intowords.external.data;

import com.google.gson.Gson;

public class Settings implements BaseData {

        public String alternativeColor, backgroundColor, highlightColor, language, lang_code, textAreaFont, userLanguage, userLangCode, voice_id, wordColor, wordlistColor, wordlistFont;

        public boolean letterName, letterSound, dblClickRead, predictNextWord, readWhileTyping,
                readWhileTypingSentence, readWhileTypingWord, readWords, showAlternative, showHomophones,
                showShortCuts, showTopicWord, showWordlist, useContext, wildCards;

        public int highlightStrategy, minWordLength, maxWordLength, numberOfDisplayedWords, numberOfDisplayedTopicWords,
                numberOfTopicWords, minPrefixLength, numberOfWords, readingStrategy, textAreaFontSize,
                textAreaFontType, voiceSpeed, wordlistFontSize, wordlistFontType, minAlternativeLength;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
