/*
 * Turns captured frames into stored images and builds the media records that hold them on a graph
 * node. toBufferedImage extracts a frame's image, and saveImage encodes and stores it once per
 * checksum, returning a path that createNewMediaFrame records on a frame.
 * createGraphMediaAnimation replaces a node's media with a single animation media whose lcdIndex
 * comes from the sampled orientation, and getOrientation maps such an index back. deepCloneMedia
 * copies a media with its chain of animations and frames onto another node. The checksum-to-path
 * map is static and synchronized, so all callers in the process share it.
 */
package com.mc.phonescout.common.helpers;

import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.FrameData;
import com.mc.common.ensemble.PhoneImageState;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MediaAssociationHelper
{
    /**
     * Remembers the path each checksum was saved under; an entry is added only after a successful
     * save and is never removed.
     */
    private static final Map<Long, String> m_filepaths = Collections.synchronizedMap (new HashMap<Long, String>());

    /**
     * Convert a buffered image into an int[][] array of pixels, indexed by row (y) and column (x).
     */
    public static int[][] toImageData (BufferedImage image) 
    {
        if (image == null)
            throw new IllegalArgumentException ("No image specified");

        // Row-major: the first index is y and the second is x, so imageData[2][5] holds the pixel
        // at x=5, y=2 as a packed ARGB int from getRGB.
        int [][] imageData = new int[image.getHeight()][image.getWidth()];
        for (int i=0; i< image.getHeight(); i++)
        {
            for (int j=0; j< image.getWidth(); j++)
            {
                imageData [i][j] = image.getRGB (j, i);
            }
        }
        return imageData;
    }

    public static BufferedImage rotateIfRequired (BufferedImage bufferedImage,PhoneImageState sampledState,DeviceIF device)
    {
        // The image is used as delivered, without rotation
        return bufferedImage;
    }
    
    /**
     * Returns null both for null frame data and for frames with no video.
     */
    public static BufferedImage toBufferedImage (FrameData frameData)
    {
        if ((frameData == null) || (!frameData.videoPresent()))
            return null;

        return frameData.getImage().getBufferedImage();
    }

    /**
     * A checksum seen before returns its cached path without encoding or writing anything, even if
     * fileType or mediaFolderLocation differ from the first call. Otherwise the image is encoded
     * with ImageIO into memory and saved through ImageCache under folder\checksum.type; for
     * example, checksum 42 and "png" give folder\42.png.
     */
    public static String saveImage (BufferedImage image, long checksum, 
                                    String fileType, DataAccess dataAccess, String mediaFolderLocation)
    {
        if (image == null)
            throw new IllegalArgumentException ("No image specified");
        if (dataAccess == null)
            throw new IllegalArgumentException ("No data access specified");
        if (fileType == null)
            throw new IllegalArgumentException ("No file type specified");
        if (mediaFolderLocation == null)
            throw new IllegalArgumentException ("No media folder location specified");

        String filePath = m_filepaths.get (checksum);
        if (filePath == null)
        {
            filePath = mediaFolderLocation + "\\" + checksum + "." + fileType;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try
            {
                ImageIO.write (image, fileType, stream);
                Log.debug3 ("Media association helper", "Saving new image (" + filePath + ") in local cache and access server");
                ImageCache.saveImage (filePath, dataAccess, stream.toByteArray());
                // The path is cached only after ImageCache.saveImage returns, so a failed save
                // leaves no entry and a later call with the same checksum tries again.
                m_filepaths.put (checksum, filePath);
            }
            catch (Exception e)
            {
                // The failure is logged and passed on to the caller, so no path is returned.
                Log.error ("Unable to save image with checksum " + checksum, e);
                throw new RuntimeException ("Unable to save image with checksum " + checksum, e);
            }

        }
        return filePath;
    }

    /**
     * The checksum is stored as its decimal string. Sleep time is whole milliseconds per frame,
     * 1000 / frameRate with integer division: 30 fps gives 33 ms, and a frameRate of zero or less
     * leaves it unset.
     */
    public static GraphMediaFrame createNewMediaFrame (GraphNode node, GraphMediaAnimation animation, 
                                                       int order, long checksum, String filePath, int frameRate)
    {
        GraphMediaFrame newFrame = node.newGraphMediaFrame();
        newFrame.setGraphMediaAnimation (animation);

        newFrame.setFrameOrder (order);
        newFrame.setChecksum ("" + checksum);
        newFrame.setFilePath (filePath);

        if (frameRate > 0)
            newFrame.setSleepTime (1000 / frameRate);
        return newFrame;
    }

    public static GraphMediaAnimation createGraphMediaAnimation (GraphNode node, PhoneImageState sampledImageState)
    {
        int lcdIndex = getLCDIndex (sampledImageState);
        return createGraphMediaAnimation (node, lcdIndex);
    }

    /**
     * Deletes every media already on the node first, so afterwards the node holds only the new
     * "animation" media, with one animation whose loop count is 1 and no frames yet.
     */
    public static GraphMediaAnimation createGraphMediaAnimation (GraphNode node, int lcdIndex)
    {
        if (node == null)
            throw new IllegalArgumentException ("No node specified");

        if (node.getGraphMedias() != null)
        {
            for (GraphMedia oldMedia : node.getGraphMedias()) 
            {
                oldMedia.delete();
            }
        }

        GraphMedia newMedia = node.newGraphMedia();
        newMedia.setGraphMediaTypeID ("animation");
        newMedia.setGraphNode (node);
        newMedia.setLcdIndex (lcdIndex);

        GraphMediaAnimation newAnimation = node.newGraphMediaAnimation();
        newAnimation.setGraphMedia (newMedia);
        newAnimation.setLoopCount (1);
        return newAnimation;
    }

    /**
     * Offsets the orientation's net ID by 5, so a net ID of 1 gives lcdIndex 6.
     */
    private static int getLCDIndex (PhoneImageState sampledImageState)
    {
        int lcdIndex = 5 + sampledImageState.getOrientation().getNetID();
        return lcdIndex;
    }

    /**
     * Indexes of 5 and up map back through Orientation.values() at lcdIndex - 5, so 6 gives
     * values()[1]; 2 and 4 give CLOSED_VERTICAL, and every other index below 5 gives OPEN.
     */
    public static Orientation getOrientation (int lcdIndex) 
    {
        if (lcdIndex >= 5)
            return Orientation.values()[lcdIndex - 5];
        else if (lcdIndex == 4 || lcdIndex == 2)
            return Orientation.CLOSED_VERTICAL;
        else
            return Orientation.OPEN;
    }

    /**
     * Returns null for null input. The copied frames share the old frames' file paths and
     * checksums, so the stored images are referenced, not duplicated.
     */
    public static GraphMedia deepCloneMedia (GraphMedia oldMedia, GraphNode destination ) 
    {
        if (oldMedia != null)
        {
            GraphMedia newMedia = destination.newGraphMedia();
            newMedia.setGraphMediaTypeID (oldMedia.getGraphMediaTypeID());
            newMedia.setLcdIndex (oldMedia.getLcdIndex());

            GraphMediaAnimation[] oldAnimations = PhoneScoutUtils.getOrderedAnimations (oldMedia);
            List<GraphMediaAnimation> newAnimations = new ArrayList<GraphMediaAnimation>(oldAnimations.length);

            // Walk backwards so each new animation can link to the one that follows it
            for (int i=oldAnimations.length-1; i>=0; i--)  
            {
                // For ordered animations A, B, C the loop makes C' first, then B' with next set to
                // C', then A' with next set to B', rebuilding the same chain; newAnimations
                // therefore ends up in reverse order.
                GraphMediaAnimation oldAnimation = oldAnimations[i];
                GraphMediaAnimation newAnimation = destination.newGraphMediaAnimation();
                newAnimation.setGraphMedia (newMedia);
                newAnimation.setLoopCount (oldAnimation.getLoopCount());
                if (!newAnimations.isEmpty())
                    newAnimation.setNextGraphMediaAnimation (newAnimations.get (newAnimations.size() - 1));
                newAnimations.add (newAnimation);

                // Each copied frame keeps its order and sleep time and is attached to both the new
                // animation and the new media.
                for (GraphMediaFrame oldFrame : oldAnimation.getGraphMediaFrames())
                {
                    GraphMediaFrame newFrame = destination.newGraphMediaFrame();
                    newFrame.setGraphMediaAnimation (newAnimation);
                    newFrame.setGraphMedia (newMedia);

                    newFrame.setFilePath (oldFrame.getFilePath());
                    newFrame.setChecksum (oldFrame.getChecksum());
                    newFrame.setFrameOrder (oldFrame.getFrameOrder());
                    newFrame.setSleepTime (oldFrame.getSleepTime());
                }
            }
            return newMedia;
        }
        return null;
    }
}
