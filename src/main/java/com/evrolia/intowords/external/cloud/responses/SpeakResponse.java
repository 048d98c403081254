/*
 * Text-to-speech reply: result.value holds audio URLs in three formats and a list of Indices, each
 * linking a text span (index and length) to a start and end time in the audio. The getters read
 * straight from result.value and throw when it is absent, and prependSoundUrlStrings rewrites the
 * URLs in place, so later getter calls return the prefixed form.
 */
package com.evrolia.intowords.external.cloud.responses;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SpeakResponse extends BaseResponse {
public SpeakResponseResult result;

    @Override
    public String getResultMessage() {
        return result.method_result.res_msg;
    }

    @Override
    public int getResultCode() {
        return result.method_result.res_code;
    }

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }

    public String getMp3Url() {
        return result.value.mp3_url;
    }

    public String getOggUrl() {
        return result.value.ogg_url;
    }

    public String getWavUrl() {
        return result.value.wav_url;
    }

    public void prependSoundUrlStrings(String prefixPath) {
        if ((result.value.mp3_url!=null)&&(result.value.mp3_url.length()>0)) {
            result.value.mp3_url = (prefixPath + result.value.mp3_url).replaceAll("(?<!(http:|https:))//", "/");
        }
        if ((result.value.ogg_url!=null)&&(result.value.ogg_url.length()>0)) {
            result.value.ogg_url = (prefixPath + result.value.ogg_url).replaceAll("(?<!(http:|https:))//", "/");
        }
        if ((result.value.wav_url!=null)&&(result.value.wav_url.length()>0)) {
            result.value.wav_url = (prefixPath + result.value.wav_url).replaceAll("(?<!(http:|https:))//", "/");
        }
    }

    public ArrayList<Indices> getIndices() {
        return result.value.indices;
    }

    public class SpeakResponseResult {
        public MethodResult method_result;
        public Value value;
    }

    public class Value {
        public String id;
        public String mp3_url;
        public String ogg_url;
        public String wav_url;
        public ArrayList<Indices> indices;
    }

    public class Indices {
        public int text_index;
        public int text_length;
        public float wav_start;
        public float wav_end;

    }
}
