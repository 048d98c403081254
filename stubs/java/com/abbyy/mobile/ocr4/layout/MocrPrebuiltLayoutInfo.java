// Stand-in for ABBYY Mobile OCR Engine's MocrPrebuiltLayoutInfo: the words found before the final
// result, handed to RecognitionCallback.onPrebuiltWordsInfoReady; here just the recognised text.
package com.abbyy.mobile.ocr4.layout;

public class MocrPrebuiltLayoutInfo {
    private final String mText;

    public MocrPrebuiltLayoutInfo(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
