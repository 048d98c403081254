// Stand-in for ABBYY Mobile OCR Engine's AssetDataSource: data and licence files from the app's assets.
package com.abbyy.mobile.ocr4;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetDataSource implements DataSource {
    private final AssetManager mAssets;

    public AssetDataSource(AssetManager assets) {
        mAssets = assets;
    }

    @Override
    public InputStream open(String fileName) throws IOException {
        return mAssets.open(fileName);
    }
}
