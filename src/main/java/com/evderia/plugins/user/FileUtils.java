package com.evderia.plugins.user;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * cf's file helpers: reading and writing text in a given encoding, and access checks.
 */
public class FileUtils {
	/**
	 * The text of the file in p1, decoded with the encoding in p2 ("With") or with the one
	 * EncodingDetector finds ("Guess"). A leading byte order mark is dropped.
	 */
	public static String readEncodedFileToString(Bundle b, String mode) throws IOException {
		byte[] data = Files.readAllBytes(new File(b.getString("p1")).toPath());
		String encoding = mode.equals("With") ? b.getString("p2") : EncodingDetector.detect(data);
		String text = new String(data, encoding);
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	/** Writes the text in p2 to the file in p1 in the encoding in p3. */
	public static String writeEncodedFile(Bundle b) throws IOException {
		Files.write(new File(b.getString("p1")).toPath(), b.getString("p2").getBytes(b.getString("p3")));
		return "true";
	}

	/** "true" if the file or folder in p1 can be read. */
	public static String readPermFor(Bundle b) {
		return String.valueOf(new File(b.getString("p1")).canRead());
	}

	/** "true" if the file in p1 can be written, or created in its folder when it is missing. */
	public static String writePermFor(Bundle b) {
		File f = new File(b.getString("p1"));
		File parent = f.getAbsoluteFile().getParentFile();
		return String.valueOf(f.exists() ? f.canWrite() : parent != null && parent.canWrite());
	}

	public static String getSDcard() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
