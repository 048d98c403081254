// Stand-in for ABBYY Mobile OCR Engine's License: Engine.createInstance starts only with a licence
// whose check() returns; a refused licence throws BadLicenseException from there.
package com.abbyy.mobile.ocr4;

public abstract class License {
    public static class BadLicenseException extends Exception {
        public BadLicenseException(String message) {
            super(message);
        }
    }

    protected License() {
    }

    /** Returns when the licence allows the engine to run, throws BadLicenseException otherwise. */
    protected abstract void check() throws BadLicenseException;
}
