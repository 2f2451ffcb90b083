package com.ca.cdd.plugins.shared.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON utilities shared by the plugins
 */
public class JsonUtils {

	/**
	 * Read a JSON object from a stream
	 *
	 * @param inputStream the stream holding the JSON text, read as UTF-8
	 *
	 * @return the JSON object
	 * @throws IOException if the stream cannot be read or does not hold a JSON object
	 */
	public static JSONObject jsonObjectFromInputStream(InputStream inputStream) throws IOException {
		// Closing the reader also closes the given stream, on success and on failure.
		try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
			// The cast fails for valid JSON that is not an object, e.g. an array; that is reported
			// as an IOException like a parse error.
			return (JSONObject) new JSONParser().parse(reader);
		} catch (ParseException | ClassCastException e) {
			throw new IOException("Invalid JSON object received", e);
		}
	}
}
