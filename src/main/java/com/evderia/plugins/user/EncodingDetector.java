package com.evderia.plugins.user;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells which character encoding text is in: a byte order mark decides first, then plain ASCII,
 * then well-formed UTF-8, and anything else is taken as ISO-8859-1.
 */
public class EncodingDetector {
	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([A-Za-z0-9._:-]+)", Pattern.CASE_INSENSITIVE);

	public static String detect(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF)
			return "UTF-8";
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF)
			return "UTF-16BE";
		if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE)
			return "UTF-16LE";
		boolean ascii = true;
		for (byte b : data) {
			if (b < 0) {
				ascii = false;
				break;
			}
		}
		if (ascii)
			return "US-ASCII";
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return "ISO-8859-1";
		}
	}

	/** The encoding of the file in p1. */
	public static String getEncoding(Bundle b) throws IOException {
		return detect(Files.readAllBytes(new File(b.getString("p1")).toPath()));
	}

	/**
	 * The encoding of the text in p1. Text whose characters all fit in a byte is taken as those
	 * bytes, as a script holds data it read without decoding.
	 */
	public static String getEncodingFromData(Bundle b) {
		String text = b.getString("p1");
		boolean bytes = StandardCharsets.ISO_8859_1.newEncoder().canEncode(text);
		return detect(text.getBytes(bytes ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
	}

	/** The names of all encodings this device supports, joined by ",". */
	public static String getAllEncodings() {
		return String.join(",", Charset.availableCharsets().keySet());
	}

	/**
	 * The encoding of the page at url: the response's charset, else the one the page names in a
	 * meta tag, else what its bytes tell. Never null.
	 */
	public static String findEncodingURL(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		String charset = find(connection.getContentType());
		if (charset != null)
			return charset;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(page);
		}
		charset = find(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
		return charset != null ? charset : detect(page.toByteArray());
	}

	// The first supported charset named in the text, or null
	private static String find(String text) {
		if (text == null)
			return null;
		Matcher m = CHARSET.matcher(text);
		while (m.find()) {
			if (Charset.isSupported(m.group(1)))
				return m.group(1);
		}
		return null;
	}
}
