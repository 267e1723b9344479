package bralaria.utils.def;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Schreiber der .def Syntax
 */
public class DefWriter {
	/**
	 * Speichert diese {@code DefFile} in einer .def Datei
	 * 
	 * @param dst
	 *            die Datei, in der die {@code DefFile} gespeichert werden soll
	 * @throws IOException
	 *             wenn ein Fehler beim Schreibzugriff auf die Datei stattfindet
	 */
	public static void write(String dst, DefFile def) throws IOException {
		FileWriter w = null;

		try {
			w = new FileWriter(dst);
			writeMapEntries(w, def, 0);
		} finally {
			if (w != null)
				w.close();
		}
	}

	/**
	 * Schreibt diese {@code DefFile} in einen gegebenen {@link Writer}
	 * 
	 * @param w
	 *            der Writer in den die {@code DefFile} geschrieben werden soll
	 * @throws IOException
	 *             wenn ein Fehler beim Schreibzugriff auf den {@code Writer}
	 *             stattfindet
	 */
	public static void write(Writer w, DefFile def) throws IOException {
		writeMapEntries(w, def, 0);
	}

	/**
	 * Each entry is one line: tabs for the nesting level, the key, a space, then the value, ended
	 * by CRLF.
	 */
	private static void writeMapEntries(Writer w, DefMap map, int l)
			throws IOException {
		for (Object key : map.getOrder()) {
			Object value = map.get(key);

			writeIndent(w, l);
			write(w, key, l, false);
			w.write(' ');
			write(w, value, l, false);
			w.write("\r\n");
		}
	}

	private static void write(Writer w, Object value, int l, boolean comma)
			throws IOException {
		if (value instanceof DefMap) {
			DefMap map = (DefMap) value;

			w.write("{\r\n");

			writeMapEntries(w, map, l + 1);

			writeIndent(w, l);

			w.write("}");
		} else if (value instanceof DefArray) {
			DefArray a = (DefArray) value;

			w.write("[\r\n");

			int ll = a.size();
			for (int i = 0; i < ll; i++) {
				writeIndent(w, l + 1);
				// Array items are written one per line, one level deeper than the brackets.
				write(w, a.get(i), l + 1, true);
				w.write("\r\n");
			}

			writeIndent(w, l);

			w.write("]");
		} else if (value instanceof String) {
			String a = (String) value;

			// Strings are quoted when empty, when the first character is not a letter (it would
			// read back as a number or a bracket), when equal to a keyword, or when containing a
			// special character.
			boolean quote = a.length() == 0 || !Character.isLetter(a.charAt(0))
					|| a.equals("null") || a.equals("true") || a.equals("false");

			if (!quote) {

				for (int ii = 0, ll = a.length(); ii < ll; ii++) {
					if (DefReader.isSpecialChar(a.charAt(ii))) {
						quote = true;
						break;
					}
				}
			}

			if (quote)
				w.write('"');

			for (int ii = 0, ll = a.length(); ii < ll; ii++) {
				char ch = a.charAt(ii);

				// These escapes are the inverse of those in DefReader.readString, so the text
				// reads back unchanged.
				switch (ch) {
				case '"':
					w.write('\\');
					w.write('"');
					break;
				case '\\':
					w.write('\\');
					w.write('\\');
					break;
				case '\n':
					w.write('\\');
					w.write('n');
					break;
				case '\r':
					w.write('\\');
					w.write('r');
					break;
				default:
					w.write(ch);
					break;
				}
			}

			if (quote)
				w.write('"');
		} else if (value instanceof Integer || value instanceof Short
				|| value instanceof Double || value instanceof Float
				|| value instanceof Boolean) {
			// Short and Float are written but read back as Integer or Double. Long and other types
			// are rejected below.
			w.write(value.toString());
		} else {
			if (value != null)
				throw new RuntimeException("Object " + value.getClass().getName()
						+ " not supported");

			w.write("null");
		}
	}

	private static void writeIndent(Writer w, int l) throws IOException {
		for (int i = 0; i < l; i++) {
			w.write('\t');
		}
	}

	public static String toString(Object value) {
		StringWriter w = new StringWriter();

		try {
			write(w, value, 0, false);

			return w.getBuffer().toString();
		} catch (IOException e) {
			// StringWriter itself does not throw, so this is reached only through the Writer
			// signature.
			return "??";
		}
	}
}
