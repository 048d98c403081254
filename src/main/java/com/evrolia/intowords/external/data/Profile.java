/*
 * Plain holder for one profile: numeric id, name, voice id and language code.
 */
package com.evrolia.intowords.external.data;

public class Profile {

    public int profile_id;
    public String profile_name;
    public String voice_id;
    public String lang_code;

}
