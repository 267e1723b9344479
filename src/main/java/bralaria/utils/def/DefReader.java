package bralaria.utils.def;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;

/**
 * Leser der .def Syntax
 */
public class DefReader {
	/**
	 * Läd eine {@code DefFile} aus den gegebenen Pfad
	 * 
	 * @param src
	 *            Pfad aus dem lade {@code DefFile} geladen werden soll
	 * @return die geladene {@code DefFile}
	 * @throws Exception
	 *             wenn die Datei nicht existiert oder Syntaxfehler vorliegen
	 */
	public static DefFile load(String src) throws Exception {
		DefFile def = new DefFile();
		load(src, def);
		return def;
	}

	/**
	 * Läd eine Optionen {@code DefFile} aus dem gegebenen Pfad
	 * 
	 * @param src
	 *            Pfad aus dem lade Optionen geladen werden soll
	 * @throws Exception
	 *             wenn die Variablen nicht geladen werden konnten
	 */
	public static void load(String src, DefFile def) throws Exception {
		FileInputStream in = null;

		try {
			in = new FileInputStream(src);
			load(in, def);
			in.close();
		} catch (Exception e) {
			if (in != null) {
				in.close();
			}
			throw e;
		}
	}

	/**
	 * Läd eine Optionen {@code DefFile} aus dem gegebenen {@code InputStream}
	 * 
	 * @param src
	 *            der {@code InputStream} aus dem die Options geladen werden sollen
	 * @throws Exception
	 *             wenn die Variablen nicht geladen werden konnten
	 */
	public static void load(InputStream src, DefFile def) throws Exception {
		// The file is a sequence of key/value pairs without surrounding braces. Characters are
		// decoded with the platform default charset.
		PushbackReader in = new PushbackReader(new BufferedReader(
				new InputStreamReader(src)));

		while (true) {
			Object o = readElement(in);

			// readElement returns null both at end of input and for the unquoted keyword null.
			if (o == null) {
				break;
			}

			if (!(o instanceof String)) {
				throw new RuntimeException("Key must be of type string: "
						+ o.toString());
			}

			// A key with nothing after it at end of input gets a null value.
			Object value = readElement(in);

			String key = (String) o;

			def.add(key, value);
		}

		in.close();
	}

	/**
	 * Erkennt ob das Zeichen ein Sonderzeichen wie '"' oder ' ' ist
	 * 
	 * @param ch
	 *            das zu überprüfende Zeichen
	 * @return {@code true} wenn das Zeichen ein Sonderzeichen wie '"' oder ' ' ist
	 */
	public static boolean isSpecialChar(char ch) {
		// These characters end unquoted strings and numbers, and DefWriter quotes any string
		// containing one.
		switch (ch) {
		case '"':
		case '\'':
		case '[':
		case ']':
		case '{':
		case '}':
		case '#':
			return true;
		default:
			return Character.isWhitespace(ch);
		}
	}

	/**
	 * Skips whitespace and # comments up to the end of their line, and leaves the next significant
	 * character unread.
	 */
	private static void skip(PushbackReader in) throws IOException {
		while (true) {
			int ch = in.read();

			if (ch == -1)
				return;

			if (ch == '#') {
				// start of a comment skip the comment
				while (ch != '\n' && ch != -1)
					ch = in.read();
			} else if (!Character.isWhitespace(ch)) {
				// no whitespace, do not skip this elemet
				in.unread(ch);
				return;
			}
		}
	}

	/**
	 * Returns String, Integer, Double, Boolean, DefArray, DefMap or null. Anything starting with a
	 * sign or digit is parsed as a number, so such strings must be quoted.
	 */
	private static Object readElement(PushbackReader in) throws IOException {
		skip(in);

		int ch = in.read();

		if (ch == -1)
			return null;

		// start of array
		if (ch == '[')
			return readArray(in);

		// start of map
		if (ch == '{')
			return readMap(in);

		// start of number
		if (ch == '-' || ch == '+' || Character.isDigit(ch)) {
			// push back the first character of the number
			in.unread(ch);
			return readNumber(in);
		}

		// closing bracket without an opened collection
		if (ch == '}' || ch == ']')
			throw new RuntimeException("Read " + (char) ch
					+ " but no collection opened");

		// push back the first character of the string
		in.unread(ch);

		String str = readString(in);

		// unquoted keywords
		if (ch != '"' && ch != '\'') {
			// Only unquoted keywords are converted; "true" in quotes stays a String.
			if (str.equals("null"))
				return null;

			if (str.equals("true"))
				return new Boolean(true);

			if (str.equals("false"))
				return new Boolean(false);
		}

		return str;
	}

	private static String readString(PushbackReader in) throws IOException {
		int ch = in.read();

		if (ch == -1)
			return null;

		int delimiter;

		// A quoted string ends only at the same quote character, so the other quote may appear
		// inside it unescaped.
		if (ch == '"' || ch == '\'') {
			delimiter = ch;
		} else {
			// unquoted string: push back its first character
			in.unread(ch);
			delimiter = ' ';
		}

		StringBuffer b = new StringBuffer();

		while (true) {
			ch = in.read();

			if (ch == -1) {
				// ending of file results in ending of string
				if (delimiter == ' ') {
					return b.toString();
				}
				throw new RuntimeException("Nicht geschlossener String: "
						+ b.toString());
			}

			if (ch == delimiter) {
				return b.toString();
			}

			// automatic strings ending on special char
			if (delimiter == ' ' && isSpecialChar((char) ch)) {
				// leave the special char for the next element
				in.unread(ch);
				return b.toString();
			}

			if (ch == '\\') {
				ch = in.read();

				if (ch == -1) {
					// ending with a single backslash results in ending of string
					if (delimiter == ' ') {
						return b.toString();
					}
					throw new RuntimeException("Not closed string: "
							+ b.toString());
				}

				// \n and \r are translated; any other escaped character, such as \" or \\, is
				// taken literally. Escapes also apply in unquoted strings.
				switch (ch) {
				case 'n':
					b.append('\n');
					break;
				case 'r':
					b.append('\r');
					break;
				default:
					b.append((char) ch);
					break;
				}
			} else {

				b.append((char) ch);
			}
		}
	}

	private static Number readNumber(PushbackReader in) throws IOException {
		StringBuffer b = new StringBuffer();

		while (true) {
			int ch = in.read();

			if (ch == -1)
				break;

			if (isSpecialChar((char) ch)) {
				// leave the special char for the next element
				in.unread(ch);
				break;
			}

			// collect everything up to the next special character
			b.append((char) ch);
		}

		// A malformed number such as "-x" throws NumberFormatException.
		double dRet = Double.parseDouble(b.toString());
		int iRet = (int) dRet;

		// Whole values within int range become Integer, others Double. For example, "3.0" gives
		// Integer 3, "2.5" gives Double 2.5, and 1e10 stays Double because the cast saturates.
		if (iRet == dRet) {
			return Integer.valueOf(iRet);
		}

		return Double.valueOf(dRet);
	}

	private static DefArray readArray(PushbackReader in) throws IOException {
		DefArray def = new DefArray();

		while (true) {
			skip(in);

			int ch = in.read();

			if (ch == ']')
				return def;

			if (ch == -1)
				throw new RuntimeException("Not closed array");

			in.unread(ch);

			Object o = readElement(in);

			// Elements may be null.
			def.add(o);
		}
	}

	private static DefMap readMap(PushbackReader in) throws IOException {
		DefMap def = new DefMap();

		while (true) {
			skip(in);

			int ch = in.read();

			if (ch == '}')
				return def;

			if (ch == -1)
				throw new RuntimeException("Not closed map");

			in.unread(ch);

			// Map keys inside braces may be of any element type, not only strings.
			Object key = readElement(in);

			Object value = readElement(in);

			def.add(key, value);
		}
	}
}
