package com.evrolia.intowords.external.local;

public class WordPredictionLocal {
    /*
        Local prediction placeholder: returns the given text unchanged.
    */
    public static String doSomething(String text)
    {
        // Null input gives null; no copy or trimming is made.
        return text;
    }

}
