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

	private static void writeMapEntries(Writer w, DefMap map, int l)
			throws IOException {
		int idx = 0;

		for (Object key : map.getOrder()) {
			Object value = map.get(key);

			writeIdent(w, l);
			write(w, key, l, false);
			w.write(' ');
			write(w, value, l, false);
			w.write("\r\n");

			idx++;
		}
	}

	private static void write(Writer w, Object key, int l, boolean comma)
			throws IOException {
		if (key instanceof DefMap) {
			DefMap map = (DefMap) key;

			w.write("{\r\n");

			writeMapEntries(w, map, l + 1);

			writeIdent(w, l);

			w.write("}");
		} else if (key instanceof DefArray) {
			DefArray a = (DefArray) key;

			w.write("[\r\n");

			int ll = a.size();
			for (int i = 0; i < ll; i++) {
				writeIdent(w, l + 1);
				write(w, a.get(i), l + 1, true);
				w.write("\r\n");
			}

			writeIdent(w, l);

			w.write("]");
		} else if (key instanceof String) {
			String a = (String) key;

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
		} else if (key instanceof Integer) {
			Integer a = (Integer) key;

			w.write(a.toString());
		} else if (key instanceof Short) {
			Short a = (Short) key;

			w.write(a.toString());
		} else if (key instanceof Double) {
			Double a = (Double) key;

			w.write(a.toString());
		} else if (key instanceof Float) {
			Float a = (Float) key;

			w.write(a.toString());
		} else if (key instanceof Boolean) {
			Boolean a = (Boolean) key;

			w.write(a.toString());
		} else {
			if (key != null)
				throw new RuntimeException("Object " + key.getClass().getName()
						+ " not supported");

			w.write("null");
		}
	}

	private static void writeIdent(Writer w, int l) throws IOException {
		for (int i = 0; i < l; i++) {
			w.write('\t');
		}
	}

	public static String toString(Object key) {
		StringWriter w = new StringWriter();

		try {
			write(w, key, 0, false);

			return w.getBuffer().toString();
		} catch (IOException e) {
			return "??";
		}
	}
}
