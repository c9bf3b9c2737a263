// Stand-in for the Studio framework's panel that shows an HTML page.
package com.mc.ui.framework.components.panels;

import com.mc.common.Config;
import com.mc.ui.framework.Context;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/** A scrolling, read-only HTML view; local links are followed in place. */
public class HTMLPagePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JEditorPane m_pane = new JEditorPane();

	private HTMLPagePanel()
	{
		super(new BorderLayout());
		m_pane.setEditable(false);
		m_pane.setContentType("text/html");
		m_pane.addHyperlinkListener(e -> {
			if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e.getURL() == null)
				return;
			try
			{
				if ("file".equals(e.getURL().getProtocol()) || "jar".equals(e.getURL().getProtocol()))
					m_pane.setPage(e.getURL());
			}
			catch (IOException ex)
			{
				// the page stays as it is
			}
		});
		add(new JScrollPane(m_pane), BorderLayout.CENTER);
	}

	public static HTMLPagePanel getHTMLPagePanel(Context context)
	{
		return new HTMLPagePanel();
	}

	/**
	 * Shows the page at url (a resource path or URL), or the fallback when that cannot be read.
	 * Throws IOException when neither can be read.
	 */
	public void loadPage(String url, String fallbackUrl) throws IOException
	{
		URL page;
		try
		{
			page = readable(resolve(url));
		}
		catch (IOException e)
		{
			if (fallbackUrl == null)
				throw e;
			page = readable(resolve(fallbackUrl));
		}
		m_pane.setPage(page);
	}

	/** The page is loaded in the background, so whether it can be read is checked here first. */
	private static URL readable(URL page) throws IOException
	{
		page.openStream().close();
		return page;
	}

	private static URL resolve(String url) throws IOException
	{
		if (url == null)
			throw new IOException("No page specified");
		if (url.contains(":/"))
		{
			URL page = new URL(url);
			// Only local pages: there is no network.
			if (!"file".equals(page.getProtocol()) && !"jar".equals(page.getProtocol()))
				throw new IOException("Not a local page: " + url);
			return page;
		}
		URL resource = HTMLPagePanel.class.getClassLoader().getResource(url.startsWith("/") ? url.substring(1) : url);
		if (resource == null)
			resource = Config.getFullUrl(url);
		if (resource == null || !resource.getPath().toLowerCase().matches(".*\\.html?$"))
			throw new IOException("No page at " + url);
		return resource;
	}
}
