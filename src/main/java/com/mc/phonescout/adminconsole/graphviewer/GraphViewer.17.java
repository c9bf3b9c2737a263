package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.common.Log;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.phonescout.GraphLoadManager;
import com.mc.common.resource.Messages;
import com.mc.common.util.file.SimpleFileFilter;
import com.mc.net.callback.INetMessageEvent;
import com.mc.netobjects.PhoneScoutStart;
import com.mc.netobjects.PhoneScoutStop;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphNode;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class GraphViewer extends JPanel implements JGoDocumentListener, MouseListener, JGoViewListener, KeyListener,
        ActionListener, MouseWheelListener, INetMessageEvent, GraphListener, PhoneScoutStateListener,
        PhoneScoutLinkListener {

    Graph m_graph;
    PanelParent m_parent;

    /**
     * This is a dialog that associates an image with a graph node. The image either comes from the
     * device (a PhoneScout video capture or a snapshot of the visible screen) or is uploaded from
     * a JPEG or PNG file.
     */
    private class AssociateMediaDialog extends DialogBase implements ActionListener, MouseListener {
        private JButton m_ok;
        private JButton m_cancel;
        private JRadioButton m_uploadMedia;
        private JRadioButton m_captureFromDevice;
        
        private JPanel m_uploadPanel;
        private JPanel m_capturePanel;
        private JPanel m_previewPanel;
        
        
        
        private BufferedImage m_image;
        private String m_imageType;
        
        private JButton m_startCapture;
        private JButton m_stopCapture;
        private JButton m_takeSnapshot;
        
        private DeviceIF m_deviceIF;
        private Node m_node;

        
        
        private JPanel m_buttonPanel;
        
        private boolean m_didCaptureVideo = false;
        
        
        
        public AssociateMediaDialog(Node n, Point p) {
            super(m_parent.getMainFrame(), "Media Association Editor", false);
            
            m_node = n;
            
            ButtonGroup sourceGroup = new ButtonGroup();
            
            m_uploadMedia = new JRadioButton("Upload Media");
            m_captureFromDevice = new JRadioButton("Capture From Device");
            
            sourceGroup.add(m_uploadMedia);
            sourceGroup.add(m_captureFromDevice);
            
            m_uploadMedia.addActionListener(this);
            m_captureFromDevice.addActionListener(this);
            
            m_deviceIF = m_parent.getMainFrame().getEnsembleManager().getDeviceInterface(m_graph.getDevice());
            
            // Device capture is offered only while this console holds the device as locked
            // primary.
            m_captureFromDevice.setEnabled(m_deviceIF.getIsLockedPrimary());
            
            JPanel sourcePanel = new JPanel();
            
            sourcePanel.setLayout(new VerticalFlowLayout());
            
            sourcePanel.add(m_captureFromDevice);
            sourcePanel.add(m_uploadMedia);
            
            sourcePanel.setBorder(BorderFactory.createTitledBorder("Source"));
            
            m_capturePanel = new JPanel(new VerticalFlowLayout());
            
            m_startCapture = new JButton("Start Capture");
            m_stopCapture = new JButton("Stop Capture");
            m_takeSnapshot = new JButton("Take Snapshot");
            
            // Start Capture stays disabled while PhoneScout is already enabled on the device. The
            // same rule is reapplied after a snapshot.
            m_startCapture.setEnabled(!m_deviceIF.getIsPhoneScoutEnabled());
            m_stopCapture.setEnabled(false);
            m_takeSnapshot.setEnabled(true);
            
            m_startCapture.addActionListener(this);
            m_stopCapture.addActionListener(this);
            m_takeSnapshot.addActionListener(this);
            
            m_capturePanel.add(m_startCapture);
            m_capturePanel.add(m_stopCapture);
            m_capturePanel.add(m_takeSnapshot);
            Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
            final int imageHeight = screenSize.height;
            final int imageWidth = screenSize.width;
            JPanel imagePanel = new JPanel() {
                @Override
                public void paint(Graphics g) {
                    // Centers m_image in the LCD-sized area without scaling. For example, a
                    // 200x300 image in a 240x320 area is drawn at (20,10). m_image must be
                    // non-null here; the preview panel is only added after one of the capture,
                    // snapshot or upload paths assigns it.
                    g.drawImage(m_image, (imageWidth - m_image.getWidth()) / 2, (imageHeight - m_image.getHeight()) / 2,
                            m_image.getWidth(), m_image.getHeight(), null);
                }
            };
            imagePanel.setBackground(Color.BLACK);

            m_previewPanel = new JPanel(new XYLayout());
            m_previewPanel.add(imagePanel, new XYConstraints(0, 0, imageWidth, imageHeight));
            
            m_ok = new JButton(Messages.MSG_COMPONENT_OK_18);
            m_ok.addActionListener(this);
            m_cancel = new JButton(Messages.MSG_COMPONENT_CANCEL_48);
            m_cancel.addActionListener(this);
            
            m_buttonPanel = new JPanel(new BorderLayout());
            m_buttonPanel.add(m_ok, BorderLayout.WEST);
            m_buttonPanel.add(m_cancel, BorderLayout.EAST);
            
            // Odd rows and columns are 5-pixel gaps. Content goes in column 1: row 1 holds the
            // source choice, row 3 the capture, upload or preview panel, and row 5 the OK/Cancel
            // buttons.
            double[][] size = {{5, -1.0, 5},
                               {5, -2.0, 5, -1.0, 5, -2.0, 5}};
            
            
            setLayout(new TableLayout(size));
            
            add(sourcePanel, "1,1");
            
            // Enter triggers Cancel, so the default key never associates media.
            this.getRootPane().setDefaultButton(m_cancel);
            
            // setSelected does not fire action listeners, so the handler is called directly to
            // place the initial content row. Capture is preferred whenever the device allows it.
            if(m_captureFromDevice.isEnabled()) {
                m_captureFromDevice.setSelected(true);
                ActionEvent evt = new ActionEvent(m_captureFromDevice, 0, "");
                actionPerformed(evt);
            }
            else {
                m_uploadMedia.setSelected(true);
                ActionEvent evt = new ActionEvent(m_uploadMedia, 0, "");
                actionPerformed(evt);
            }
            
            doLayout();
            validate();
            pack();

            // The dialog is centered on p, which must come after pack so the size is known. For
            // example, a 400x300 dialog at p=(500,400) is placed at (300,250). The caller's Point
            // is modified in place.
            p.x -= this.getWidth() / 2;
            p.y -= this.getHeight() / 2;

            this.setLocation(p);
            
            setVisible(true);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == m_cancel) {
                GraphNode graphNode = m_node.getGraphNode();
                // Existing media is deleted only when the last action in this dialog was Stop
                // Capture. A later snapshot or upload clears the flag, so Cancel then leaves the
                // node's media untouched.
                if(graphNode.getGraphMedias().length != 0 && m_didCaptureVideo) {
                    for(GraphMedia media : graphNode.getGraphMedias()) {
                        media.delete();
                    }
                }
                
                setVisible(false);
                dispose();
            }
            else if(e.getSource() == m_startCapture) {
                m_startCapture.setEnabled(false);
                m_stopCapture.setEnabled(true);
                m_takeSnapshot.setEnabled(false);
                
                try {
                    // Old media on the node is removed in one transaction before capture starts.
                    // If that fails, the transaction is rolled back and logged, and the capture
                    // request is still sent.
                    m_graph.getDataAccess().beginTransaction("delete old media");
                    for(GraphMedia media : m_node.getGraphNode().getGraphMedias()) {
                        media.delete();
                    }
                    m_graph.getDataAccess().commit();
                }
                catch (Exception e1) {
                    Log.error(e1);
                    m_graph.getDataAccess().rollback();
                }
                
                PhoneScoutStart start = new PhoneScoutStart();
                start.setDeviceID(m_graph.getDeviceID());
                start.setGraphID(m_graph.getID());
                start.setNodeID(m_node.getGraphNode().getObjectID());
                start.setIsVideoMode(true);
                
                start.send(m_deviceIF);
            }
            else if(e.getSource() == m_stopCapture) {
                // This flag makes OK skip takeSnapshot and makes Cancel delete the node's media.
                m_didCaptureVideo = true;
                
                m_startCapture.setEnabled(true);
                m_stopCapture.setEnabled(false);
                m_takeSnapshot.setEnabled(true);
                
                PhoneScoutStop stop = new PhoneScoutStop();
                stop.setDeviceID(m_graph.getDeviceID());
                stop.setGraphID(m_graph.getID());
                
                stop.send(m_deviceIF);
                
                // The preview shows the device's currently visible image, recorded as jpg.
                m_image = m_deviceIF.getImageManager().getVisibleImage().getBufferedImage();
                m_imageType = "jpg";
                
                Set<GraphNode> nodes = new HashSet<GraphNode>();
                
                nodes.add(m_node.getGraphNode());
                
                // Reloads this node synchronously, so its media list matches the stored state
                // before Cancel or OK reads it.
                GraphLoadManager.getGraphLoadManager(m_graph.getDataAccess()).reloadGraphNodesSync(nodes, true);
                
                // Container.remove does nothing if the panel is not present, so these swaps are
                // safe in any state.
                remove(m_capturePanel);
                add(m_previewPanel, "1,3");
                add(m_buttonPanel, "1,5");
            }
            else if(e.getSource() == m_takeSnapshot) {
                m_didCaptureVideo = false;
                
                m_startCapture.setEnabled(!m_deviceIF.getIsPhoneScoutEnabled());
                m_stopCapture.setEnabled(false);
                m_takeSnapshot.setEnabled(true);
                
                m_image = m_deviceIF.getImageManager().getVisibleImage().getBufferedImage();
                m_imageType = "jpg";
                
                remove(m_capturePanel);
                add(m_previewPanel, "1,3");
                add(m_buttonPanel, "1,5");
            }
            else if(e.getSource() == m_uploadMedia) {
                // The file chooser panel is built once and reused. On later selections it is
                // removed first and then re-added below.
                if (m_uploadPanel == null) {
                    m_uploadPanel = new JPanel();
    
                    JFileChooser fileChooser = new JFileChooser() {
                        
                        @Override
                        public void approveSelection() {
                            File file = this.getSelectedFile();
                            // A selected name with no dot is rejected. Returning without calling
                            // super keeps the chooser open for another pick.
                            int dotPlace = file.getAbsolutePath().lastIndexOf('.');
                            if (dotPlace < 0) {
                                m_parent.getMainFrame().getDialogCommon().errorMessage("Associate Media",
                                        "Invalid extension for selected file");
                                Log.error("Invalid extension for selected file");
                                return;
                            }
                            
                            try {
                                m_image = ImageIO.read(file);
                                m_imageType = file.getAbsolutePath().substring(dotPlace+1);
                                // Only the exact lowercase extension "jpeg" is mapped to
                                // MSG_COMPONENT_JPG. Other extensions are kept as typed, since the
                                // comparison is case-sensitive.
                                if(m_imageType.equals("jpeg")) {
                                    m_imageType = Messages.MSG_COMPONENT_JPG;
                                }
                            }
                            catch (IOException e) {
                                Log.error(e);
                                return;
                            }
                            
                            // An image exactly matching either the open or the closed LCD size is
                            // kept as read.
                            Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_deviceIF.getDevice());
                            Dimension screenSizeClosed = DeviceImageUtils.getLcdImageSizeClosed(m_deviceIF.getDevice());
                            
                            int openW = screenSize.width;
                            int openH = screenSize.height;
                            
                            int closedW = screenSizeClosed.width;
                            int closedH = screenSizeClosed.height;
                            
                            // images matching neither screen size are centered on a black canvas of the open size
                            if((m_image.getWidth() != openW ||
                                m_image.getHeight() != openH) &&
                               (m_image.getWidth() != closedW ||
                                m_image.getHeight() != closedH)) {
                                
                                BufferedImage imageToResize = m_image;
                                
                                m_image = new BufferedImage(openW, openH, BufferedImage.TYPE_INT_RGB);
                                // The new canvas is TYPE_INT_RGB with no alpha channel, so even a
                                // PNG upload is recorded as jpg.
                                m_imageType = "jpg";
                                
                                // Negative offsets crop instead of pad. With an open size of
                                // 240x320, a 200x300 image gives offsets (20,10) and is padded; a
                                // 300x400 image gives (-30,-40), so the canvas copies source
                                // pixels from (30,40) onward. Integer division truncates toward
                                // zero, so an odd difference leaves the extra pixel on the right
                                // or bottom.
                                int xdiff = (openW - imageToResize.getWidth()) / 2;
                                int ydiff = (openH - imageToResize.getHeight()) / 2;
                                
                                for(int y = 0; y < openH; y++) {
                                    for(int x = 0; x < openW; x++) {
                                        if(x >= xdiff &&
                                           y >= ydiff &&
                                           x < imageToResize.getWidth() + xdiff &&
                                           y < imageToResize.getHeight() + ydiff) {
                                            
                                            m_image.setRGB(x, y, imageToResize.getRGB(x - xdiff, y - ydiff));
                                        }
                                        else {
                                            // Pixels outside the copied image are set to 0, which
                                            // is black.
                                            m_image.setRGB(x, y, 0);
                                        }
                                    }
                                }
                            }
                            
                            // The chooser is swapped for the preview and buttons.
                            // super.approveSelection is never called, so the chooser does not
                            // close itself.
                            AssociateMediaDialog.this.remove(m_uploadPanel);
                            AssociateMediaDialog.this.add(m_previewPanel, "1,3");
                            AssociateMediaDialog.this.add(m_buttonPanel, "1,5");
                            
                            // An upload supersedes any earlier video capture, so OK stores this
                            // image and Cancel keeps existing media.
                            m_didCaptureVideo = false;
                            
                            AssociateMediaDialog.this.validate();
                            AssociateMediaDialog.this.repaint();
                        }
                        
                        @Override
                        public void cancelSelection() {
                            // Cancelling the chooser closes the whole dialog, using the same media
                            // rule as the Cancel button.
                            GraphNode graphNode = m_node.getGraphNode();
                            if(graphNode.getGraphMedias().length != 0 && m_didCaptureVideo) {
                                for(GraphMedia media : graphNode.getGraphMedias()) {
                                    media.delete();
                                }
                            }
                            
                            AssociateMediaDialog.this.setVisible(false);
                            AssociateMediaDialog.this.dispose();
                        }
                    };
                    
                    // Only JPEG and PNG files can be chosen. The all-files filter is removed and
                    // JPEG is preselected.
                    FileFilter jpegFilter = new SimpleFileFilter(new String[] { "jpg", "jpeg" }, "JPEG (*.jpg, *.jpeg)");
                    FileFilter pngFilter = new SimpleFileFilter(new String[] { "png" }, "PNG (*.png)");
    
                    fileChooser.addChoosableFileFilter(jpegFilter);
                    fileChooser.addChoosableFileFilter(pngFilter);
                    fileChooser.setAcceptAllFileFilterUsed(false);
                    fileChooser.setFileFilter(jpegFilter);
    
                    m_uploadPanel.add(fileChooser);
                    
                }
                else {
                    remove(m_uploadPanel);
                }
                
                remove(m_previewPanel);
                remove(m_capturePanel);
                remove(m_buttonPanel);
                
                
                add(m_uploadPanel, "1,3");
            }
            else if(e.getSource() == m_captureFromDevice) {
                remove(m_previewPanel);
                remove(m_capturePanel);
                remove(m_buttonPanel);
                
                if (m_uploadPanel != null) {
                    remove(m_uploadPanel);
                }
                
                add(m_capturePanel, "1,3");
            }
            else if (e.getSource() == m_ok) {
                String errorMsg = null;
                GraphNode graphNode = m_node.getGraphNode();
                
                if (errorMsg != null) {
                    final String finalErrorMsg = errorMsg;
                    SwingUtilities.invokeLater(new Runnable() {
    
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(AssociateMediaDialog.this, finalErrorMsg);
                        }
                    });
                    return;
                }
                
                // After a video capture nothing more is passed on here. For a snapshot or upload,
                // the previewed image and its type go to takeSnapshot. OK only appears together
                // with the preview, so m_image is set by then.
                if(!m_didCaptureVideo) {
                    takeSnapshot(graphNode, m_deviceIF, m_image, m_imageType);
                }
                
                setVisible(false);
                dispose();
            }
            
            // Every action ends with a relayout and pack, so the dialog resizes to fit whichever
            // content row is now shown.
            doLayout();
            validate();
            repaint();
            pack();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }
}
