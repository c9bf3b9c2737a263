// Replacement for the Studio's file-chooser filter by extension.
package com.mc.common.util.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts directories and files with one of the given extensions. */
public class SimpleFileFilter extends FileFilter
{
	private final String[] m_extensions;
	private final String m_description;

	public SimpleFileFilter(String[] extensions, String description)
	{
		m_extensions = extensions;
		m_description = description;
	}

	@Override
	public boolean accept(File file)
	{
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (String ext : m_extensions) {
			if (name.endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription()
	{
		return m_description;
	}
}
