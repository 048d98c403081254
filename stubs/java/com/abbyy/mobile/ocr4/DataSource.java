// Stand-in for ABBYY Mobile OCR Engine's DataSource: where the engine reads its data and licence files.
package com.abbyy.mobile.ocr4;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(String fileName) throws IOException;
}
