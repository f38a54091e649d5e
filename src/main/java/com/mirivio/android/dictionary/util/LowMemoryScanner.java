package com.mirivio.android.dictionary.util;

import com.mirivio.android.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds successive matches of a pattern in a stream while holding at most two chunks of its text.
 * A match longer than one chunk is not found.
 */
public class LowMemoryScanner {
	private final Reader reader;
	private final char[] chunk;
	private final StringBuilder buffer = new StringBuilder();
	private boolean eof;

	public LowMemoryScanner(InputStream is, int chunkSize) {
		this.reader = new InputStreamReader(is);
		this.chunk = new char[chunkSize];
	}

	/** The next match, or null at the end of the stream. */
	public String findWithinHorizon(Pattern pattern) {
		while (true) {
			Matcher m = pattern.matcher(buffer);
			// A match that reaches the end of the buffer may go on in the next chunk.
			if (m.find() && (m.end() < buffer.length() || eof)) {
				String result = m.group();
				buffer.delete(0, m.end());
				return result;
			}
			if (eof) {
				return null;
			}
			if (buffer.length() > chunk.length) {
				buffer.delete(0, buffer.length() - chunk.length);
			}
			try {
				int n = reader.read(chunk);
				if (n < 0) {
					eof = true;
				} else {
					buffer.append(chunk, 0, n);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void close() {
		FileUtil.INSTANCE.closeStream(reader);
	}
}
