// Replacement for the Studio's common configuration store: values persist in a properties file in the user's home.
package com.mc.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Application settings. Read lazily from {@code ~/.phonescout-studio.properties}, written back by {@link #save()}.
 */
public class Config
{
	/** Shown for every resource path that cannot be found. */
	private static final String PLACEHOLDER_IMAGE = "images/placeholder_blank.png";

	private static Properties s_properties;
	private static File s_file;

	private static synchronized Properties props()
	{
		if (s_properties == null) {
			s_properties = new Properties();
			s_file = new File(System.getProperty("user.home"), ".phonescout-studio.properties");
			if (s_file.isFile()) {
				try (InputStream in = new FileInputStream(s_file)) {
					s_properties.load(in);
				} catch (IOException e) {
					System.err.println("Unable to read " + s_file + ": " + e);
				}
			}
		}
		return s_properties;
	}

	public static synchronized String get(String key, String defaultValue)
	{
		return props().getProperty(key, defaultValue);
	}

	public static synchronized int get(String key, int defaultValue)
	{
		String value = props().getProperty(key);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// fall back to the default
			}
		}
		return defaultValue;
	}

	public static synchronized boolean get(String key, boolean defaultValue)
	{
		String value = props().getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static synchronized void put(String key, int value)
	{
		props().setProperty(key, Integer.toString(value));
	}

	public static synchronized void put(String key, String value)
	{
		props().setProperty(key, value);
	}

	public static synchronized void put(String key, boolean value)
	{
		props().setProperty(key, Boolean.toString(value));
	}

	/** Writes all values to the properties file. */
	public static synchronized void save()
	{
		Properties properties = props();
		try (OutputStream out = new FileOutputStream(s_file)) {
			properties.store(out, "Phone Scout settings");
		} catch (IOException e) {
			System.err.println("Unable to write " + s_file + ": " + e);
		}
	}

	/**
	 * Resolves a resource path (class path first, then the file system). Never null: an unknown path
	 * gives a blank placeholder image.
	 */
	public static URL getFullUrl(String relPath)
	{
		ClassLoader loader = Config.class.getClassLoader();
		if (relPath != null) {
			String path = relPath.replace('\\', '/');
			URL url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
			if (url != null) {
				return url;
			}
			File file = new File(relPath);
			if (file.isFile()) {
				try {
					return file.toURI().toURL();
				} catch (MalformedURLException e) {
					// use the placeholder
				}
			}
		}
		return loader.getResource(PLACEHOLDER_IMAGE);
	}
}
