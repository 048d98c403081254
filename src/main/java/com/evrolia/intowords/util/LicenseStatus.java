/*
 * Four license states: all licenses OK, or one of three other conditions.
 */
package com.evrolia.intowords.util;

public enum LicenseStatus {
    ALL_LICENSE_OK,
    MV_OCR_LICENSE_UNKNOWN,
    NO_ABBY_LICENSE,
    MV_OCR_LICENSE_TIMEOUT
}
