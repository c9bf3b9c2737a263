package com.mc.phonescout.widgets.helpers;

import com.mc.phonescout.widgets.WidgetConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The base class for widget configurations.
 * 
 */
public abstract class WidgetConfigurationBase implements WidgetConfiguration
{
	/** Default icon to be used */
	public static final String s_defaultIconPath = "images/widgets/Default.png";
	
	/** Default category for widget */
	public static final String s_defaultCategory = "Other";
	
	/**
	 * Elements containing a tab come back from fromString as several elements.
	 */
	private static final String DELIMITER = "\t";

	/** The information to be saved with the configuration */
	protected Set<String> m_savedFields;

	public WidgetConfigurationBase() {
		// Abstract class must be initialized by sub-classes
	}

	/**
	 * Is a given member of the configuration part of the configuration that
	 * needs to be saved.
	 * 
	 * @param fieldName
	 *            the field name of the field in question
	 * @return true if field is part of configuration persistent set, false
	 *         otherwise
	 */
	public boolean isSaved(String fieldName) {
		if (fieldName == null) throw new IllegalArgumentException("No field name specified");
		// m_savedFields has no initializer. Subclasses must assign it before this is called, or it
		// throws NullPointerException.
		return m_savedFields.contains(fieldName);
	}
	public void setSaved(String fieldName, boolean isMissing) {
		if (fieldName == null) throw new IllegalArgumentException("No field name specified");
		// True adds the field to the saved set, and false removes it.
		if (isMissing) m_savedFields.add(fieldName);
		else m_savedFields.remove(fieldName);
	}

	public String getWidgetImage() { 
		return s_defaultIconPath;
	}
	public String getWidgetCategory() { 
		return s_defaultCategory;
	}

	/**
	 * Create a clone of this configuration.
	 * @return a clone of this configuration, never null
	 */
	protected abstract WidgetConfigurationBase cloneConfiguration();

	/**
	 * Return XML representation of this configuration
	 * @return XML representation. never null or blank
	 */
	protected abstract String toXml();

	/**
	 * This returns a new HashSet, so later changes to either set do not affect the other. Null
	 * gives an empty set.
	 */
	protected Set<String> copy(Set<String> stringSet) {
		Set<String> result = new HashSet<String>();
		if (stringSet != null) {
			result.addAll(stringSet);
		}
		return result;
	}

	/**
	 * Convenience method for converting a field set to String.
	 * 
	 * @param stringSet
	 *            the string set to convert, elements should not contain tab
	 * @return the string form
	 */
	protected static String toString(Set<String> stringSet) {
		StringBuffer result = new StringBuffer();
		Iterator<String> iter = stringSet.iterator();
		for (; iter.hasNext();) {
			result.append(iter.next());
			result.append(DELIMITER);
		}
		// The trailing tab is dropped. For example, {"a","b"} becomes "a\tb", in HashSet iteration
		// order. An empty set gives "".
		if (result.length() > 0) result.setLength(result.length() - DELIMITER.length());
		return result.toString();
	}

	protected static Set<String> fromString(String string) {
		Set<String> result = new HashSet<String>();
		// A null or empty string gives an empty set, so an empty set round-trips through toString.
		if (string != null && string.length() > 0) {
			result.addAll(Arrays.asList(string.split(DELIMITER)));
		}
		return result;
	}

	@Override
	public String toString() {
		return "[Widget configuration: " + getClass().getName() + "]";
	}
}
