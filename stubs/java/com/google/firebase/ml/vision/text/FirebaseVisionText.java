// Stand-in for Firebase ML Vision's FirebaseVisionText: recognised text as blocks of lines of words
// (elements), each with its text and bounding box, built from tesseract's TSV output (a tesseract
// paragraph becomes a TextBlock).
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives only the block list, while the public FirebaseVisionText also offers getText() for the
 * whole recognised text.
 */
public class FirebaseVisionText {
    private final List<TextBlock> mTextBlocks;

    FirebaseVisionText(List<TextBlock> blocks) {
        mTextBlocks = Collections.unmodifiableList(blocks);
    }

    public List<TextBlock> getTextBlocks() {
        return mTextBlocks;
    }

    /** What blocks, lines and elements have in common: their text and bounding box. */
    public abstract static class TextBase {
        private final String mText;
        private final Rect mBoundingBox;

        TextBase(String text, Rect boundingBox) {
            mText = text;
            mBoundingBox = boundingBox;
        }

        public String getText() {
            return mText;
        }

        public Rect getBoundingBox() {
            return mBoundingBox;
        }
    }

    public static class Element extends TextBase {
        Element(String text, Rect boundingBox) {
            super(text, boundingBox);
        }
    }

    public static class Line extends TextBase {
        private final List<Element> mElements;

        Line(List<Element> elements, Rect boundingBox) {
            super(join(elements, " "), boundingBox);
            mElements = Collections.unmodifiableList(elements);
        }

        public List<Element> getElements() {
            return mElements;
        }
    }

    public static class TextBlock extends TextBase {
        private final List<Line> mLines;

        TextBlock(List<Line> lines, Rect boundingBox) {
            super(join(lines, "\n"), boundingBox);
            mLines = Collections.unmodifiableList(lines);
        }

        public List<Line> getLines() {
            return mLines;
        }
    }

    /** Levels in tesseract's TSV: 3 paragraph, 4 line, 5 word. */
    static FirebaseVisionText fromTsv(List<String[]> rows) {
        List<TextBlock> blocks = new ArrayList<>();
        List<Line> lines = null;
        List<Element> words = null;
        Rect blockBox = null;
        Rect lineBox = null;
        for (String[] row : rows) {
            int level = Integer.parseInt(row[0].trim());
            if (level <= 4 && words != null) {
                if (!words.isEmpty()) {
                    lines.add(new Line(words, lineBox));
                }
                words = null;
            }
            if (level <= 3 && lines != null) {
                if (!lines.isEmpty()) {
                    blocks.add(new TextBlock(lines, blockBox));
                }
                lines = null;
            }
            Rect box = new Rect(Integer.parseInt(row[6]), Integer.parseInt(row[7]),
                    Integer.parseInt(row[6]) + Integer.parseInt(row[8]),
                    Integer.parseInt(row[7]) + Integer.parseInt(row[9]));
            if (level == 3) {
                lines = new ArrayList<>();
                blockBox = box;
            } else if (level == 4 && lines != null) {
                words = new ArrayList<>();
                lineBox = box;
            } else if (level == 5 && words != null && !row[11].trim().isEmpty()) {
                words.add(new Element(row[11].trim(), box));
            }
        }
        if (words != null && !words.isEmpty()) {
            lines.add(new Line(words, lineBox));
        }
        if (lines != null && !lines.isEmpty()) {
            blocks.add(new TextBlock(lines, blockBox));
        }
        return new FirebaseVisionText(blocks);
    }

    private static String join(List<? extends TextBase> parts, String separator) {
        StringBuilder text = new StringBuilder();
        for (TextBase part : parts) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(part.getText());
        }
        return text.toString();
    }
}
