/*
 * Adapts the widget crawl callbacks to the free-nav context. Each graph node the crawl reports is
 * resolved to its node controller through the shared FreeNavContext. Frame ranges or still images
 * are then handed to the context's media association manager. Frame capture reads from that same
 * manager, so captured frames and associated media come from one source.
 */
package com.mc.phonescout.freenav.helpers;

import com.mc.common.ensemble.PhoneImageState;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.widgets.helpers.CrawlHelper;

import java.awt.image.BufferedImage;

public class FreeNavWidgetCrawlHelper extends CrawlHelper {
	private final FreeNavContext m_context;
	
	public FreeNavWidgetCrawlHelper(FreeNavContext context) {
		super(context.getDeviceIF());
		m_context = context;
	}

    @Override
    public void associateMedia(GraphNode node, int startFrameIndex, int endFrameIndex, PhoneImageState phoneImageState) {
        NodeController nodeController = m_context.getNodeController(node);
        // A node with no controller in the context is an error: it fails fast with
        // IllegalStateException rather than being skipped silently.
        if (nodeController != null) {
            // The start and end frame indices are converted using the configured free-nav frame
            // rate. The association runs inside a data operation that the data manager creates as
            // auto-commit, labelled "widget associate media".
            m_context.getMediaAssociationManager().associateMedia(nodeController, startFrameIndex, endFrameIndex, 
                    phoneImageState, FreeNavConfiguration.getInstance().getFrameRate(), m_context.getDataManager().createAutoCommitDataOperation("widget associate media"), null);
        }
        else
            throw new IllegalStateException("Unknown node: " + node.getID());
    }

    @Override
    public void associateImage(GraphNode node, BufferedImage image, 
            PhoneImageState phoneImageState) {
        NodeController nodeController = m_context.getNodeController(node);
		if (nodeController != null) {
			m_context.getMediaAssociationManager().associateMedia(nodeController, image, phoneImageState);
		}
		else
	        throw new IllegalStateException("Unknown node: " + node.getID());
	}
	
	@Override
	public BufferedImage captureFrame(int frameIndex, PhoneImageState phoneImageState) {
		return m_context.getMediaAssociationManager().fetchImage(frameIndex, true, phoneImageState);
	}

}
