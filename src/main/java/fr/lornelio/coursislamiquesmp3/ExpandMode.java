/*
 * Enum with one constant, AUTOMATIC, so it is its only value.
 */
package fr.lornelio.coursislamiquesmp3;

enum ExpandMode {
	AUTOMATIC
}
