package bralaria.utils.def;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Map der .def Syntax
 */
public class DefMap {
	/**
	 * order records each key once, in first-insertion order, and decides the write order. map
	 * holds the current values. Both must change together.
	 */
	LinkedList<Object> order = new LinkedList<Object>();
	HashMap<Object, Object> map = new HashMap<Object, Object>();

	/**
	 * Fügt den übergebenen Eintrag in die {@code Map} ein
	 * 
	 * @param key
	 *            der Name des Eintrags
	 * @param value
	 *            der eigentliche Eintrag
	 */
	public void add(Object key, Object value) {
		// neue Schlüssel in der Reihenfolge merken
		if (!map.containsKey(key)) {
			// A re-added key keeps its original position.
			order.add(key);
		}
		map.put(key, value);
	}

	/**
	 * Fügt den übergebenen {@code int}-Eintrag in die {@code Map} ein
	 * 
	 * @param key
	 *            der Name des Eintrags
	 * @param value
	 *            der {@code int}-Eintrag
	 */
	public void addInt(Object key, int value) {
		add(key, Integer.valueOf(value));
	}

	/**
	 * Fügt den übergebenen {@code double}-Eintrag in die {@code Map} ein
	 * 
	 * @param key
	 *            der Name des Eintrags
	 * @param value
	 *            der {@code double}-Eintrag
	 */
	public void addDouble(Object key, double value) {
		add(key, Double.valueOf(value));
	}

	/**
	 * Gibt den Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @return der gesuchte Eintrag mit dem gegebenen Namen
	 */
	public Object get(Object key) {
		return map.get(key);
	}

	/**
	 * Gibt den {@code int}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @return der gesuchte {@code int}-Eintrag mit dem gegebenen Namen
	 */
	public int getInt(Object key) {
		// The value must be an Integer. A Double such as 2.5 throws ClassCastException.
		return ((Integer) map.get(key)).intValue();
	}

	/**
	 * Gibt den {@code int}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @param def
	 *            der zurückgegebene default Wert falls der Eintrag nicht vorhanden
	 *            ist
	 * @return der gesuchte {@code int}-Eintrag mit dem gegebenen Namen
	 */
	public int getInt(Object key, int def) {
		// A key present with a null value is taken as present, so unboxing throws
		// NullPointerException. The default applies only to absent keys.
		return containsKey(key) ? getInt(key) : def;
	}

	/**
	 * Gibt den {@code double}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @return der gesuchte {@code double}-Eintrag mit dem gegebenen Namen
	 */
	public double getDouble(Object key) {
		// Accepts Integer as well, since whole numbers are read back as Integer.
		return ((Number) map.get(key)).doubleValue();
	}

	/**
	 * Gibt den {@code double}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @param def
	 *            der zurückgegebene default Wert falls der Eintrag nicht vorhanden
	 *            ist
	 * @return der gesuchte {@code double}-Eintrag mit dem gegebenen Namen
	 */
	public double getDouble(Object key, double def) {
		return containsKey(key) ? getDouble(key) : def;
	}

	/**
	 * Gibt den {@link DefArray}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @return der gesuchte {@link DefArray}-Eintrag mit dem gegebenen Namen
	 */
	public DefArray getArray(Object key) {
		return (DefArray) map.get(key);
	}

	/**
	 * Gibt den {@link DefArray}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @param def
	 *            der zurückgegebene default {@link DefArray} falls der Eintrag nicht
	 *            vorhanden ist
	 * @return der gesuchte {@link DefArray}-Eintrag mit dem gegebenen Namen
	 */
	public DefArray getArray(Object key, DefArray def) {
		return containsKey(key) ? getArray(key) : def;
	}

	/**
	 * Gibt den {@link DefMap}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @return der gesuchte {@link DefMap}-Eintrag mit dem gegebenen Namen
	 */
	public DefMap getMap(Object key) {
		return (DefMap) map.get(key);
	}

	/**
	 * Gibt den {@link DefMap}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @param def
	 *            der zurückgegebene default {@link DefMap} falls der Eintrag nicht
	 *            vorhanden ist
	 * @return der gesuchte {@link DefMap}-Eintrag mit dem gegebenen Namen
	 */
	public DefMap getMap(Object key, DefMap def) {
		return containsKey(key) ? getMap(key) : def;
	}

	/**
	 * Gibt den {@code String}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @return der gesuchte {@code String}-Eintrag mit dem gegebenen Namen
	 */
	public String getStr(Object key) {
		return (String) map.get(key);
	}

	/**
	 * Gibt den {@code String}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @param def
	 *            der zurückgegebene default {@code String} falls der Eintrag nicht
	 *            vorhanden ist
	 * @return der gesuchte {@code String}-Eintrag mit dem gegebenen Namen
	 */
	public String getStr(Object key, String def) {
		// Returns null, not def, for a key present with a null value.
		return containsKey(key) ? getStr(key) : def;
	}

	/**
	 * Gibt den {@code boolean}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @return der gesuchte {@code boolean}-Eintrag mit dem gegebenen Namen
	 */
	public boolean getBoolean(Object key) {
		return ((Boolean) map.get(key)).booleanValue();
	}

	/**
	 * Gibt den {@code boolean}-Eintrag mit dem gegebenen Namen zurück
	 * 
	 * @param key
	 *            der Name des gesuchten Eintrags
	 * @param def
	 *            der zurückgegebene default {@code boolean} falls der Eintrag nicht
	 *            vorhanden ist
	 * @return der gesuchte {@code boolean}-Eintrag mit dem gegebenen Namen
	 */
	public boolean getBoolean(Object key, boolean def) {
		return containsKey(key) ? getBoolean(key) : def;
	}

	/**
	 * Gibt die Liste für das speichern der Reihenfolge der Einträge zurück
	 * 
	 * @return die {@link List} mit Einträgen
	 */
	public List<Object> getOrder() {
		// The live list is returned. Changing it without changing map breaks the write order.
		return order;
	}

	/**
	 * Erzeugt ein {@link Iterator} für alle Schlüssel der Map
	 * 
	 * @return ein {@link Iterator} für alle Schlüssel der Map
	 */
	public Iterator<Object> keyIterator() {
		// Follows HashMap order, not insertion order; use getOrder for stable output.
		return map.keySet().iterator();
	}

	/**
	 * Gibt zurück ob eine Eintrag mit dem gegebenen Namen vorhanden ist
	 * 
	 * @param key
	 *            der Name des Eintrags
	 * @return {@code true} wenn der Eintrag vorhanden ist
	 */
	public boolean containsKey(Object key) {
		return map.containsKey(key);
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
