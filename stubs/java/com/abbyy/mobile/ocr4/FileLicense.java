// Stand-in for ABBYY Mobile OCR Engine's FileLicense: a licence file read from a DataSource. This
// build holds no valid ABBYY licence, so a FileLicense is always refused: check(), which
// Engine.createInstance runs after dropping any earlier engine, always throws BadLicenseException.
package com.abbyy.mobile.ocr4;

import java.io.IOException;
import java.io.InputStream;

public final class FileLicense extends License {
    private final DataSource mDataSource;
    private final String mFileName;
    private final String mApplicationId;

    public FileLicense(DataSource dataSource, String fileName, String applicationId) {
        mDataSource = dataSource;
        mFileName = fileName;
        mApplicationId = applicationId;
    }

    @Override
    protected void check() throws BadLicenseException {
        try (InputStream in = mDataSource.open(mFileName)) {
            // Whatever the file holds, nothing in it is accepted.
        } catch (IOException e) {
            throw new BadLicenseException("licence file " + mFileName + " not readable: " + e);
        }
        throw new BadLicenseException("licence file " + mFileName + " is not valid for " + mApplicationId);
    }
}
