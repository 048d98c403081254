package com.evrolia.intowords.external.data;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Wraps a list of Word entries so the list can be serialized to JSON with Gson.
 */
public class WordContainer implements BaseData {

    public ArrayList<Word> mWords;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
