package com.jalteren.lib.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

	/**
	 * Closes the stream if there is one. A failure to close is ignored.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
