/*
 * Action that writes graph media frames to PNG files. execute asks for a folder when exporting
 * several frames, or for a file name when exporting one. It then loads each frame's image through
 * the image cache and hands it to saveBufferedImage, which asks before overwriting and reports
 * failures. Subclasses can supply frames by overriding getFramesToExport, and getFrames collects
 * all frames of a node's media.
 */
package com.mc.phonescout.common.actions;

import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.common.util.file.SimpleFileFilter;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.managers.PhonescoutContext;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ExportNodeFrames extends PhonescoutActionBase {
    
    private static final long serialVersionUID = 1L;
    
    protected final int m_nodeId;
    protected final Set<GraphMediaFrame> m_frames;
    
    /**
     * Static, so the last folder is shared by every instance and reused as the dialog's starting
     * folder.
     */
    private static File s_lastDirectory = null; // Let's remember the last directory user used to export frame(s) into
    
    /**
     * Starts with no frames, so execute returns at once unless a subclass overrides
     * getFramesToExport.
     */
    public ExportNodeFrames(PhonescoutContext context) {
        this(context, 0, null);
    }
    
    public ExportNodeFrames(PhonescoutContext context, int nodeId, Set<GraphMediaFrame> frames) {
        super(context, Messages.MSG_COMPONENT_EXPORT_MEDIA, null);
        m_nodeId = nodeId;
        m_frames = frames;
    }

    @Override
    protected void execute(ActionEvent e) throws Exception {
        
        Set<GraphMediaFrame> frames = getFramesToExport();
        // With nothing to export, no dialog is shown.
        if (frames == null || frames.isEmpty()) {
            return;
        }
        JFileChooser fileChooser = new JFileChooser();
        // Several frames need a folder because each gets a generated name; a single frame lets the
        // user pick the file name.
        if (frames.size() > 1) {
            fileChooser.setDialogTitle(Messages.MSG_COMPONENT_SELECT_FOLDER_TO_EXPORT_FRAMES_INTO_2);
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        else {
            fileChooser.setDialogTitle(Messages.MSG_COMPONENT_SELECT_FRAME_NAME_AND_LOCATION_2);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(true);
        
        fileChooser.addChoosableFileFilter(new SimpleFileFilter(new String[] { "png" }, Messages.MSG_COMPONENT_PNG_IMAGE));
        
        if (s_lastDirectory != null) {
            fileChooser.setCurrentDirectory(s_lastDirectory);
        }
        
        int result = fileChooser.showDialog(m_context.getMainFrame(), Messages.MSG_COMPONENT_OK_24);
        if (result == JFileChooser.APPROVE_OPTION) {
            // Remembered only when the dialog is approved; cancelling keeps the previous folder.
            s_lastDirectory = fileChooser.getCurrentDirectory();
            if (frames.size() == 1) {
                GraphMediaFrame frame = frames.iterator().next();
                BufferedImage image = ImageCache.loadImage(frame.getFilePath(), m_context.getDataAccess()).getBufferedImage();
                String fileName = fileChooser.getSelectedFile().getName();
                // The extension is stripped case-insensitively because saveBufferedImage appends
                // ".png"; e.g. "shot.PNG" is saved as "shot.png" in the chosen file's parent
                // folder.
                if (fileName != null && fileName.toLowerCase().endsWith(".png")) {
                    fileName = fileName.substring(0, fileName.length() - 4);
                }
                saveBufferedImage(image, fileName != null ? fileName : defaultFrameName(frame), 
                        fileChooser.getSelectedFile().getParent());
            }
            else {
                // Iteration order is whatever the supplied set gives; generated names stay apart
                // as long as frames differ in media node id or order number.
                for (GraphMediaFrame frame : frames) {
                    BufferedImage image = ImageCache.loadImage(frame.getFilePath(), m_context.getDataAccess()).getBufferedImage();
                    String fileName = defaultFrameName(frame);
                    saveBufferedImage(image, fileName, fileChooser.getSelectedFile().getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * Builds the media's node id, or "Frame" when there is no media, then a dash and the frame
     * order padded to eight digits: node 42, order 7 gives "42-00000007".
     */
    private String defaultFrameName(GraphMediaFrame frame) {
        GraphMedia media = frame.getGraphMedia();
        return (String.valueOf(media != null ? media.getGraphNodeID() : "Frame") + "-" + String.format("%08d", frame.getFrameOrder()));
    }
    
    protected Set<GraphMediaFrame> getFramesToExport() {
        return m_frames;
    }
    
    protected int getNodeId() {
        return m_nodeId;
    }
    
    /**
     * Saves a buffered image to a local PNG file
     * 
     * @param image
     * @param name
     * @param directory
     */
    private void saveBufferedImage(BufferedImage image, String name, String directory) {
        String fileFormat = "png";
        File file = new File(directory + File.separator + name + "." + fileFormat);
        // Declining the overwrite prompt skips only this frame; in the multi-frame loop the
        // remaining frames are still written.
        if (file.exists()) {
            int response = JOptionPane.showConfirmDialog (m_context.getMainFrame(), 
                    Messages.MSG_COMPONENT_OVERWRITE_EXISTING_FILE_4 + " (" + file.getName() + ")?", 
                    Messages.MSG_COMPONENT_OVERWRITE_FILE,
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (response != JOptionPane.OK_OPTION) {
                return;
            }
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            ImageIO.write(image, fileFormat, outputStream);
        }
        catch (Exception e) {
            Log.error("Unable to export frames to file: \"" + file.getAbsolutePath() + "\": " + e.getMessage(), e);
            JOptionPane.showMessageDialog(m_context.getMainFrame(), 
                    Messages.MSG_COMPONENT_UNABLE_TO_EXPORT_FRAMES_TO_FOLDER + "\"" + file.getAbsolutePath() + "\"", 
                    Messages.MSG_COMPONENT_EDIT_FRAMES, JOptionPane.ERROR_MESSAGE);
        }
        finally {
            // The stream is closed even after a write failure, and a close error is only logged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException e) {
                Log.error("Unable to close stream for file: \"" + file.getAbsolutePath() + "\": " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Returns the set of frames which belong to the media of the supplied node.
     * 
     * @param nodeController
     * 
     * @return The set of frames which belong to the supplied node
     */
    protected static Set<GraphMediaFrame> getFrames(NodeController nodeController) {
        // A node without media yields an empty set; the frames come back ordered, but the HashSet
        // does not keep that order.
        Set<GraphMediaFrame> result = new HashSet<GraphMediaFrame>();
        GraphMedia media = PhoneScoutUtils.getMedia(nodeController.getGraphNode());
        if (media != null) {
            GraphMediaFrame[] nodeFrames = PhoneScoutUtils.getOrderedFrames(media);
            result.addAll(Arrays.asList(nodeFrames));
        }
        return result;
    }
}
