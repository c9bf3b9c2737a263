/*
 * Defines a list-menu widget whose menu item nodes are flagged as overlays and whose captured
 * frames have a configured region painted over before they are stored. It reuses ListMenu's graph
 * generation and crawling, replacing only node creation and frame capture through two inner
 * subclasses. retrieveGraphGenerator and retrievePhoneCrawler hand out those subclasses, and both
 * cast m_configuration to OverlayMenuConfiguration. A widget built with the two-argument
 * constructor therefore needs that configuration type.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.phonescout.Defines;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.Mask;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

import java.awt.image.BufferedImage;

public class OverlayMenu extends ListMenu
{
	public final static String	WIDGET_TYPE_ID	= "OverlayMenu";
	
	public OverlayMenu(final Widget dbWidget)
	{
		// Parses the stored XML as an overlay configuration; null or empty XML yields a default
		// configuration with no mask.
		super(dbWidget, OverlayMenuConfiguration.fromXml(dbWidget.getXml()));
	}

	public OverlayMenu(final Widget dbWidget, final WidgetConfigurationBase configuration)
	{
		super (dbWidget, configuration);
	}

	@Override
	protected GraphGenerator retrieveGraphGenerator()
	{
		final OverlayMenuConfiguration overlayMenuConfiguration = (OverlayMenuConfiguration) m_configuration;
		return new OverlayMenuGraphGenerator(m_widget, overlayMenuConfiguration);
	}

	@Override
	protected PhoneCrawler retrievePhoneCrawler() {
		final OverlayMenuConfiguration overlayMenuConfiguration = (OverlayMenuConfiguration) m_configuration;
		return new OverlayMenuPhoneCrawler(overlayMenuConfiguration);
	}
	
	protected class OverlayMenuGraphGenerator extends ListMenuGraphGenerator
	{
		protected OverlayMenuGraphGenerator(final Widget widget, final ListMenuConfiguration configuration)
		{
			super(widget, configuration);
		}

		@Override
		protected GraphNode createMenuNode(final WidgetGraphHelper widgetGraphHelper, final int menuItemIndex, final int x, final int y)
		{
			// The base node is built first, so the overlay flag is added on top of whatever
			// ListMenu's node creation sets.
			final GraphNode node = super.createMenuNode(widgetGraphHelper, menuItemIndex, x, y);
			widgetGraphHelper.markNodeAsOverlay(node, true);
			return node;
		}
	}

	protected class OverlayMenuPhoneCrawler extends ListMenuPhoneCrawler
	{
		private final Mask	m_transparentMask;
		
		protected OverlayMenuPhoneCrawler(final OverlayMenuConfiguration overlayMenuConfiguration)
		{
			super(overlayMenuConfiguration);
			
			// The mask is read once here. Calling setTransparentMask on the configuration later
			// does not change the mask this crawler uses.
			m_transparentMask = overlayMenuConfiguration.getTransparentMask();
		}

		@Override
		protected void captureFrame(final CrawlHelper crawlHelper, final GraphNode frameNode)
		{
			// The frame index and image state are read once and passed to both the capture and the
			// association with the frame node.
			final int frameIndex = crawlHelper.getCurrentFrameIndex();
			
			final PhoneImageState phoneImageState = crawlHelper.getPhoneImageState();
			
			final BufferedImage bufferedImage = crawlHelper.captureFrame(frameIndex, phoneImageState);

			final BufferedImage maskedImage = applyMask(bufferedImage);
			
			crawlHelper.associateImage(frameNode, maskedImage, phoneImageState);
		}
		
		// Copies the image, replacing every pixel covered by the mask with the transparent color
		private BufferedImage applyMask(final BufferedImage bufferedImage)
		{
			final int transparentRGB = Defines.TRANSPARENT_COLOR.getRGB();

			// The copy is TYPE_INT_RGB, so alpha is dropped and the transparent colour is stored
			// as its plain RGB value, not as real transparency. For a 3x2 capture with a mask
			// covering (0,0) and (1,0), those two pixels take that colour and the other four are
			// copied unchanged.
			final BufferedImage maskedImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);

			for (int x = 0; x < bufferedImage.getWidth(); x++)
			{
				for (int y = 0; y < bufferedImage.getHeight(); y++)
				{
					if (isTransparent(x, y))
					{
						maskedImage.setRGB(x, y, transparentRGB);
					}
					else
					{
						maskedImage.setRGB(x, y, bufferedImage.getRGB(x, y));
					}
				}
			}
			
			return maskedImage;
		}

		private boolean isTransparent(final int x, final int y) {
			return m_transparentMask.containsPoint(x, y);
		}
	}
}
