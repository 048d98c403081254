// Stand-in for ABBYY Mobile OCR Engine's RecognitionLanguage: the Latin-script languages the app
// names (OCRService's verified list), each with the tesseract language code used to recognise it
// (Debian package tesseract-ocr-<code>). Languages tesseract has no data for fall back to English.
package com.abbyy.mobile.ocr4;

public enum RecognitionLanguage {
    Afrikaans("afr"), Albanian("sqi"), Basque("eus"), Breton("bre"), Catalan("cat"), Croatian("hrv"),
    Czech("ces"), Danish("dan"), Digits("eng"), Dutch("nld"), DutchBelgian("nld"), English("eng"),
    Estonian("est"), Fijian("eng"), Finnish("fin"), French("fra"), German("deu"), GermanNewSpelling("deu"),
    Greek("ell"), Hawaiian("eng"), Hungarian("hun"), Icelandic("isl"), Indonesian("ind"), Irish("gle"),
    Italian("ita"), Latin("lat"), Latvian("lav"), Lithuanian("lit"), Malay("msa"), Maori("mri"),
    Mixed("eng"), Moldavian("ron"), Norwegian("nor"), NorwegianBokmal("nor"), NorwegianNynorsk("nor"),
    Polish("pol"), Portuguese("por"), PortugueseBrazilian("por"), Provencal("oci"), RhaetoRomanic("eng"),
    Romanian("ron"), Samoan("eng"), Slovak("slk"), Slovenian("slv"), Spanish("spa"), Swahili("swa"),
    Swedish("swe"), Tagalog("tgl"), Turkish("tur"), Welsh("cym"), WestEuropean("eng");

    private final String mTesseractCode;

    RecognitionLanguage(String tesseractCode) {
        mTesseractCode = tesseractCode;
    }

    String tesseractCode() {
        return mTesseractCode;
    }
}
