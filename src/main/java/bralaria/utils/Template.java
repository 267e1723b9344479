/*
 * Loads a whole text file into a buffer, replaces each {key} placeholder in that buffer with a
 * value, and returns the result as a string or writes it to a file.
 */
package bralaria.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Template {
	StringBuilder b;

	public Template(String file) throws IOException {
		b = readFile(file);
	}

	public void replace(String key, String val) {
		key = '{' + key + '}';

		int off = 0;

		while (true) {
			int i = b.indexOf(key, off);
			
			if (i == -1)
				break;

			b.replace(i, i + key.length(), val);
			
			// Searching resumes after the inserted value, so a value that itself contains {key} is
			// not replaced again and the loop cannot run forever.
			off = i + val.length();
		}
	}
	
	public String toString() {
		return b.toString();
	}
	
	/**
	 * FileWriter uses the platform default charset, the same one readFile decodes with.
	 */
	public void save(String dst) throws IOException {
		FileWriter w = new FileWriter(dst);
		try {
			w.write(b.toString());
		} finally {
			w.close();
		}
	}

	public static StringBuilder readFile(String src) throws IOException {
		StringBuilder b = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(
				new FileInputStream(src)));
		int ch;
		
		// Reads one char at a time; the buffered reader keeps this from hitting the file per char.
		while ((ch = r.read()) != -1) {
			b.append((char) ch);
		}
		
		r.close();
		
		return b;
	}
}
