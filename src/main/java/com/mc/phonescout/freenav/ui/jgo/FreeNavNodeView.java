package com.mc.phonescout.freenav.ui.jgo;

import com.mc.common.resource.Messages;
import com.mc.common.util.DrawHelper;
import com.mc.ui.framework.UIDefines;
import com.nwoods.jgo.JGoBasicNode;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * The FreeNav's node graphical view.
 */
public class FreeNavNodeView extends JGoBasicNode {

    private static final long serialVersionUID = 906857290851671345L;

    private static final int BORDER = 1;

    private static final JGoPen s_lockedNodePen = new JGoPen(1, BORDER, Color.BLUE);

    private static final JGoBrush s_lockedNodeBrush = new JGoBrush(Color.BLUE);

    private static final JGoPen s_normalNodePen = new JGoPen(65535, BORDER, Color.BLACK);

    private static final JGoBrush s_normalNodeBrush = JGoBrush.white;

    private static final Color s_selectedShadeColor = new Color(0, 128, 0, 100);

    private static final Color s_lockedShadeColor = new Color(255, 255, 255, 150);
    
    private static final Image s_intoImage = new ImageIcon(UIDefines.IMG_ELEMENT_IN32).getImage();

    private static final Image s_outofImage = new ImageIcon(UIDefines.IMG_ELEMENT_OUT32).getImage();

    private static final Image s_outofRedImage = new ImageIcon(UIDefines.IMG_ELEMENT_OUT_RED32).getImage();

    private static final Image s_endpointImage = new ImageIcon(UIDefines.IMG_DROP_BLUE24).getImage();
    
    private static final Image s_rootImage = new ImageIcon(UIDefines.IMG_RESET24).getImage();
    
    private static final Image s_imageMissingImage = new ImageIcon(UIDefines.IMG_FAIL24).getImage();
    
    private static final Image s_isLoadingImage = new ImageIcon(UIDefines.IMG_LOOP24).getImage();

    /**
     * Display state is transient; only the id and default size are serialized.
     */
    private transient boolean m_isSelected;
    
    private transient boolean m_hasExternalIncomingLink;

    private transient boolean m_hasExternalOutgoingLink;
    
    private transient boolean m_isEndpoint;
    
    private transient boolean m_isRoot;
    
    private transient boolean m_isImageMissing;
    
    private transient BufferedImage m_displayImage;

    private transient Point m_location;

    private transient boolean m_isLocked;

    private transient boolean m_isLoaded;

    private transient boolean m_isError = false;
    
    private transient boolean m_isDropped;
    
    private transient boolean m_displayProgress;
    
    private transient int m_progress;
    
    private transient String m_progressCaption;

    private transient boolean m_isLinkMissing;
    
    private Dimension m_defaultSize;

    private int m_nodeId;

    /**
     * Default constructor.
     */
    public FreeNavNodeView() {
        // Marked as dropped and hidden, so updateView and setLocation leave this node alone;
        // m_defaultSize and m_nodeId stay unset.
        m_isDropped = true;
        setVisible(false);
    }

    /**
     * Constructor.
     * 
     * @param nodeId
     *            an id of the node
     * @param defaultImageSize
     *            a default image size
     */
    public FreeNavNodeView(final int nodeId, final Dimension defaultImageSize) {
        // The label starts as the node id.
        super(String.valueOf(nodeId));

        m_isDropped = false;
        m_nodeId = nodeId;
        m_defaultSize = defaultImageSize;
        setDrawable(new NodeImage(defaultImageSize.width, defaultImageSize.height));
        initMainPort(defaultImageSize);        
    }

    /**
     * @return the id of this node
     */
    public int getNodeId() {
        return m_nodeId;
    }    

    /**
     * @return <code>true</code> if this node is locked; otherwise <code>false</code>
     */
    public boolean isLocked() {
        return m_isLocked;
    }    

    /**
     * @return fake from-port
     */
    public JGoPort getFromPort() {
        // The single main port serves as both ends of a link.
        return getPort();
    }

    /**
     * @return fake to-port
     */
    public JGoPort getToPort() {
        return getPort();
    }

    public String getToolTipText() {
        // Status flags are appended in a fixed order after the node id.
        final StringBuffer flags = new StringBuffer();
        if (m_displayProgress) {
            // The percent is shown as given, with no clamping.
            flags.append(" [" + m_progressCaption + ": " + m_progress + "%]");
        }
        if (!m_isLoaded) {
            flags.append(" [" + Messages.MSG_COMPONENT_NODE_NOT_LOADED + "]");
        }
        if (m_isImageMissing) {
            flags.append(" [" + Messages.MSG_COMPONENT_IMAGE_MISSING + "]");
        }
        if (m_isLinkMissing) {
            flags.append(" [" + Messages.MSG_COMPONENT_SOME_LINKS_NOT_LOADED + "]");
        }
        if (m_isLocked) {           
            flags.append(" [" + Messages.MSG_COMPONENT_LOCKED + "]");
        }
        
        return Messages.MSG_COMPONENT_NODE + " " + m_nodeId + flags.toString();
    }
    
    /**
     * @return <code>true</code> if this node has an external incoming link;
     * otherwise <code>false</code>
     */
    public boolean hasExternalIncomingLink() {
        return m_hasExternalIncomingLink;
    }

    /**
     * Sets the flag whether the node is selected or not.
     * 
     * @param isSelected
     *            <code>true</code> if the node is selected; otherwise <code>false</code>
     */
    public void setIsSelected(final boolean isSelected) {
        m_isSelected = isSelected;
    }

    /**
     * Sets the id of this node.
     * 
     * @param nodeId
     *            the id to set
     */
    public void setNodeId(final int nodeId) {
        m_nodeId = nodeId;
    }

    /**
     * Sets a new location of this node.
     * 
     * @param location
     *            the new location
     */
    public void setNewLocation(final Point location) {
        m_location = location;
    }

    /**
     * Sets whether this node is locked.
     * 
     * @param isLocked
     *            <code>true</code> if the node is locked; otherwise <code>false</code>
     */
    public void setLocked(final boolean isLocked) {
        m_isLocked = isLocked;
    }

    /**
     * Sets whether this node is loaded.
     * 
     * @param isLoaded
     *            <code>true</code> if the node is loaded; otherwise <code>false</code>
     */
    public void setIsLoaded(final boolean isLoaded) {
        m_isLoaded = isLoaded;
    }
    
    /**
     * Sets whether something went wrong. 
     * 
     * @param isError
     *            <code>true</code> if an error occurred; otherwise <code>false</code>
     */
    public void setIsError(final boolean isError) {
        m_isError = isError;
    }
    
    /**
     * Sets whether some of the links are missing. 
     * 
     * @param isLinkMissing
     *            <code>true</code> if some of the links are missing; otherwise <code>false</code>
     */
    public void setIsLinkMissing(final boolean isLinkMissing) {
        m_isLinkMissing = isLinkMissing;
    }
    
    /**
     * Sets the flag indicating whether this node has an external incoming link.
     * 
     * @param hasExternalIncomingLink
     *            <code>true</code> if this node has an external incoming link; otherwise
     *            <code>false</code>
     */
    public void setHasExternalIncomingLink(final boolean hasExternalIncomingLink) {
        m_hasExternalIncomingLink = hasExternalIncomingLink;
    }
    
    /**
     * Sets whether this node is an endpoint.
     * 
     * @param isEndpoint
     *            <code>true</code> if this node is the endpoint; otherwise <code>false</code>
     */
    public void setIsEndpoint(final boolean isEndpoint) {
        m_isEndpoint = isEndpoint;
    }

    /**
     * Sets whether this node is the root node.
     * 
     * @param isRoot
     *            <code>true</code> if this node is the root node; otherwise <code>false</code>
     */
    public void setIsRoot(final boolean isRoot) {
        m_isRoot = isRoot;
    }
    
    /**
     * Sets the flag indicating whether the node's image is missing.
     * 
     * @param imageMissing
     *            <code>true</code> if the node's image is missing; otherwise <code>false</code>
     */
    public void setImageMissing(final boolean imageMissing) {
        m_isImageMissing = imageMissing;
    }

    /**
     * Sets a new edit progress.
     */
    public void setProgress(final String caption, final int percent) {
        // The caption and percent are kept for the tooltip and the progress bar until the next
        // call.
        m_displayProgress = true;
        m_progressCaption = caption;
        m_progress = percent;
    }

    /**
     * Clears the edit progress.
     */
    public void clearProgress() {
        // Only hides the bar; the caption and percent stay stored.
        m_displayProgress = false;
    }

    /**
     * Updates current view.
     */
    public void updateView() {
        // Runs later on the Swing event thread, so it applies the flags as they stand when it
        // runs, not when it was called. Setters only store flags; pen, size, drag state and label
        // change only here.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Dropped nodes are never moved, restyled or resized, which also keeps the null
                // m_defaultSize of the default constructor from being read.
                if (!m_isDropped) {
                    if (m_location != null) {
                        setLocation(m_location);
                    }
                    // A locked node can be neither selected nor dragged, and gives up child
                    // selection; unlocking restores all three.
                    if (m_isLocked) {
                        setPen(s_lockedNodePen);
                        setBrush(s_lockedNodeBrush);
                        setSelectable(false);
                        setDraggable(false);
                        setGrabChildSelection(false);
                    } else {
                        setPen(s_normalNodePen);
                        setBrush(s_normalNodeBrush);
                        setDraggable(true);
                        setSelectable(true);
                        setGrabChildSelection(true);
                    }
                    final Dimension currentSize = getSize();
                    final int currentWidth = currentSize.width;
                    final int currentHeight = currentSize.height;    
                    // The expected size is the image plus 2 px on each side, with the label height
                    // added below. For example, a 100x80 image with a 14 px label gives 104x98.
                    if (m_displayImage != null
                      && (currentWidth != m_displayImage.getWidth() + 4
                       || currentHeight != m_displayImage.getHeight() + getLabel().getHeight() + 4)) {
                        // Each side is never smaller than the default image size plus the same
                        // padding.
                        setSize(Math.max(m_displayImage.getWidth(), m_defaultSize.width) + 4,
                          Math.max(m_displayImage.getHeight(), m_defaultSize.height) + getLabel().getHeight() + 4);
                    }
                    // Refreshes the label after setNodeId, since the constructor set it only once.
                    getLabel().setText(String.valueOf(m_nodeId));
                    update();
                }
            }            
        });
    }

    /**
     * @param displayImage
     *            the image for this node
     */
    public void setDisplayImage(final BufferedImage displayImage) {
        m_displayImage = displayImage;
    }
    
    @Override
    public void setLocation(final int x, final int y) {
        // Dropped nodes ignore every move, including those from updateView.
        if (!m_isDropped) {
            super.setLocation(x, y);
        }
    }
    
    /**
     * @return <code>true</code> if this node has an external outgoing link;
     * otherwise <code>false</code>
     */
    public boolean hasExternalOutgoingLink() {
        return m_hasExternalOutgoingLink;    
    }

    public void setHasExternalOutgoingLink(final boolean hasExternalOutgoingLink) {
        m_hasExternalOutgoingLink = hasExternalOutgoingLink;    
    } 
    
    private void initMainPort(final Dimension imageSize) {
        // The port edge is a tenth of the shorter image side; for example, 64x48 gives a 4x4 port.
        final int minDimention = Math.min(imageSize.width, imageSize.height);
        final JGoPort currentPort = getPort();
        currentPort.setValidSource(true);
        currentPort.setValidDestination(true);
        currentPort.setValidDuplicateLinks(true);
        // Links may repeat between the same nodes but may not loop back to this node.
        currentPort.setValidSelfNode(false);
        currentPort.setPen(JGoPen.white);
        currentPort.setBrush(JGoBrush.black);
        currentPort.setSize(minDimention / 10, minDimention / 10);
    }
    
    /**
     * Draws the node body from the enclosing node's flags, so any flag change shows on the next
     * repaint.
     */
    private class NodeImage extends JGoRectangle {
        
        private static final long serialVersionUID = 1L;
        
        private NodeImage(final int imageWidth, final int imageHeight) {
            super(new Rectangle(imageWidth, imageHeight));
        }
        
        @Override
        public void paint(final Graphics2D graphics, final JGoView view) {
            super.paint(graphics, view);
            
            final Dimension currentSize = getSize();
            
            // An error hides the display image even when one is set.
            if (m_displayImage != null && !m_isError) {
                // The image starts 2 px inside the frame, matching the 4 px of padding added in
                // updateView.
                final int x = getLeft() + 2;
                final int y = getTop() + 2;
                DrawHelper.drawBorderedImage(graphics, x, y, BORDER, m_displayImage);
            } else {
                // The placeholder is inset 4 px on every side, hence the 8 px taken off each
                // dimension: red on error, white when there is no image.
                final int x = getLeft() + 4;
                final int y = getTop() + 4;
                if (m_isError) {
                    graphics.setColor(Color.RED);
                } else {
                    graphics.setColor(Color.WHITE);
                }
                graphics.fillRect(x, y, currentSize.width - 8, currentSize.height - 8);
            }
            
            // Display endpoint image
            int leftX = getLeft() + 4;
            // Left badges stack rightward in this order, each moving the next by its width plus 4
            // px.
            if (m_isEndpoint) {
                final int x = leftX;
                final int y = getTop() + 4;
                DrawHelper.drawBorderedImage(graphics, x, y, BORDER, s_endpointImage);
                leftX += (s_endpointImage.getWidth(null) + 4);
            }
            
            // Display root image
            if (m_isRoot) {
                final int x = leftX;
                final int y = getTop() + 4;
                DrawHelper.drawBorderedImage(graphics, x, y, BORDER, s_rootImage);
                leftX += (s_rootImage.getWidth(null) + 4);
            }
            
            // Right badges stack leftward from the right edge: loading, then missing image, then
            // missing links. With 24 px icons the second one sits 28 px further left.
            int rightOffeset = 0;
            // Display isLoading image
            if (!m_isLoaded) {
                final int imageWidth = s_isLoadingImage.getWidth(null);
                final int x = getLeft() + getWidth() - imageWidth - 4;
                final int y = getTop() + 4;
                DrawHelper.drawBorderedImage(graphics, x - rightOffeset, y, BORDER, s_isLoadingImage);
                rightOffeset += (imageWidth + 4);
            }
            
            // Display imageMissing image
            if (m_isImageMissing) {
                final int imageWidth = s_imageMissingImage.getWidth(null);
                final int x = getLeft() + getWidth() - imageWidth - 4;
                final int y = getTop() + 4;
                DrawHelper.drawBorderedImage(graphics, x - rightOffeset, y, BORDER, s_imageMissingImage);
                rightOffeset += (imageWidth + 4);
            }

            // Display missing links image
            if (m_isLinkMissing) {
                final int imageWidth = s_outofRedImage.getWidth(null);
                final int x = getLeft() + getWidth() - imageWidth - 4;
                final int y = getTop() + 4;
                DrawHelper.drawBorderedImage(graphics, x - rightOffeset, y, BORDER, s_outofRedImage);
                rightOffeset += (imageWidth + 4);
            }
            
            // Display external incoming link image
            if (m_hasExternalIncomingLink) {
                final int x = getLeft() + 4;
                // Centred vertically on the node.
                final int y = getTop() + getHeight() / 2 - s_outofImage.getHeight(null) / 2;
                DrawHelper.drawBorderedImage(graphics, x, y, BORDER, s_intoImage);
            }
            
            // Display external outgoing link image
            if (m_hasExternalOutgoingLink) {
                final int x = getLeft() + getWidth() - s_outofImage.getWidth(null) - 4;
                final int y = getTop() + getHeight() / 2 - s_outofImage.getHeight(null) / 2;
                DrawHelper.drawBorderedImage(graphics, x, y, BORDER, s_outofImage);
            }
            
            // Display the edit progress
            if (m_displayProgress) {
                final int imageHeight = getHeight();
                // The bar is a sixth of the node height and sits 4 px above the bottom; for
                // example, a 120 px node gets a 20 px bar starting 96 px below the top.
                final int rectangleHeight = imageHeight / 6;
                final Rectangle rectangle = new Rectangle(getLeft() + 4, getTop() + imageHeight - rectangleHeight - 4,
                  getWidth() - 8, rectangleHeight);
                DrawHelper.drawProgress(graphics, rectangle, BORDER, m_progressCaption, m_progress);
            }

            // Display lock shade
            if (m_isLocked) {
                graphics.setColor(s_lockedShadeColor);
                graphics.fillRect(getLeft(), getTop(), currentSize.width, currentSize.height);
            }
            
            // Display selection shade 
            if (m_isSelected) {
                if (m_isSelected) {
                    graphics.setColor(s_selectedShadeColor);
                    graphics.fillRect(getLeft(), getTop(), currentSize.width, currentSize.height);
                }
            }
        }
    }
}
