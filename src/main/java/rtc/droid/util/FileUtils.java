/*
 * Static file helpers: listing a directory's entries and reading a text file line by line into one
 * string.
 */
package rtc.droid.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {
    public static File[] listFilesOf(File file) {
        if (file != null && file.isDirectory()) {
            // Gives null, not an empty array, when the argument is null or not a directory.
            return file.listFiles();
        }
        return null;
    }

    public static String readFileText(final File file, boolean isAppendNewline) {
        StringBuilder fileContents = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            String line;
            // readLine strips line endings, so "a\nb" becomes "ab" without isAppendNewline and
            // "a\nb\n" with it, including a newline after the last line.
            while ((line = bufferedReader.readLine()) != null) {
                fileContents.append(line);
                if (isAppendNewline) {
                    fileContents.append("\n");
                }
            }
        } catch (IOException e) {
            // The reader is closed either way; returns whatever text was read before the error.
            return fileContents.toString();
        }
        return fileContents.toString();
    }
}
