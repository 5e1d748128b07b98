/*
 * Maps file formats to their name suffixes, with a temporary-file variant. forFile returns the
 * first format whose suffix ends the name; otherwise it passes a message to d_2.c and falls back
 * to JSON.
 */
package app.files;

import c3.d_2;

public enum FileFormat {
    JSON(".json"), ZIP(".zip");

    public final String extension;

    /**
     * For ZIP this gives ".temp.zip", which still ends in ".zip", so forFile maps the temp file to
     * the same format.
     */
    public String tempExtension() {
        return ".temp" + extension;
    }

    @Override
    public String toString() {
        return extension;
    }

    FileFormat(String extension) {
        this.extension = extension;
    }

    public static FileFormat forFile(String fileName) {
        for (FileFormat fileFormat : FileFormat.values()) {
            if (fileName.endsWith(fileFormat.extension)) return fileFormat;
        }
        d_2.c("Unable to find correct extension for " + fileName);
        return FileFormat.JSON;
    }
}
