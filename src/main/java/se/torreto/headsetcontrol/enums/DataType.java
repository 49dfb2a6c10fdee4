/*
 * Lists the value kinds a Pref can hold; SettingsExporter switches on these to read and write
 * values.
 */
package se.torreto.headsetcontrol.enums;

public enum DataType {
	BOOLEAN, INT, STRING;
}
