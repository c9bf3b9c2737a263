// Replacement for the Studio's common utilities: only the members this project calls.
package com.mc.common.util;

import java.net.URL;

/** Base URLs of the help pages. There is no network here: both point at the class-path root. */
public class CommonUtils
{
	/** Base URL of the marketing site's pages, without a trailing slash. */
	public static String getDAMktSiteUrl()
	{
		return resourceRoot();
	}

	/** Base URL of the server's pages, without a trailing slash. */
	public static String getDAHttpUrl()
	{
		return resourceRoot();
	}

	private static String resourceRoot()
	{
		URL url = CommonUtils.class.getClassLoader().getResource("images");
		String root = url != null ? url.toString() : "file:" + System.getProperty("user.dir") + "/images";
		return root.substring(0, root.length() - "/images".length());
	}
}
