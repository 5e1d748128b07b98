/*
 * Closeable source of a file's path, display name, compression flag and an input stream.
 */
package app.files;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface ReadableFile extends Closeable {
    String getFilePath();

    String getDisplayName();

    boolean isCompressed();

    InputStream openInputStream() throws IOException;
}
