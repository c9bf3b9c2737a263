package com.mc.phonescout.widgets;

import com.mc.common.Log;

/**
 * Enumeration of the supported widget classes.
 *  
 *
 */
public enum WidgetClass {
	/**
	 * Represents an interface class.
	 */
	INTERFACE(),
	/**
	 * Represents an abstract class.
	 */
	ABSTRACT(),
	/**
	 * Represents a concrete class.
	 */
	CONCRETE();
	
	/**
	 * Convert a database widget class id into the matching widget class.
	 * @param databaseId the database id
	 * @return the matching widget class
	 * @throws IllegalArgumentException if the id does not match any widget class
	 */
	public static WidgetClass toWidgetClass(String databaseId) {
		// Matches the constant names exactly and case-sensitively, since the enum does not
		// override toString, so "ABSTRACT" matches but "abstract" does not.
		if (INTERFACE.toString().equals(databaseId)) {
			return INTERFACE;
		}
		if (ABSTRACT.toString().equals(databaseId)) {
			return ABSTRACT;
		}
		if (CONCRETE.toString().equals(databaseId)) {
			return CONCRETE;
		}
		// Any other value, including null, is logged and then rejected with an
		// IllegalArgumentException.
		Log.error("Illegal widget class: " + databaseId);
		throw new IllegalArgumentException("Programming error: invliad database widget class id: " + databaseId);
	}
}
