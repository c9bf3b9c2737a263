// Replacement for JGo's JGoView: only the members this project calls.
package com.nwoods.jgo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * A component that shows a JGoDocument at a scale and origin, with its own scroll bars. The
 * mouse selects (click, rubber band), moves the selection, draws links from port to port and,
 * when the drag leaves the view, starts drag-and-drop of the selection. No keys are bound.
 */
public class JGoView extends JComponent
{
    private static final long serialVersionUID = 1L;

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LINK = 2;
    private static final int RUBBER = 3;
    private static final int DRAG_THRESHOLD = 3;

    /** The view a drag-and-drop started from, while it lasts. */
    private static JGoView s_dragSource;

    private JGoDocument m_doc;
    private final JGoSelection m_selection = new JGoSelection(this);
    private final List<JGoViewListener> m_viewListeners = new CopyOnWriteArrayList<JGoViewListener>();
    final List<JGoOverview> m_overviews = new CopyOnWriteArrayList<JGoOverview>();
    private double m_scale = 1d;
    private final Point m_viewPos = new Point();
    private JScrollBar m_hBar;
    private JScrollBar m_vBar;
    private boolean m_hideDisabledScrollbars;
    private boolean m_updatingBars;
    private volatile boolean m_barsPending;

    private int m_gridWidth = 50;
    private int m_gridHeight = 50;
    private Point m_gridOrigin = new Point();
    private int m_gridStyle;
    private JGoPen m_gridPen = JGoPen.makeStockPen(Color.lightGray);
    private boolean m_mouseEnabled = true;
    private boolean m_dragEnabled = true;
    private boolean m_dropEnabled = true;
    private Color m_primarySelectionColor = new Color(0, 160, 0);
    private Color m_secondarySelectionColor = new Color(0, 200, 200);

    private JGoObject m_currentObject;
    private boolean m_pressHandled;
    private int m_mode;
    private boolean m_dragged;
    private Point m_pressViewPt;
    private Point m_pressDocPt;
    private Point m_lastDocPt;
    private int m_pressModifiers;
    private JGoObject m_pressObject;
    private JGoPort m_linkFrom;
    private Point m_linkEnd;
    private Rectangle m_rubber;
    private List<JGoObject> m_moving = new ArrayList<JGoObject>();
    private List<Rectangle> m_movingBefore = new ArrayList<Rectangle>();
    private transient Recognizer m_recognizer;
    private transient DragSourceContext m_sourceContext;
    private boolean m_internalGesture;

    public JGoView()
    {
        setLayout(null);
        setOpaque(true);
        setFocusable(true);
        setBackground(Color.white);
        setDocument(new JGoDocument());
        setHorizontalScrollBar(new JScrollBar(JScrollBar.HORIZONTAL));
        setVerticalScrollBar(new JScrollBar(JScrollBar.VERTICAL));
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                m_pressHandled = false;
                m_mode = NONE;
                requestFocusInWindow();
                onMousePressed(e);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                if (m_pressHandled)
                {
                    mouseDraggedInView(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (m_pressHandled)
                {
                    m_pressHandled = false;
                    mouseReleasedInView(e);
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        ToolTipManager.sharedInstance().registerComponent(this);
        if (!GraphicsEnvironment.isHeadless())
        {
            new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropHandler(), true);
        }
    }

    // ---- document, listeners, events

    public JGoDocument getDocument()
    {
        return m_doc;
    }

    void setDocument(JGoDocument doc)
    {
        if (m_doc != null)
        {
            m_doc.m_views.remove(this);
            m_selection.clearSelection();
        }
        m_doc = doc;
        doc.m_views.add(this);
        documentRepainted();
    }

    public void addDocumentListener(JGoDocumentListener l)
    {
        m_doc.addDocumentListener(l);
    }

    public void addViewListener(JGoViewListener l)
    {
        if (l != null && !m_viewListeners.contains(l))
        {
            m_viewListeners.add(l);
        }
    }

    void fireViewEvent(int hint, JGoObject obj, int modifiers, Point viewPt)
    {
        JGoViewEvent e = new JGoViewEvent(this, hint, obj, modifiers, viewPt);
        for (JGoViewListener l : m_viewListeners)
        {
            l.viewChanged(e);
        }
        repaint();
    }

    /** Called by the document after any change: repaint and resize the scroll bars. */
    void documentRepainted()
    {
        repaint();
        for (JGoOverview o : m_overviews)
        {
            o.repaint();
        }
        if (!m_barsPending)
        {
            m_barsPending = true;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    m_barsPending = false;
                    updateScrollBars();
                }
            });
        }
    }

    void objectRemoved(JGoObject obj)
    {
        m_selection.remove(obj);
    }

    /** Repaints the view. */
    public void updateView()
    {
        documentRepainted();
    }

    // ---- selection and editing

    public JGoSelection getSelection()
    {
        return m_selection;
    }

    /** Makes obj the only selected object; null clears the selection. */
    public void selectObject(JGoObject obj)
    {
        for (JGoObject o : m_selection.snapshot())
        {
            if (o != obj)
            {
                m_selection.remove(o);
            }
        }
        if (obj != null)
        {
            m_selection.add(obj);
        }
    }

    public void selectAll()
    {
        for (JGoObject o : m_doc.getDefaultLayer().snapshot())
        {
            if (o.isVisible() && o.isSelectable())
            {
                m_selection.add(o);
            }
        }
    }

    private boolean canModify(JGoObject obj)
    {
        JGoLayer layer = obj.getLayer();
        return m_doc.isModifiable() && (layer == null || layer.isModifiable());
    }

    /** Removes the selected objects from the document (REMOVED fires for each). */
    public void deleteSelection()
    {
        m_doc.asOneEdit(new Runnable()
        {
            public void run()
            {
                for (JGoObject o : m_selection.snapshot())
                {
                    if (canModify(o))
                    {
                        m_doc.removeObject(o);
                    }
                }
            }
        });
    }

    private static List<JGoObject> s_clipboard = new ArrayList<JGoObject>();

    /** Copies the selected objects to an in-process clipboard. */
    public void copy()
    {
        // Copies go to a static list shared by all views in the process. JGo's copy, cut and paste
        // go through the system clipboard.
        s_clipboard = copyAll(m_selection.snapshot());
    }

    public void cut()
    {
        copy();
        deleteSelection();
    }

    /** Adds a copy of the clipboard, shifted by 10, and selects it. */
    public void paste()
    {
        if (!m_doc.isModifiable() || !m_doc.getDefaultLayer().isModifiable())
        {
            return;
        }
        final List<JGoObject> copies = copyAll(s_clipboard);
        selectObject(null);
        m_doc.asOneEdit(new Runnable()
        {
            public void run()
            {
                for (JGoObject o : copies)
                {
                    if (!(o instanceof JGoLink))
                    {
                        o.setLocation(o.getLeft() + 10, o.getTop() + 10);
                    }
                    m_doc.addObjectAtTail(o);
                    m_selection.add(o);
                }
            }
        });
    }

    /** Copies nodes and the links between copied nodes. */
    private static List<JGoObject> copyAll(List<JGoObject> objects)
    {
        JGoCopyEnvironment env = new JGoCopyEnvironment();
        List<JGoObject> copies = new ArrayList<JGoObject>();
        for (JGoObject o : objects)
        {
            if (!(o instanceof JGoLink))
            {
                copies.add(o.copyObject(env));
            }
        }
        for (JGoObject o : objects)
        {
            if (o instanceof JGoLink)
            {
                JGoLink link = (JGoLink) o;
                Object from = env.get(link.getFromPort());
                Object to = env.get(link.getToPort());
                if (from instanceof JGoPort && to instanceof JGoPort)
                {
                    JGoLink copy = (JGoLink) link.copyObject(env);
                    copy.setFromPort((JGoPort) from);
                    copy.setToPort((JGoPort) to);
                    copies.add(copy);
                }
            }
        }
        return copies;
    }

    /** The object under the last mouse press, or null. */
    public JGoObject getCurrentObject()
    {
        return m_currentObject;
    }

    // ---- layers

    public JGoLayer getLastLayer()
    {
        return m_doc.getLastLayer();
    }

    /**
     * Always returns null in this stub. JGo's JGoView returns the layer just behind the given one,
     * and null only for the first layer.
     */
    public JGoLayer getPrevLayer(JGoLayer layer)
    {
        return null;
    }

    public JGoListPosition getPrevObjectPos(JGoListPosition pos)
    {
        return pos == null ? null : pos.prev();
    }

    // ---- scale and scrolling

    public double getScale()
    {
        return m_scale;
    }

    /** Non-finite or non-positive scales are ignored. */
    public void setScale(double scale)
    {
        if (Double.isNaN(scale) || Double.isInfinite(scale) || scale <= 0)
        {
            return;
        }
        m_scale = scale;
        viewChanged();
    }

    public Point getViewPosition()
    {
        synchronized (m_viewPos)
        {
            return new Point(m_viewPos);
        }
    }

    /** Scrolls so that the document point is at the top-left, kept within the document. */
    public void setViewPosition(int x, int y)
    {
        Dimension2 c = canvasSize();
        Dimension d = getDocumentSize();
        int maxX = Math.max(0, d.width - (int) Math.ceil(c.w / m_scale));
        int maxY = Math.max(0, d.height - (int) Math.ceil(c.h / m_scale));
        synchronized (m_viewPos)
        {
            m_viewPos.setLocation(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
        }
        viewChanged();
    }

    /** The visible document area. */
    public Rectangle getViewRect()
    {
        Dimension2 c = canvasSize();
        Point p = getViewPosition();
        return new Rectangle(p.x, p.y, (int) Math.ceil(c.w / m_scale), (int) Math.ceil(c.h / m_scale));
    }

    public Dimension getDocumentSize()
    {
        return m_doc.getDocumentSize();
    }

    /** Converts a point of this component to document coordinates, in place. */
    public Point convertViewToDoc(Point p)
    {
        Insets in = getInsets();
        Point v = getViewPosition();
        p.setLocation((int) Math.floor((p.x - in.left) / m_scale) + v.x, (int) Math.floor((p.y - in.top) / m_scale) + v.y);
        return p;
    }

    /** Converts a document point to a point of this component, in place. */
    Point convertDocToView(Point p)
    {
        Insets in = getInsets();
        Point v = getViewPosition();
        p.setLocation((int) Math.round((p.x - v.x) * m_scale) + in.left, (int) Math.round((p.y - v.y) * m_scale) + in.top);
        return p;
    }

    /** Scrolls the least amount that shows the document rectangle. */
    @Override
    public void scrollRectToVisible(Rectangle r)
    {
        Rectangle v = getViewRect();
        int x = v.x;
        int y = v.y;
        if (r.x + r.width > v.x + v.width)
        {
            x = r.x + r.width - v.width;
        }
        if (r.x < x)
        {
            x = r.x;
        }
        if (r.y + r.height > v.y + v.height)
        {
            y = r.y + r.height - v.height;
        }
        if (r.y < y)
        {
            y = r.y;
        }
        setViewPosition(x, y);
    }

    private void viewChanged()
    {
        updateScrollBars();
        repaint();
        for (JGoOverview o : m_overviews)
        {
            o.repaint();
        }
    }

    private static final class Dimension2
    {
        final int w;
        final int h;

        Dimension2(int w, int h)
        {
            this.w = Math.max(1, w);
            this.h = Math.max(1, h);
        }
    }

    /** The painted area (component minus border and visible scroll bars), in pixels. */
    private Dimension2 canvasSize()
    {
        Rectangle c = canvasBounds();
        return new Dimension2(c.width, c.height);
    }

    private Rectangle canvasBounds()
    {
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        if (m_vBar != null && m_vBar.isVisible())
        {
            w -= m_vBar.getPreferredSize().width;
        }
        if (m_hBar != null && m_hBar.isVisible())
        {
            h -= m_hBar.getPreferredSize().height;
        }
        return new Rectangle(in.left, in.top, Math.max(0, w), Math.max(0, h));
    }

    /** Unless set, a view asks for 400 x 300. */
    @Override
    public Dimension getPreferredSize()
    {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(400, 300);
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        updateScrollBars();
    }

    @Override
    public void doLayout()
    {
        Insets in = getInsets();
        Rectangle c = canvasBounds();
        if (m_hBar != null)
        {
            m_hBar.setBounds(in.left, c.y + c.height, c.width, m_hBar.getPreferredSize().height);
        }
        if (m_vBar != null)
        {
            m_vBar.setBounds(c.x + c.width, in.top, m_vBar.getPreferredSize().width, c.height);
        }
    }

    /** Sizes the scroll bars to the document and the visible area. */
    private void updateScrollBars()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            documentRepainted();
            return;
        }
        if (m_updatingBars)
        {
            return;
        }
        m_updatingBars = true;
        try
        {
            Dimension d = getDocumentSize();
            for (int pass = 0; pass < 2; pass++)
            {
                Rectangle v = getViewRect();
                setBar(m_hBar, v.x, v.width, d.width);
                setBar(m_vBar, v.y, v.height, d.height);
            }
            doLayout();
        }
        finally
        {
            m_updatingBars = false;
        }
    }

    private void setBar(JScrollBar bar, int value, int extent, int size)
    {
        if (bar == null)
        {
            return;
        }
        int max = Math.max(size, value + extent);
        bar.setValues(value, extent, 0, max);
        bar.setUnitIncrement(Math.max(1, extent / 20));
        bar.setBlockIncrement(Math.max(1, extent * 9 / 10));
        boolean needed = value > 0 || extent < size;
        bar.setEnabled(needed);
        bar.setVisible(needed || !m_hideDisabledScrollbars);
    }

    private final AdjustmentListener m_barListener = new AdjustmentListener()
    {
        public void adjustmentValueChanged(AdjustmentEvent e)
        {
            if (!m_updatingBars)
            {
                Point p = getViewPosition();
                if (e.getSource() == m_hBar)
                {
                    p.x = e.getValue();
                }
                else
                {
                    p.y = e.getValue();
                }
                setViewPosition(p.x, p.y);
            }
        }
    };

    /** Replaces the horizontal scroll bar; null removes it. */
    public void setHorizontalScrollBar(JScrollBar bar)
    {
        if (m_hBar != null)
        {
            m_hBar.removeAdjustmentListener(m_barListener);
            remove(m_hBar);
        }
        m_hBar = bar;
        if (bar != null)
        {
            bar.addAdjustmentListener(m_barListener);
            add(bar);
        }
        viewChanged();
    }

    /** Replaces the vertical scroll bar; null removes it. */
    public void setVerticalScrollBar(JScrollBar bar)
    {
        if (m_vBar != null)
        {
            m_vBar.removeAdjustmentListener(m_barListener);
            remove(m_vBar);
        }
        m_vBar = bar;
        if (bar != null)
        {
            bar.addAdjustmentListener(m_barListener);
            add(bar);
        }
        viewChanged();
    }

    public void setHidingDisabledScrollbars(boolean hide)
    {
        m_hideDisabledScrollbars = hide;
        viewChanged();
    }

    // ---- configuration

    public void setGridWidth(int w)
    {
        m_gridWidth = Math.max(1, w);
    }

    public void setGridHeight(int h)
    {
        m_gridHeight = Math.max(1, h);
    }

    public void setGridOrigin(Point p)
    {
        m_gridOrigin = new Point(p);
    }

    /** 0 draws no grid; any other style draws grid dots. */
    public void setGridStyle(int style)
    {
        // Any nonzero style draws dots here. JGo draws crosses or full lines for its cross and
        // line grid styles.
        m_gridStyle = style;
        repaint();
    }

    public void setGridPen(JGoPen pen)
    {
        m_gridPen = pen;
    }

    /**
     * Ignored in this stub, so moved objects never snap to the grid. JGo snaps moves to the grid
     * according to the given mode.
     */
    public void setSnapMove(int snap)
    {
    }

    /**
     * Ignored in this stub: dragged objects always move with the mouse. JGo drags an outline image
     * instead when real-time dragging is off.
     */
    public void setDragsRealtime(boolean b)
    {
    }

    public void setMouseEnabled(boolean b)
    {
        m_mouseEnabled = b;
    }

    public void setDragEnabled(boolean b)
    {
        m_dragEnabled = b;
    }

    public void setDropEnabled(boolean b)
    {
        m_dropEnabled = b;
    }

    /**
     * Ignored in this stub. Autoscroll starts only when the pointer leaves the canvas (see
     * autoscroll), not within an inset margin near the edge as in JGo.
     */
    public void setAutoscrollInsets(Insets insets)
    {
    }

    public void setPrimarySelectionColor(Color c)
    {
        m_primarySelectionColor = c;
    }

    public void setSecondarySelectionColor(Color c)
    {
        m_secondarySelectionColor = c;
    }

    /** The component that receives the mouse: the view itself. */
    public JComponent getCanvas()
    {
        // Returns the view itself. In JGo a separate canvas component inside the view does the
        // painting and receives the mouse.
        return this;
    }

    // ---- painting

    @Override
    protected void paintComponent(Graphics g)
    {
        Rectangle c = canvasBounds();
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.clipRect(c.x, c.y, c.width, c.height);
            g2.translate(c.x, c.y);
            g2.scale(m_scale, m_scale);
            Point v = getViewPosition();
            g2.translate(-v.x, -v.y);
            Rectangle clip = g2.getClipBounds();
            if (clip == null)
            {
                clip = getViewRect();
            }
            paintView(g2, clip);
            paintFeedback(g2);
        }
        finally
        {
            g2.dispose();
        }
    }

    /** Paints the paper, the background decoration and the objects, in document coordinates. */
    protected void paintView(Graphics2D g2, Rectangle clip)
    {
        paintPaperColor(g2, clip);
        paintBackgroundDecoration(g2, clip);
        paintDocumentObjects(g2, clip);
    }

    protected void paintPaperColor(Graphics2D g2, Rectangle clip)
    {
        g2.setColor(m_doc.getPaperColor());
        g2.fill(clip);
    }

    protected void paintBackgroundDecoration(Graphics2D g2, Rectangle clip)
    {
        if (m_gridStyle == 0 || m_gridPen == null || !m_gridPen.isVisible())
        {
            return;
        }
        g2.setColor(m_gridPen.getColor());
        int x0 = m_gridOrigin.x + Math.floorDiv(clip.x - m_gridOrigin.x, m_gridWidth) * m_gridWidth;
        int y0 = m_gridOrigin.y + Math.floorDiv(clip.y - m_gridOrigin.y, m_gridHeight) * m_gridHeight;
        for (int x = x0; x <= clip.x + clip.width; x += m_gridWidth)
        {
            for (int y = y0; y <= clip.y + clip.height; y += m_gridHeight)
            {
                g2.fillRect(x, y, 1, 1);
            }
        }
    }

    /** Paints the objects from back to front, then the selection handles. */
    protected void paintDocumentObjects(Graphics2D g2, Rectangle clip)
    {
        for (JGoObject obj : m_doc.getDefaultLayer().snapshot())
        {
            if (obj.isVisible() && obj.getBoundingRect().intersects(clip))
            {
                Graphics2D gg = (Graphics2D) g2.create();
                try
                {
                    obj.paint(gg, this);
                }
                finally
                {
                    gg.dispose();
                }
            }
        }
        paintSelectionHandles(g2);
    }

    /**
     * Selection is shown by drawing outlines and link-end squares directly. JGo instead adds
     * handle objects to the selection, such as resize and bounding handles.
     */
    void paintSelectionHandles(Graphics2D g2)
    {
        Stroke old = g2.getStroke();
        g2.setStroke(new BasicStroke((float) (2 / m_scale)));
        JGoObject primary = m_selection.getPrimarySelection();
        for (JGoObject obj : m_selection.snapshot())
        {
            if (!obj.isVisible())
            {
                continue;
            }
            g2.setColor(obj == primary ? m_primarySelectionColor : m_secondarySelectionColor);
            if (obj instanceof JGoLink)
            {
                Point2D[] s = ((JGoLink) obj).getSegment();
                if (s != null)
                {
                    int h = (int) Math.ceil(3 / m_scale);
                    g2.fillRect((int) s[0].getX() - h, (int) s[0].getY() - h, 2 * h, 2 * h);
                    g2.fillRect((int) s[1].getX() - h, (int) s[1].getY() - h, 2 * h, 2 * h);
                }
            }
            else
            {
                Rectangle r = obj.getBoundingRect();
                g2.drawRect(r.x - 2, r.y - 2, r.width + 3, r.height + 3);
            }
        }
        g2.setStroke(old);
    }

    /** The link being drawn and the rubber band. */
    private void paintFeedback(Graphics2D g2)
    {
        g2.setStroke(new BasicStroke((float) (1 / m_scale)));
        g2.setColor(Color.darkGray);
        if (m_mode == LINK && m_dragged && m_linkFrom != null && m_linkEnd != null)
        {
            Rectangle r = m_linkFrom.getBoundingRect();
            g2.draw(new Line2D.Double(r.getCenterX(), r.getCenterY(), m_linkEnd.x, m_linkEnd.y));
        }
        if (m_mode == RUBBER && m_rubber != null)
        {
            g2.draw(m_rubber);
        }
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
        Point p = convertViewToDoc(e.getPoint());
        for (JGoObject o = pickAny(p); o != null; o = o.getParent())
        {
            String t = o.getToolTipText();
            if (t != null)
            {
                return t;
            }
            if (o instanceof JGoLinkLabel && ((JGoLinkLabel) o).getLabeledLink() != null)
            {
                t = ((JGoLinkLabel) o).getLabeledLink().getToolTipText();
                if (t != null)
                {
                    return t;
                }
            }
        }
        return null;
    }

    // ---- picking

    /** The topmost visible object part at the point. */
    private JGoObject pickAny(Point p)
    {
        List<JGoObject> objs = m_doc.getDefaultLayer().snapshot();
        for (int i = objs.size() - 1; i >= 0; i--)
        {
            JGoObject o = objs.get(i);
            if (o.isVisible() && o.isPointInObj(p))
            {
                if (o instanceof JGoArea)
                {
                    JGoObject c = ((JGoArea) o).pickChild(p);
                    return c != null ? c : o;
                }
                return o;
            }
        }
        return null;
    }

    /** The selectable object at the point: a hit part resolves to the ancestor that grabs it. */
    JGoObject pickSelectable(Point p)
    {
        List<JGoObject> objs = m_doc.getDefaultLayer().snapshot();
        for (int i = objs.size() - 1; i >= 0; i--)
        {
            JGoObject o = objs.get(i);
            if (!o.isVisible() || !o.isPointInObj(p))
            {
                continue;
            }
            JGoObject hit = o instanceof JGoArea ? ((JGoArea) o).pickChild(p) : o;
            if (hit == null)
            {
                hit = o;
            }
            JGoObject sel = resolveSelectable(hit);
            if (sel != null)
            {
                return sel;
            }
        }
        return null;
    }

    private static JGoObject resolveSelectable(JGoObject hit)
    {
        // the outermost ancestor that grabs its children's selection wins
        JGoObject grab = null;
        for (JGoArea a = hit.getParent(); a != null; a = a.getParent())
        {
            if (a.isGrabChildSelection())
            {
                grab = a;
            }
        }
        if (grab != null)
        {
            return grab.isSelectable() ? grab : null;
        }
        for (JGoObject o = hit; o != null; o = o.getParent())
        {
            if (o.isSelectable())
            {
                return o;
            }
        }
        return null;
    }

    /** The topmost visible port at the point that is a valid source (or destination). */
    private JGoPort pickPort(Point p, boolean source)
    {
        List<JGoObject> objs = m_doc.getDefaultLayer().snapshot();
        for (int i = objs.size() - 1; i >= 0; i--)
        {
            JGoObject o = objs.get(i);
            if (o instanceof JGoArea && o.isVisible() && o.getBoundingRect().contains(p))
            {
                JGoPort port = findPort((JGoArea) o, p, source);
                if (port != null)
                {
                    return port;
                }
            }
        }
        return null;
    }

    private static JGoPort findPort(JGoArea area, Point p, boolean source)
    {
        for (JGoObject c : area.getChildren())
        {
            if (c instanceof JGoPort && c.isVisible())
            {
                JGoPort port = (JGoPort) c;
                Rectangle r = port.getBoundingRect();
                r.grow(2, 2);
                if (r.contains(p) && (source ? port.isValidSource() : port.isValidDestination()))
                {
                    return port;
                }
            }
            else if (c instanceof JGoArea)
            {
                JGoPort port = findPort((JGoArea) c, p, source);
                if (port != null)
                {
                    return port;
                }
            }
        }
        return null;
    }

    /** The destination port under the point, for the node under the point. */
    private JGoPort pickDestinationPort(Point p)
    {
        JGoPort port = pickPort(p, false);
        if (port != null)
        {
            return port;
        }
        // releasing anywhere on a node with a single valid destination port links to it
        JGoObject hit = pickAny(p);
        JGoObject top = hit == null ? null : hit.getTopLevelObject();
        if (top instanceof JGoBasicNode)
        {
            JGoPort np = ((JGoBasicNode) top).getPort();
            if (np != null && np.isValidDestination())
            {
                return np;
            }
        }
        return null;
    }

    private boolean isValidLink(JGoPort from, JGoPort to)
    {
        if (from == null || to == null || !from.isValidSource() || !to.isValidDestination())
        {
            return false;
        }
        if (!m_doc.isModifiable() || !m_doc.getDefaultLayer().isModifiable())
        {
            return false;
        }
        if (from.getParentNode() == to.getParentNode() && !(from.isValidSelfNode() && to.isValidSelfNode()))
        {
            return false;
        }
        if (!(from.isValidDuplicateLinks() && to.isValidDuplicateLinks()))
        {
            for (JGoLink l : from.getLinks())
            {
                if (l.getFromPort() == from && l.getToPort() == to)
                {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- mouse

    /**
     * A press: on a port that can start a link it starts drawing one; on a selectable object it
     * selects it (ctrl or shift toggle) and prepares a move; on the background it clears the
     * selection and starts a rubber band.
     */
    @SuppressWarnings("deprecation")
    protected void onMousePressed(MouseEvent e)
    {
        m_pressHandled = true;
        m_mode = NONE;
        m_dragged = false;
        if (!m_mouseEnabled)
        {
            m_pressHandled = false;
            return;
        }
        Point vp = e.getPoint();
        Point dp = convertViewToDoc(new Point(vp));
        m_pressViewPt = vp;
        m_pressDocPt = dp;
        m_lastDocPt = dp;
        m_pressModifiers = e.getModifiers();
        boolean left = SwingUtilities.isLeftMouseButton(e);
        boolean toggle = e.isControlDown() || e.isShiftDown();

        JGoObject obj = pickSelectable(dp);
        m_pressObject = obj;
        m_currentObject = obj;
        if (obj != null)
        {
            if (toggle && left)
            {
                if (m_selection.isInSelection(obj) && e.isControlDown())
                {
                    m_selection.remove(obj);
                }
                else
                {
                    m_selection.add(obj);
                }
            }
            else if (!m_selection.isInSelection(obj))
            {
                selectObject(obj);
            }
        }
        else if (!toggle)
        {
            selectObject(null);
        }
        if (!left)
        {
            return;
        }
        JGoPort port = pickPort(dp, true);
        if (port != null && m_doc.isModifiable() && m_doc.getDefaultLayer().isModifiable())
        {
            m_mode = LINK;
            m_linkFrom = port;
            m_linkEnd = dp;
        }
        else
        {
            m_mode = obj != null ? MOVE : RUBBER;
        }
    }

    private void mouseDraggedInView(MouseEvent e)
    {
        Point vp = e.getPoint();
        if (!m_dragged && vp.distance(m_pressViewPt) < DRAG_THRESHOLD)
        {
            return;
        }
        boolean first = !m_dragged;
        m_dragged = true;
        Point dp = convertViewToDoc(new Point(vp));
        Rectangle canvas = canvasBounds();
        switch (m_mode)
        {
        case LINK:
            autoscroll(vp, canvas);
            m_linkEnd = dp;
            repaint();
            break;
        case MOVE:
            if (first)
            {
                collectMoving();
                beginInternalGesture(e);
            }
            if (m_dragEnabled && !new Rectangle(0, 0, getWidth(), getHeight()).contains(vp) && !m_selection.isEmpty())
            {
                restoreMoving();
                m_mode = NONE;
                startDragAndDrop(e);
                return;
            }
            int dx = dp.x - m_lastDocPt.x;
            int dy = dp.y - m_lastDocPt.y;
            for (JGoObject o : m_moving)
            {
                o.setLocation(o.getLeft() + dx, o.getTop() + dy);
            }
            m_lastDocPt = dp;
            autoscroll(vp, canvas);
            if (m_sourceContext != null)
            {
                Point s = e.getLocationOnScreen();
                onDragOver(new DragSourceDragEvent(m_sourceContext, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE,
                        e.getModifiersEx(), s.x, s.y));
            }
            break;
        case RUBBER:
            autoscroll(vp, canvas);
            m_rubber = new Rectangle(Math.min(m_pressDocPt.x, dp.x), Math.min(m_pressDocPt.y, dp.y),
                    Math.abs(dp.x - m_pressDocPt.x), Math.abs(dp.y - m_pressDocPt.y));
            repaint();
            break;
        default:
            break;
        }
    }

    private void autoscroll(Point vp, Rectangle canvas)
    {
        int dx = vp.x < canvas.x ? vp.x - canvas.x : vp.x > canvas.x + canvas.width ? vp.x - canvas.x - canvas.width : 0;
        int dy = vp.y < canvas.y ? vp.y - canvas.y : vp.y > canvas.y + canvas.height ? vp.y - canvas.y - canvas.height : 0;
        if (dx != 0 || dy != 0)
        {
            Point v = getViewPosition();
            setViewPosition(v.x + (int) (dx / m_scale), v.y + (int) (dy / m_scale));
        }
    }

    /** The top-level objects a drag of the selection moves. */
    private void collectMoving()
    {
        m_moving = new ArrayList<JGoObject>();
        m_movingBefore = new ArrayList<Rectangle>();
        for (JGoObject o : m_selection.snapshot())
        {
            JGoObject t = o;
            while (t.isDragsNode() && t.getParent() != null)
            {
                t = t.getParent();
            }
            if (t.isDraggable() && !(t instanceof JGoLink) && canModify(t) && !m_moving.contains(t))
            {
                m_moving.add(t);
                m_movingBefore.add(t.getBoundingRect());
            }
        }
    }

    private void restoreMoving()
    {
        for (int i = 0; i < m_moving.size(); i++)
        {
            Rectangle r = m_movingBefore.get(i);
            m_moving.get(i).setLocation(r.x, r.y);
        }
    }

    /** Moving done: record it for undo and fire 26. */
    private void finishMove(int modifiers, Point vp)
    {
        List<JGoObject> moved = new ArrayList<JGoObject>();
        List<Rectangle> before = new ArrayList<Rectangle>();
        for (int i = 0; i < m_moving.size(); i++)
        {
            if (!m_moving.get(i).getBoundingRect().getLocation().equals(m_movingBefore.get(i).getLocation()))
            {
                moved.add(m_moving.get(i));
                before.add(m_movingBefore.get(i));
            }
        }
        JGoUndoManager um = m_doc.getUndoManager();
        if (um != null)
        {
            um.recordMoves(moved, before);
        }
        m_moving = new ArrayList<JGoObject>();
        m_movingBefore = new ArrayList<Rectangle>();
        if (!moved.isEmpty())
        {
            fireViewEvent(26, null, modifiers, vp);
        }
    }

    private void mouseReleasedInView(MouseEvent e)
    {
        int mode = m_mode;
        m_mode = NONE;
        Point vp = e.getPoint();
        Point dp = convertViewToDoc(new Point(vp));
        int mods = m_pressModifiers;
        if (m_dragged && mode == LINK)
        {
            JGoPort to = pickDestinationPort(dp);
            JGoPort from = m_linkFrom;
            m_linkFrom = null;
            repaint();
            if (isValidLink(from, to))
            {
                JGoLink link = new JGoLink(from, to);
                m_doc.addObjectAtTail(link);
                fireViewEvent(31, link, mods, vp);
            }
            return;
        }
        if (m_dragged && mode == MOVE)
        {
            finishMove(mods, vp);
            DragSourceContext dsc = m_sourceContext;
            m_sourceContext = null;
            m_internalGesture = false;
            if (dsc != null)
            {
                Point s = e.getLocationOnScreen();
                onDragDropEnd(new DragSourceDropEvent(dsc, DnDConstants.ACTION_MOVE, true, s.x, s.y));
            }
            return;
        }
        if (m_dragged && mode == RUBBER)
        {
            Rectangle r = m_rubber;
            m_rubber = null;
            repaint();
            if (r != null)
            {
                for (JGoObject o : m_doc.getDefaultLayer().snapshot())
                {
                    if (o.isVisible() && o.isSelectable() && r.contains(o.getBoundingRect()))
                    {
                        m_selection.add(o);
                    }
                }
            }
            return;
        }
        if (m_dragged)
        {
            return;
        }
        boolean dbl = e.getClickCount() >= 2;
        if (m_pressObject != null)
        {
            fireViewEvent(dbl ? 23 : 22, m_pressObject, mods, vp);
        }
        else
        {
            fireViewEvent(dbl ? 25 : 24, null, mods, vp);
        }
    }

    // ---- drag and drop

    /**
     * A drag of the selection inside the view runs the drag source hooks in-process:
     * onDragGestureRecognized now, onDragOver while moving, onDragDropEnd on release.
     */
    private void beginInternalGesture(MouseEvent e)
    {
        m_sourceContext = null;
        if (!m_dragEnabled || m_moving.isEmpty() || GraphicsEnvironment.isHeadless())
        {
            return;
        }
        m_internalGesture = true;
        try
        {
            DragGestureEvent dge = gestureEvent(e);
            onDragGestureRecognized(dge);
            m_sourceContext = new DragSourceContext(dge, null, null, null, new SelectionTransfer(m_selection.snapshot()), null);
        }
        catch (RuntimeException ex)
        {
            m_sourceContext = null;
            m_internalGesture = false;
        }
    }

    private DragGestureEvent gestureEvent(MouseEvent e)
    {
        if (m_recognizer == null)
        {
            m_recognizer = new Recognizer();
        }
        m_recognizer.trigger(e);
        int action = e.isControlDown() ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE;
        return new DragGestureEvent(m_recognizer, action, m_pressViewPt, Collections.singletonList(e));
    }

    /** The drag left the view: continue it as a real drag-and-drop of the selection. */
    private void startDragAndDrop(MouseEvent e)
    {
        m_sourceContext = null;
        m_internalGesture = false;
        if (GraphicsEnvironment.isHeadless())
        {
            return;
        }
        try
        {
            s_dragSource = this;
            gestureEvent(e).startDrag(null, new SelectionTransfer(m_selection.snapshot()), m_dragSourceListener);
        }
        catch (RuntimeException ex)
        {
            s_dragSource = null;
        }
    }

    private final class Recognizer extends DragGestureRecognizer
    {
        private static final long serialVersionUID = 1L;

        Recognizer()
        {
            super(DragSource.getDefaultDragSource(), JGoView.this, DnDConstants.ACTION_COPY_OR_MOVE);
        }

        @Override
        protected void registerListeners()
        {
        }

        @Override
        protected void unregisterListeners()
        {
        }

        /** Makes the event the trigger of the next gesture. */
        void trigger(MouseEvent e)
        {
            resetRecognizer();
            appendEvent(e);
        }
    }

    /** The selection as drag data under JGoDocument.getStandardDataFlavor(). */
    private static final class SelectionTransfer implements Transferable
    {
        private final JGoSelection m_objects;

        SelectionTransfer(List<JGoObject> objects)
        {
            m_objects = new JGoSelection(objects);
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return new DataFlavor[] {JGoDocument.getStandardDataFlavor()};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return JGoDocument.getStandardDataFlavor().equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(flavor))
            {
                throw new UnsupportedFlavorException(flavor);
            }
            return m_objects;
        }
    }

    private final DragSourceAdapter m_dragSourceListener = new DragSourceAdapter()
    {
        @Override
        public void dragEnter(DragSourceDragEvent e)
        {
            onDragOver(e);
        }

        @Override
        public void dragOver(DragSourceDragEvent e)
        {
            onDragOver(e);
        }

        @Override
        public void dragDropEnd(DragSourceDropEvent e)
        {
            onDragDropEnd(e);
            s_dragSource = null;
        }
    };

    /** Starts the drag of the selection; subclasses call this first. */
    public void onDragGestureRecognized(DragGestureEvent e)
    {
        if (m_internalGesture || !m_dragEnabled || m_selection.isEmpty())
        {
            return;
        }
        try
        {
            s_dragSource = this;
            e.startDrag(null, new SelectionTransfer(m_selection.snapshot()), m_dragSourceListener);
        }
        catch (InvalidDnDOperationException ex)
        {
            s_dragSource = null;
        }
    }

    /** Called while the selection dragged from this view moves over any component. */
    public void onDragOver(DragSourceDragEvent e)
    {
    }

    /** Called when a drag from this view ends; the dragged objects stay where they are. */
    public void onDragDropEnd(DragSourceDropEvent e)
    {
    }

    public boolean isDropFlavorAcceptable(DropTargetDragEvent e)
    {
        return e.isDataFlavorSupported(JGoDocument.getStandardDataFlavor());
    }

    /** Default drop from another component: adds copies of the dropped objects at the drop point. */
    public boolean doDrop(DropTargetDropEvent e, JGoCopyEnvironment env)
    {
        DataFlavor flavor = JGoDocument.getStandardDataFlavor();
        if (!e.isDataFlavorSupported(flavor) || !m_doc.isModifiable() || !m_doc.getDefaultLayer().isModifiable())
        {
            e.rejectDrop();
            return false;
        }
        try
        {
            e.acceptDrop(DnDConstants.ACTION_COPY);
            JGoObjectSimpleCollection sel = (JGoObjectSimpleCollection) e.getTransferable().getTransferData(flavor);
            List<JGoObject> objs = new ArrayList<JGoObject>();
            for (JGoListPosition pos = sel.getFirstObjectPos(); pos != null; pos = sel.getNextObjectPos(pos))
            {
                objs.add(sel.getObjectAtPos(pos).getTopLevelObject());
            }
            List<JGoObject> copies = copyAll(objs);
            Rectangle all = null;
            for (JGoObject o : copies)
            {
                if (!(o instanceof JGoLink))
                {
                    all = all == null ? o.getBoundingRect() : all.union(o.getBoundingRect());
                }
            }
            Point at = convertViewToDoc(new Point(e.getLocation()));
            selectObject(null);
            for (JGoObject o : copies)
            {
                if (all != null && !(o instanceof JGoLink))
                {
                    o.setLocation(o.getLeft() + at.x - all.x, o.getTop() + at.y - all.y);
                }
                m_doc.addObjectAtTail(o);
                m_selection.add(o);
            }
            completeDrop(e, true);
            return true;
        }
        catch (Exception ex)
        {
            completeDrop(e, false);
            return false;
        }
    }

    public void completeDrop(DropTargetDropEvent e, boolean success)
    {
        e.dropComplete(success);
        requestFocusInWindow();
        repaint();
    }

    private final class DropHandler extends DropTargetAdapter
    {
        @Override
        public void dragEnter(DropTargetDragEvent e)
        {
            check(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e)
        {
            check(e);
        }

        private void check(DropTargetDragEvent e)
        {
            if (m_dropEnabled && (s_dragSource == JGoView.this || isDropFlavorAcceptable(e)))
            {
                e.acceptDrag(e.getDropAction());
            }
            else
            {
                e.rejectDrag();
            }
        }

        public void drop(DropTargetDropEvent e)
        {
            if (s_dragSource == JGoView.this)
            {
                // back onto the view it came from: a plain move by the drag offset
                e.acceptDrop(DnDConstants.ACTION_MOVE);
                Point dp = convertViewToDoc(new Point(e.getLocation()));
                int dx = dp.x - m_pressDocPt.x;
                int dy = dp.y - m_pressDocPt.y;
                collectMoving();
                for (JGoObject o : m_moving)
                {
                    o.setLocation(o.getLeft() + dx, o.getTop() + dy);
                }
                finishMove(m_pressModifiers, e.getLocation());
                completeDrop(e, true);
                return;
            }
            if (!m_dropEnabled)
            {
                e.rejectDrop();
                return;
            }
            doDrop(e, new JGoCopyEnvironment());
        }
    }
}
