/*
 * Voice description: id, name, language code, the min and max speed range, and flags for letter
 * sound and letter name support.
 */
package com.evrolia.intowords.external.data;

public class Voice {

    public String voice_id;
    public String name;
    public String lang_code;
    public int max_speed;
    public int min_speed;
    public boolean supportLetterSound;
    public boolean supportLetterName;

}
