/*
 * Static helpers for virtual playback: pixel-level overlay of two images, orientation lookup for a
 * state, and turning transitions into virtual key IDs and those keys into touch or drag areas.
 */
package com.mc.phonescout.common.playback;

import com.mc.common.device_bridge.Orientation;
import com.mc.common.phonescout.Defines;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.DragArea;
import com.mc.phonescout.common.TouchArea;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;

class VirtualPlaybackHelper
{
	/**
	 * If either image is null the other is returned unchanged, which gives null when both are
	 * null.
	 */
	static BufferedImage overlayImages(BufferedImage sourceImage, BufferedImage overlayImage)
	{
		if (sourceImage == null)
		{
			return overlayImage;
		}
		if (overlayImage == null)
		{
			return sourceImage;
		}

		// Construct the image to return.
		BufferedImage result = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(),
				BufferedImage.TYPE_INT_ARGB);

		// The result has the source's size. An overlay pixel exactly equal to
		// Defines.TRANSPARENT_COLOR, alpha included, shows the source pixel, and any other overlay
		// pixel wins. An overlay smaller than the source makes getRGB throw.
		for (int i = 0; i < result.getHeight(); ++i)
		{
			for (int j = 0; j < result.getWidth(); ++j)
			{
				int overlayRgb = overlayImage.getRGB(j, i);

				if (overlayRgb == Defines.TRANSPARENT_COLOR.getRGB())
				{
					result.setRGB(j, i, sourceImage.getRGB(j, i));
				}
				else
				{
					result.setRGB(j, i, overlayRgb);
				}
			}
		}

		return (result);
	}

	static Orientation getOrientation(GraphNode currentState)
	{
		// Uses the LCD index of the first non-null media. A state with no media gives OPEN.
		for (GraphMedia media : currentState.getGraphMedias())
		{
			if (media != null)
			{
				return(MediaAssociationHelper.getOrientation(media.getLcdIndex()));
			}
		}

		return(Orientation.OPEN);
	}
	
	static Collection<String> getVirtualKeys(Collection<VirtualTransition> transitions)
	{
		Collection<String> result = new HashSet<String>();

		for (VirtualTransition transition : transitions)
		{
			if (transition.graphLink != null)
			{
				// Both links of a transition contribute when both are present, and the set
				// collapses duplicate key IDs.
				result.add(transition.graphLink.getKeyVirtualID());
			}

			if (transition.commonLink != null)
			{
				result.add(transition.commonLink.getKeyVirtualID());
			}
		}

		return (result);
	}

	static Collection<TouchArea> getTouchAreas(Collection<String> virtualKeys)
	{
		Collection<TouchArea> result = new HashSet<TouchArea>();
		
		for (String activeKey : virtualKeys)
		{
			// Drag keys are tested first, so a key matching both tests becomes a DragArea. Keys
			// matching neither test are dropped.
			if (DragArea.isDragVirtualKey(activeKey))
			{
				result.add(new DragArea(activeKey));
			}
			else if (TouchArea.isTouchVirutalKey(activeKey))
			{
				result.add(new TouchArea(activeKey));	
			}
		}
	
		return(result);
	}
}
