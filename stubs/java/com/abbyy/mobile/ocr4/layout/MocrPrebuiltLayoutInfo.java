// Stand-in for ABBYY Mobile OCR Engine's MocrPrebuiltLayoutInfo: the words found before the final
// result, handed to RecognitionCallback.onPrebuiltWordsInfoReady; the app reads nothing of it.
package com.abbyy.mobile.ocr4.layout;

public class MocrPrebuiltLayoutInfo {
}
