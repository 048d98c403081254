package com.evrolia.intowords.util;

/* FEATURE_MVID_SIGNON_DEBUG: debug switch for the MVID sign-on.
   FEATURE_SHOW_LOGOUT_BUTTON: whether a Logout button is presented in the settings menu.
*/

public class FeatureToggles {
    //Is feature FEATURE_MVID_SIGNON active or not
    public static final boolean FEATURE_MVID_SIGNON_DEBUG = false;
    /**
     * A static final boolean is inlined into its callers, so changing it needs a full rebuild.
     */
    public static final boolean FEATURE_SHOW_LOGOUT_BUTTON = false;
};
