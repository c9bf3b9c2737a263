/*
 * Draws one graph node in a JGo diagram, using its brush colour to show the node's state and
 * painting a half-size screen image inside it. validateNode picks the brush: blue or gray when the
 * node belongs to another graph, orange or green by media type, red when the node is unloaded or
 * has no media. Calling loadImage sets the reload flag. The next paint of the inner NodeImage asks
 * ImageLoadManager for the image, and notifyImageLoaded builds, scales and stores it. The outer
 * node and NodeImage share the redraw, reload and draw-image flags, and those flags decide when a
 * request is sent.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.ImageLoadManager;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.nwoods.jgo.JGoBasicNode;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoDocumentChangedEdit;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoRectangle;
import com.nwoods.jgo.JGoView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class Node
extends JGoBasicNode {
    public static final int IntValChanged = 75535;

    /**
     * Set by validateNode and cleared once a loaded image has been drawn; paint only requests an
     * image while it is true.
     */
    private boolean m_redraw = true;
    /**
     * Set only by loadImage; cleared by populateNode, and by notifyImageLoaded once a complete
     * image has arrived.
     */
    private boolean m_reloadImage = false;
    private boolean m_drawImage;
    /**
     * The graph this node is shown in. It can differ from m_graphNode.getGraph(), which is how
     * validateNode spots a node that stands for another graph.
     */
    private Graph m_graph;
    private GraphViewer m_viewer;
    private GraphNode m_graphNode;

    public Node(Graph graph, GraphNode graphNode, GraphViewer viewer, boolean includeImage) {
        // The label text is the node ID, and validateNode rewrites it with the same value.
        super("" + graphNode.getID());
        m_drawImage = includeImage;
        m_viewer = viewer;
        m_graph = graph;
        m_graphNode = graphNode;
        
        // These 150x150 defaults stay in force unless the graph, its device and the device type
        // are all non-null.
        int imageWidth = 150;
        int imageHeight = 150;
        
        if ( m_graphNode.getGraph() != null && m_graphNode.getGraph().getDevice() != null && m_graphNode.getGraph().getDevice().getDeviceType() != null ){
        	
        	Dimension result = DeviceImageUtils.getLcdImageSize(m_graphNode.getGraph().getDevice());

        	imageWidth = result.width;
        	imageHeight = result.height;
        	
        }

        // NodeImage takes half of each dimension plus 4, so the 150x150 default gives a 79x79
        // rectangle.
        JGoRectangle drawable = new NodeImage(imageWidth, imageHeight); //this overrides the actual node drawn
        this.setLabelSpot(3);
        this.setDrawable(drawable);
        // The port may start and end links, accept duplicate links and link the node to itself.
        this.getPort().setValidSource(true);
        this.getPort().setValidDestination(true);
        this.getPort().setValidDuplicateLinks(true);
        this.getPort().setValidSelfNode(true);

        // populateNode sets the red default brush and the layout position, then validates.
        this.populateNode(graphNode);


    }

    public int getIntVal() {
        return m_graphNode.getID();
    }

    /**
     * @return the m_GraphNode
     */
    public GraphNode getGraphNode() {
        return m_graphNode;
    }

    public JGoObject copyObject(JGoCopyEnvironment env) {
        return (Node) super.copyObject(env);
    }

    /**
     * With only a default case, every flag is handled by the JGo superclass; the same holds in
     * changeValue.
     */
    public void copyNewValueForRedo(JGoDocumentChangedEdit e) {
        switch (e.getFlags()) {
            default:
                super.copyNewValueForRedo(e);
        }
    }

    public void changeValue(JGoDocumentChangedEdit e, boolean undo) {
        // change this object from the old value to the new
        switch (e.getFlags()) {
            default:
                super.changeValue(e, undo);
        }
    }

    public void validateNode() {
        if (this.m_graphNode.getIsLoaded()) {
            //if the graph object that this node represents is not the same graph object that this node is associated with then this a "link" node
            if (this.m_graphNode.getGraph() != this.m_graph) {
                // A node from an ancestor graph is blue, and a node from any other graph is gray.
                if (isAncestor(this.m_graphNode.getGraph(), this.m_graph)) {
                    this.setBrush(new JGoBrush(Color.blue));
                } else {
                    this.setBrush(new JGoBrush(Color.gray));
                }
            //otherwise, this is a node that was made from one of this graphs available media
            } else if (PhoneScoutUtils.getMedia(m_graphNode) != null){
                // If the media type is neither "animation" nor "frame", the brush keeps whatever
                // colour it already had.
                if (PhoneScoutUtils.getMedia(m_graphNode).getGraphMediaTypeID().equals("animation")) {
                    //orange means animation
                    this.setBrush(new JGoBrush(Color.orange));
                }else if (PhoneScoutUtils.getMedia(m_graphNode).getGraphMediaTypeID().equals("frame")) {
                    //green means frame
                    this.setBrush(new JGoBrush(Color.green));
                }
            } else {
                //if we get to this point, that means this node is it's own parent node, and at the same time there is no longer a media available.
                //red marks this state as invalid
                this.setBrush(new JGoBrush(Color.red));
            }
        } else {
            this.setBrush(new JGoBrush(Color.red));
        }

        // Re-arms paint so that a pending image request can go out on the next repaint.
        this.m_redraw = true;

        this.setText("" +this.m_graphNode.getID());

        // Triggers a repaint, which is where NodeImage.paint may issue the image request.
        this.update();
    }

    /**
     * Returns whether or not graphA is an ancestor of graphB.
     */
    private boolean isAncestor(Graph graphA, Graph graphB) {
        // Walks upward from graphB's parent, so graphB itself is never counted as its own
        // ancestor.
        boolean isAncestor = false;
        Graph graph = graphB.getParentGraph();
        while (graph != null && !isAncestor) {
            if (graph == graphA) {
                isAncestor = true;
            } else {
                graph = graph.getParentGraph();
            }
        }
        return isAncestor;
    }

    public void setDrawImage(boolean yes){
        this.m_drawImage = yes;
    }

    /**
     * Marks an image as wanted; the request itself is made later, by NodeImage.paint.
     */
    public void loadImage() {        
        m_reloadImage = true;
        validateNode();
    }

    public String toString(){
        return "Node " + m_graphNode.getID();
    }

    public void populateNode(GraphNode graphNode) {
        m_graphNode = graphNode;
        // Cancels any pending image, so notifyImageLoaded ignores results until loadImage is
        // called again.
        m_reloadImage = false;

        // Red is the fallback; validateNode may replace it straight away.
        this.setBrush(new JGoBrush(Color.red));
        this.setLocation(new Point(m_graphNode.getLayoutX(),m_graphNode.getLayoutY()));

        validateNode();
    }

    private class NodeImage extends JGoRectangle
            implements ImageLoadManager.ImageLoadedListener {

        /**
         * The half-size copy that paint draws; it is filled by drawImage.
         */
        protected BufferedImage m_img;
        protected BufferedImage m_primaryMedia;
        protected BufferedImage m_secondaryMedia;
        protected String m_imgFilename = null;
        protected String m_primaryMediaFilename = null;
        protected String m_secondaryMediaFilename = null;
        private ImageLoadManager imageLoadManager = ImageLoadManager.getInstance();

        NodeImage(int imageWidth, int imageHeight) {
            // Holds the half-size image plus a 2px margin on each side.
            super(new Rectangle(((imageWidth / 2) + 4), ((imageHeight / 2) + 4)));
        }

        public void paint(Graphics2D g, JGoView view) {

            // The rectangle and its brush are painted first, so the image is drawn over them.
            super.paint(g, view);

            // No request is made and no image is drawn while the viewer is loading.
            if (m_viewer.isLoading()) {
                return;
            }

            // Only one request goes out per redraw cycle, because notifyImageLoaded clears
            // m_redraw.
            if (Node.this.m_redraw && Node.this.m_drawImage && (Node.this.m_reloadImage)) {

                imageLoadManager.requestImage(getGraphNode(), this);
                
            }

            if (this.m_img != null) {

                // The same offset (left+2, top+labelHeight+2) is undone in drawImage to find the
                // port's position inside the image.
                g.drawImage(this.m_img, Node.this.getLeft() + 2, Node.this.getTop() + Node.this.getLabel().getHeight() + 2, null);
            }

        }

        public void notifyImageLoaded(ImageLoadManager.ImageLoadResult loadedImageResult) {

            if (loadedImageResult != null) {
                
                if (loadedImageResult.isLoaded()) {

                    // Ignores results that arrive after populateNode has cleared the reload flag.
                    if (m_reloadImage) {

                        GraphNode graphNode = getGraphNode();
                        BufferedImage bImg = null;



                        //if we are not a dual screen..

                        if (!loadedImageResult.isDualScreen()) {


                            BufferedImage loadedImage = loadedImageResult.getPrimaryImage();
                            Dimension result = DeviceImageUtils.getLcdImageSize(graphNode.getGraph().getDevice());
                            

                            // An image of 1px or less in either dimension never resizes the node.
                            if (loadedImage.getWidth() > 1 && loadedImage.getHeight() > 1) {

                                if (loadedImage.getWidth() != result.width || loadedImage.getHeight() != result.height) {

                                    // Resizes when the image differs from the LCD size. For
                                    // example, a 200x100 image gives a width of 100+labelWidth-2
                                    // and a height of 50+labelHeight+7.
                                    Node.this.setSize(loadedImage.getWidth() / 2 + Node.this.getLabel().getWidth() - 2,
                                            loadedImage.getHeight() / 2 + Node.this.getLabel().getHeight() + 7);

                                    Node.this.validateNode();
                                }


                            }

                            bImg = loadedImage;
                            // Single-screen results clear the reload flag even when the image is
                            // too small to draw.
                            m_reloadImage = false;

                        } else {

                            m_primaryMedia = loadedImageResult.getPrimaryImage();
                            m_secondaryMedia = loadedImageResult.getSecondaryImage();


                            // Both sizes come from the same call on m_graph's device, so the two
                            // screens are equal here. For example, a 176x220 LCD gives a 352x220
                            // composite.
                            Dimension dsOpeneLcdSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
                            Dimension dsClosedLcdSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());

                            int openScreenWidth = dsOpeneLcdSize.width;
                            int openScreenHeight = dsOpeneLcdSize.height;
                            int closedScreenWidth= dsClosedLcdSize.width;
                            int closedScreenHeight = dsClosedLcdSize.height;

                            int imgHeight = 0;
                            //image's width should at least be the width of the open and closed screens combined.
                            int imgWidth = openScreenWidth + closedScreenWidth;
                            
                            //the image is as tall as the taller of the two screens.
                            if(openScreenHeight > closedScreenHeight) {
                                imgHeight = openScreenHeight;
                            }else {
                                imgHeight = closedScreenHeight;
                            }                                                        
                                                        
                            bImg = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_RGB);
                            
                            //assuming openscreen media returned, plot it at origin (0,0).
                            if ( m_primaryMedia != null )
                                bImg.getGraphics().drawImage(m_primaryMedia, 0, 0, null);
                            
                            //assuming closed screen media returned, plot it at open screen width.
                            if (m_secondaryMedia != null )
                                bImg.getGraphics().drawImage(m_secondaryMedia,
                                                             openScreenWidth,
                                                             (imgHeight - closedScreenHeight) / 2, null);                            

                            // If either half is missing, the reload flag stays set, so a later
                            // validateNode and repaint requests the image again.
                            if ( m_primaryMedia != null && m_secondaryMedia != null ) {
                                m_reloadImage = false;
                            }

                        }


                        
                        // Scales the image to half size and tints the port.
                        drawImage(bImg);
                        

                        // update is retried once after a NullPointerException, and a second
                        // failure is only printed.
                        try {
                            this.update();
                        } catch(NullPointerException e) {
                            try {
                                this.update();
                            } catch (NullPointerException e2) {
                                e2.printStackTrace();
                            }
                        }
                        m_redraw = false;

                    }


                } else {

                    // When loading fails, the brush is refreshed and the existing image is
                    // overwritten with this rectangle's brush colour.
                    if (this.m_img != null && this.m_img.getGraphics() != null) {

                        Node.this.validateNode();
                        
                        Graphics imgGraphics = this.m_img.getGraphics();
                        imgGraphics.setColor(this.getBrush().getColor());
                        imgGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    }

                }

            }

        }

        private void drawImage(BufferedImage bImg) {

            // Composites of 1px or less, and null images, leave both m_img and the port unchanged.
            if ( bImg != null && bImg.getWidth() > 1 && bImg.getHeight() > 1) {

                this.m_img = new BufferedImage(bImg.getWidth() / 2, bImg.getHeight() / 2, BufferedImage.TYPE_INT_RGB);

                this.m_img.getGraphics().drawImage(bImg.getScaledInstance(bImg.getWidth() / 2, bImg.getHeight() / 2, BufferedImage.SCALE_FAST), 0, 0, null);


                Color brushColor = Color.black;
                // Moves the port location into image coordinates. The port must lie at least 5px
                // inside m_img, or getRGB throws.
                Point p = Node.this.getPort().getLocation();
                p.translate((0 - (Node.this.getLeft() + 2)), (0 - (Node.this.getTop() + Node.this.getLabel().getHeight() + 2)));

                int r = 0;
                int g = 0;
                int b = 0;
                int rSum = 0;
                int gSum = 0;
                int bSum = 0;
                int pixel = 0;
                // Samples a 10x10 block around the port, 100 pixels in all, which is why the sums
                // below are divided by 100.
                for (int x = p.x - 5; x < p.x + 5; x++) {

                    for (int y = p.y - 5; y < p.y + 5; y++) {

                        pixel = this.m_img.getRGB(x, y);

                        bSum += (pixel & 0x000000ff);
                        gSum += (pixel & 0x0000ff00) >> 8;
                        rSum += (pixel & 0x00ff0000) >> 16;

                    }

                }

                r = rSum / 100;
                g = gSum / 100;
                b = bSum / 100;

                int c = 0;
                int m = 0;
                int y = 0;
                int k = 0;

                // Converts the average colour to CMY with k, then uses c, m and y as RGB. For
                // example, red (255,0,0) gives k=0 and the colour (0,255,255), while white or
                // mid-gray gives black.
                k = Math.min(Math.min(255 - r, 255 - g), 255 - b);

                // k is 255 only for pure black, and this branch also avoids dividing by zero.
                if (k == 255) {

                    c = 0;
                    m = 0;
                    y = 0;
                } else {

                    c = (int) ((255 - r - k) / ((255 - k) / 255.0));
                    m = (int) ((255 - g - k) / ((255 - k) / 255.0));
                    y = (int) ((255 - b - k) / ((255 - k) / 255.0));
                }

                brushColor = new Color(c, m, y);


                Node.this.getPort().setBrush(new JGoBrush(brushColor));

            }

        }

    }
}
