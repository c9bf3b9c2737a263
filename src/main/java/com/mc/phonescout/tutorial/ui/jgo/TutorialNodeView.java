/*
 * Draws one tutorial step as a square JGo diagram node. The node shows a background colour, a
 * centred image, an optional progress bar, and shading when it is locked or selected. The setters
 * only store state in fields. Nothing on screen changes until updateView runs on the Swing event
 * thread: it applies pen, brush and selectability, rebuilds the label when the caption differs,
 * moves the node and calls update. The inner NodeImage is installed as the node's drawable and
 * reads the same fields whenever JGo paints, and getToolTipText builds its text from them as well.
 */
package com.mc.phonescout.tutorial.ui.jgo;

import com.mc.common.resource.Messages;
import com.mc.common.util.DrawHelper;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.nwoods.jgo.JGoBasicNode;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public class TutorialNodeView extends JGoBasicNode
{
    public static final int BORDER = 1;

    private static final long serialVersionUID = 1L;

    private static final JGoPen s_lockedNodePen = new JGoPen(1, 1, Color.BLUE);
    private static final JGoBrush s_lockedNodeBrush = new JGoBrush(Color.BLUE);
    private static final JGoPen s_normalNodePen = new JGoPen(65535, 1, Color.BLACK);
    private static final JGoBrush s_normalNodeBrush = JGoBrush.white;
    private static final Color s_lockedShadeColor = new Color(0xff, 0xff, 0xff, 100);
    private static final Color s_selectedShadeColor = new Color(0x00, 0x80, 0x00, 150);

    private final transient TutorialNodeController m_tutorialNodeController;
    private final NodeImage m_nodeImage;
    private Dimension m_nodeSize;
    private int m_maxDimention;

    /**
     * Display state written by the setters and read later by updateView, NodeImage.paint and
     * getToolTipText; transient, so none of it is serialized with the node.
     */
    private transient boolean m_isSelected;
    private transient boolean m_displayProgress;
    private transient boolean m_isLocked;
    private transient boolean m_isParked;
    private transient int m_progress;
    private transient String m_progressCaption;
    private transient String m_caption;
    private transient Color m_nodeColor;
    private transient BufferedImage m_displayImage;
    private transient Point m_currentLocation;

    public TutorialNodeView(final TutorialNodeController nodeController, Dimension nodeSize)
    {
        super("");

        m_tutorialNodeController = nodeController;
        m_nodeSize = nodeSize;
        m_displayProgress = false;
        // The tile side is the larger dimension plus 20, for example 100x60 gives 120; it must be
        // set before NodeImage is built, since that constructor reads it.
        m_maxDimention = Math.max(nodeSize.width, nodeSize.height);
        m_maxDimention = m_maxDimention + 20;
        m_nodeImage = new NodeImage();
        setDrawable(m_nodeImage);
        setLabelSpot(8);

        // This view does not allow links
        getPort().setValidSource(false);
        getPort().setValidDestination(false);
        getPort().setValidDuplicateLinks(false);
        getPort().setValidSelfNode(false);
    }

    public TutorialNodeController getTutorialNodeController()
    {
        return m_tutorialNodeController;
    }

    public boolean isLocked()
    {
        return m_isLocked;
    }

    public void setNodeLocation(Point value)
    {
        m_currentLocation = value;
    }

    public void setSelected(boolean value)
    {
        m_isSelected = value;
    }

    public void setIsLocked(final boolean value)
    {
        m_isLocked = value;
    }

    public void setIsParked(boolean value)
    {
        m_isParked = value;
    }

    public void setDisplayImage(BufferedImage displayImage)
    {
        m_displayImage = displayImage;
    }

    public void setCaption(final String value)
    {
        m_caption = value;
    }

    public void setNodeColor(Color value)
    {
        m_nodeColor = value;
    }

    /**
     * Progress stays shown until clearProgress, which only drops the flag and keeps the old
     * caption and value.
     */
    public void setProgress(String progressCaption, int progressValue)
    {
        m_displayProgress = true;
        m_progressCaption = progressCaption;
        m_progress = progressValue;
    }

    public void clearProgress()
    {
        m_displayProgress = false;
    }

    public void updateView()
    {
        // The work is queued on the event thread, so it uses the field values current when it
        // runs, not those at call time.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_isSelected)
                {
                    setBrush(JGoBrush.blue);
                }
                else
                {
                    setBrush(JGoBrush.Null);
                }

                if (m_isLocked)
                {
                    setPen(s_lockedNodePen);
                    setBrush(s_lockedNodeBrush);
                    setSelectable(false);
                    setGrabChildSelection(false);
                }
                else
                {
                    setPen(s_normalNodePen);
                    setBrush(s_normalNodeBrush);
                    setSelectable(true);
                    setGrabChildSelection(true);
                }

                // The caption is applied only when a label already exists with non-null text that
                // differs from it; a null caption becomes the text "null" through String.valueOf.
                if (getLabel() != null && getLabel().getText() != null)
                {
                    if (!getLabel().getText().equals(m_caption))
                    {
                        JGoText label = new JGoText(String.valueOf(m_caption));
                        // Font size is 70% of the node height, capped at 150: height 60 gives 42,
                        // and height 300 gives 210, capped to 150.
                        label.setFontSize(Math.min(Math.round(m_nodeSize.height * 0.7f), 150));
                        label.setSelectable(false);
                        setLabel(label);
                        label.setLocationOffset(label.getLocation(), new Point(-25, 0));
                    }
                }

                // The position comes from the last setNodeLocation call.
                setLocation(m_currentLocation);
                JGoText label = getLabel();
                if (label != null)
                {
                    label.update();
                }
                update();
            }
        });
    }

    public String getToolTipText()
    {
        // Example: controller text "Step", progress "Upload" at 40 and locked gives "Step
        // [Upload:40%] [" plus the locked message plus "]".
        StringBuffer result = new StringBuffer(m_tutorialNodeController.toString());
        if (m_displayProgress)
        {
            result.append(" [" + m_progressCaption + ":" + m_progress + "%]");
        }
        if (m_isLocked)
        {
            result.append(" [" + Messages.MSG_COMPONENT_LOCKED + "]");
        }
        if (m_isParked)
        {
            result.append(" [" + TutorialUIDefines.TEXT_PARKED + "]");
        }
        return result.toString();
    }

    /**
     * Square drawable of side m_maxDimention that paints every visual layer in order: background,
     * image, progress bar, lock shade, selection shade.
     */
    private class NodeImage extends JGoRectangle
    {
        private static final long serialVersionUID = 1L;

        private NodeImage()
        {
            super(new Rectangle(m_maxDimention, m_maxDimention));
        }

        @Override
        public void paint(Graphics2D g, JGoView view)
        {
            super.paint(g, view);
            Dimension bounds = getSize();

            // fill node with background color
            int gap = 2;
            g.setColor(m_nodeColor != null ? m_nodeColor : Color.WHITE);
            // The fill starts 2 pixels in from the top-left corner; for a tile of 120 it is 119 by
            // 119.
            g.fillRect(getLeft() + gap, getTop() + gap, m_maxDimention - (gap / 2), m_maxDimention - (gap / 2));

            // draw the image itself
            if (m_displayImage != null)
            {
                int width = m_displayImage.getWidth();
                int height = m_displayImage.getHeight();
                // Centres the image on each axis, but uses a fixed margin of 2 when the leftover
                // space is 2 or less: tile 120 with image width 100 gives margin 10, and with
                // width 119 gives margin 2.
                int marginLeft = (m_maxDimention - width) <= gap ? gap : (m_maxDimention - width) / 2;
                int marginTop = (m_maxDimention - height) <= gap ? gap : (m_maxDimention - height) / 2;
                int imgLeft = getLeft() + marginLeft;
                int imgTop = getTop() + marginTop;

                DrawHelper.drawBorderedImage(g, imgLeft, imgTop, BORDER, m_displayImage);
            }

            // draw progress bar
            if (m_displayProgress)
            {
                // The bar is a sixth of the node height, inset 4 pixels from the left, right and
                // bottom; height 120 gives a bar 20 tall whose top is 96 below the node top.
                int height = getHeight() / 6;
                Rectangle rectangle = new Rectangle(getLeft() + 4, getTop() + getHeight() - height - 4, getWidth() - 4 * 2, height);
                DrawHelper.drawProgress(g, rectangle, BORDER, m_progressCaption, m_progress);
            }

            if (m_isLocked)
            {
                // A translucent white wash with alpha 100 covers the whole node while it is
                // locked.
                g.setColor(s_lockedShadeColor);
                g.fillRect(getLeft(), getTop(), bounds.width, bounds.height);
            }

            if (m_isSelected && m_isSelected)
            {
                // The green selection shade with alpha 150 is painted last, so it lies over any
                // lock shade.
                g.setColor(s_selectedShadeColor);
                g.fillRect(getLeft(), getTop(), bounds.width, bounds.height);
            }
        }
    }
}
