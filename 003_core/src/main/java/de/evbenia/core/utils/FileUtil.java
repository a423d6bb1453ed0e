package de.evbenia.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for files and streams.
 */
public class FileUtil {

	private FileUtil() {}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String read(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Writes the text and closes the writer.
	 */
	public static void write(Writer writer, String text) throws IOException {
		try (writer) {
			writer.write(text);
		}
	}

	/**
	 * Returns the name of the file at the end of the path (separated by '/' or '\'), without
	 * its extension; e.g. "fxml/dialogs/import-dialog.fxml" gives "import-dialog".
	 */
	public static String getFileName(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

}
