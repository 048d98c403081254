/*
 * Holds an audio data URL, a counter and a list of Indices linking text spans to audio times, and
 * serializes them with Gson. The constructor starts with an empty URL, a counter of zero and an
 * empty list.
 */
package com.evrolia.intowords.external.data;

import com.google.gson.Gson;

import java.util.ArrayList;

public class TextToSpeak implements BaseData {

    public String data_url;
    public int counter;
    public ArrayList<Indices> indices;

    /**
     * Indices is a non-static inner class, so callers outside this class create entries through
     * this method, and each entry is bound to this TextToSpeak instance.
     */
    public Indices getNewIndicesInstance()
    {
        return new Indices();
    }

    public TextToSpeak()
    {
        data_url="";
        counter=0;
        indices=new ArrayList<TextToSpeak.Indices>();
    }

    public class Indices {
        public int mTextIndex;
        public int mTextLength;
        public float mWavStart;
        public float mWavEnd;
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
