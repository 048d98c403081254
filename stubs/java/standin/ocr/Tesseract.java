// Helper shared by the OCR stand-ins (ABBYY Mobile OCR engine, Firebase ML Vision); not a stand-in
// itself. Writes a Bitmap to a temporary PNG and runs Debian's `tesseract` command on it.
package standin.ocr;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Tesseract {
    private static final String TAG = "Tesseract";
    private static final String COMMAND = "tesseract";
    private static final long TIMEOUT_SECONDS = 120;
    private static Set<String> sInstalled;

    private Tesseract() {
    }

    /** Plain text of the image; lines end with '\n', paragraphs are separated by an empty line. */
    public static String text(Bitmap bitmap, List<String> languages, int dpi) throws IOException {
        return run(bitmap, languages, dpi, false).replaceAll("[\\s\\f]+$", "");
    }

    /**
     * TSV rows without the header, each split into its 12 columns: level, page_num, block_num,
     * par_num, line_num, word_num, left, top, width, height, conf, text.
     */
    public static List<String[]> tsv(Bitmap bitmap, List<String> languages) throws IOException {
        List<String[]> rows = new ArrayList<>();
        String[] lines = run(bitmap, languages, 0, true).split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            String[] cols = lines[i].split("\t", -1);
            if (cols.length >= 12) {
                rows.add(cols);
            }
        }
        return rows;
    }

    private static String run(Bitmap bitmap, List<String> languages, int dpi, boolean tsv) throws IOException {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
        File png = File.createTempFile("ocr", ".png");
        File err = File.createTempFile("ocr", ".err");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Bitmap.compress failed");
                }
            }
            List<String> cmd = new ArrayList<>(Arrays.asList(COMMAND, png.getPath(), "stdout",
                    "-l", String.join("+", usable(languages))));
            if (dpi > 0) {
                cmd.add("--dpi");
                cmd.add(Integer.toString(dpi));
            }
            if (tsv) {
                cmd.add("tsv");
            }
            Process process = new ProcessBuilder(cmd).redirectError(err).start();
            process.getOutputStream().close();
            String out = readAll(process.getInputStream());
            try {
                if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new IOException("tesseract timed out");
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting for tesseract", e);
            }
            if (process.exitValue() != 0) {
                throw new IOException("tesseract failed (" + process.exitValue() + "): "
                        + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            }
            return out;
        } finally {
            png.delete();
            err.delete();
        }
    }

    /** The wanted languages whose data is installed; English when none of them is. */
    private static List<String> usable(List<String> wanted) throws IOException {
        Set<String> installed = installed();
        Set<String> result = new LinkedHashSet<>();
        for (String lang : wanted) {
            if (installed.contains(lang)) {
                result.add(lang);
            } else {
                Log.w(TAG, "no tesseract data for '" + lang + "' (Debian package tesseract-ocr-" + lang + ")");
            }
        }
        if (result.isEmpty()) {
            if (!installed.contains("eng")) {
                throw new IOException("no tesseract language data for " + wanted + " nor for eng");
            }
            result.add("eng");
        }
        return new ArrayList<>(result);
    }

    private static synchronized Set<String> installed() throws IOException {
        if (sInstalled == null) {
            Process process = new ProcessBuilder(COMMAND, "--list-langs").redirectErrorStream(true).start();
            String[] lines = readAll(process.getInputStream()).split("\r?\n");
            Set<String> langs = new LinkedHashSet<>();
            // The first line is the heading "List of available languages in ...".
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].trim().isEmpty()) {
                    langs.add(lines[i].trim());
                }
            }
            sInstalled = langs;
        }
        return sInstalled;
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
