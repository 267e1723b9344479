package bralaria.utils.def;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Quasi die Wurzel der .def Datei. Eine Datei ist immer eine Map von
 * Optionen. Diese Klasse wird benutzt um Ein- bzw. Ausgaben zu verarbeiten,
 * bzw. auszugeben
 */
public class DefFile extends DefMap {
	/**
	 * Standard String Repräsentation
	 * 
	 * @return String Repräsentation
	 */
	@Override
	public String toString() {
		// Writes the top-level entries without enclosing braces, matching the file format read by
		// load. DefMap.toString wraps them in braces instead.
		StringWriter w = new StringWriter();

		try {
			DefWriter.write(w, this);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return w.getBuffer().toString();
	}

	/**
	 * Speichert diese {@code DefFile} in einer .def Datei
	 * 
	 * @param dst
	 *            die Datei, in der die {@code DefFile} gespeichert werden soll
	 * @throws IOException
	 *             wenn ein Fehler beim Schreibzugriff auf die Datei stattfindet
	 */
	public void save(String dst) throws IOException {
		DefWriter.write(dst, this);
	}

	/**
	 * Läd eine {@code DefFile} aus den gegebenen Pfad
	 * 
	 * @param src
	 *            Pfad aus dem lade {@code DefFile} geladen werden soll
	 * @throws Exception
	 *             wenn die Datei nicht existiert oder Syntaxfehler vorliegen
	 */
	public void load(String src) throws Exception {
		// Entries are added to this file. A key that already exists is overwritten but keeps its
		// first position.
		DefReader.load(src, this);
	}

	/**
	 * Läd eine {@code DefFile} aus dem gegebenen {@code InputStream}
	 * 
	 * @param src
	 *            der {@code InputStream} aus dem die Options geladen werden sollen
	 * @throws Exception
	 *             wenn die Variablen nicht geladen werden konnten
	 */
	public void load(InputStream src) throws Exception {
		DefReader.load(src, this);
	}
}
