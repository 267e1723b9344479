package bralaria.utils.def;

import java.util.ArrayList;

/**
 * Array der .def Syntax
 */
public class DefArray {
	/**
	 * Holds what DefReader produces: String, Integer, Double, Boolean, DefArray, DefMap or null.
	 */
	ArrayList<Object> entries = new ArrayList<Object>();

	/**
	 * Gibt die Größe der Liste zurück
	 * 
	 * @return die Größe der Liste
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Fügt den gegebenen Eintrag der Liste hinzu
	 * 
	 * @param entry
	 *            der zu Liste hinzugefügte Eintrag
	 */
	public void add(Object entry) {
		entries.add(entry);
	}

	/**
	 * Fügt den gegebenen {@code int}-Eintrag der Liste hinzu
	 * 
	 * @param entry
	 *            der zu Liste hinzugefügte {@code int}-Eintrag
	 */
	public void addInt(int entry) {
		entries.add(Integer.valueOf(entry));
	}

	/**
	 * Fügt den gegebenen {@code double}-Eintrag der Liste hinzu
	 * 
	 * @param entry
	 *            der zu Liste hinzugefügte {@code double}-Eintrag
	 */
	public void addDouble(double entry) {
		entries.add(Double.valueOf(entry));
	}

	/**
	 * Gibt den Eintrag an der gegebenen Stelle zurück
	 * 
	 * @param idx
	 *            die Stelle an der der Eintrag gesucht werden soll
	 * @return der gefundene Eintrag
	 */
	public Object get(int idx) {
		return entries.get(idx);
	}

	/**
	 * Gibt den {@code String}-Eintrag an der gegebenen Stelle zurück
	 * 
	 * @param idx
	 *            die Stelle an der der Eintrag gesucht werden soll
	 * @return der gefundene {@code String}-Eintrag
	 */
	public String getStr(int idx) {
		// Each typed getter casts. A wrong type throws ClassCastException, and the primitive
		// getters throw NullPointerException on a null entry.
		return (String) entries.get(idx);
	}

	/**
	 * Gibt den {@link DefArray}-Eintrag an der gegebenen Stelle zurück
	 * 
	 * @param idx
	 *            die Stelle an der der Eintrag gesucht werden soll
	 * @return der gefundene {@link DefArray}-Eintrag
	 */
	public DefArray getArray(int idx) {
		return (DefArray) entries.get(idx);
	}

	/**
	 * Gibt den {@link DefMap}-Eintrag an der gegebenen Stelle zurück
	 * 
	 * @param idx
	 *            die Stelle an der der Eintrag gesucht werden soll
	 * @return der gefundene {@link DefMap}-Eintrag
	 */
	public DefMap getMap(int idx) {
		return (DefMap) entries.get(idx);
	}

	/**
	 * Gibt den {@code int}-Eintrag an der gegebenen Stelle zurück
	 * 
	 * @param idx
	 *            die Stelle an der der Eintrag gesucht werden soll
	 * @return der gefundene {@code int}-Eintrag
	 */
	public int getInt(int idx) {
		return ((Integer) entries.get(idx)).intValue();
	}

	/**
	 * Gibt den {@code double}-Eintrag an der gegebenen Stelle zurück
	 * 
	 * @param idx
	 *            die Stelle an der der Eintrag gesucht werden soll
	 * @return der gefundene {@code double}-Eintrag
	 */
	public double getDouble(int idx) {
		// Any Number is accepted because the reader stores whole values such as 2.0 as Integer.
		return ((Number) entries.get(idx)).doubleValue();
	}

	/**
	 * Gibt den {@code boolean}-Eintrag an der gegebenen Stelle zurück
	 * 
	 * @param idx
	 *            die Stelle an der der Eintrag gesucht werden soll
	 * @return der gefundene {@code boolean}-Eintrag
	 */
	public boolean getBoolean(int idx) {
		return ((Boolean) entries.get(idx)).booleanValue();
	}

	/**
	 * Gibt einen String-Array mit allen Einträgen zurück
	 * 
	 * @return String-Array mit allen Einträgen
	 */
	public String[] toStringArray() {
		String arr[] = new String[entries.size()];

		for (int i = 0; i < arr.length; i++) {
			// Every entry must be a String or null.
			arr[i] = (String) entries.get(i);
		}

		return arr;
	}

	/**
	 * Standard String Repräsentation
	 * 
	 * @return String Repräsentation
	 */
	public String toString() {
		return DefWriter.toString(this);
	}
}
