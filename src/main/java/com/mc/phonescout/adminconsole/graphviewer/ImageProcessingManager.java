/*
 * Finds media frames whose pixels inside a rectangle stay within a colour-difference threshold of
 * a reference image, and builds an image with one rectangle pasted in from another. The first
 * findReplaceImages gathers nodes from a graph and, if asked, its parent chain, then passes them
 * to the second. That method loads every ordered frame of each node's media and of the node's
 * links, tests each frame with regionMatches, lets an optional listener confirm or cancel the
 * picks, and reports progress. replaceRegion does not use the search.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ImageProcessingManager {

	/**
	 * 
	 * @param regionCondition - region to compare
	 * @param recursive - also scan the parent graphs, up to a tutorial graph
	 * @return frames that match the target region
	 */
	public static Set<GraphMediaFrame> findReplaceImages(Graph graph, BufferedImage image, Rectangle regionCondition, int threshold, boolean confirm, ImageProcessingListener listener, boolean recursive) {
		Set<GraphNode>nodesSet = new HashSet<GraphNode>();
		Graph currentGraph = graph;
		while (currentGraph != null) {
			GraphNode[] nodes = currentGraph.getGraphNodes();
			nodesSet.addAll(Arrays.asList(nodes));
			// Walking stops when recursive is false, when a graph has no parent, or once a graph
			// of type TUTORIAL has been added; the tutorial graph's own nodes are still included.
			if (!"TUTORIAL".equals(currentGraph.getGraphType()) && recursive) {
				currentGraph = currentGraph.getParentGraph();
			} else {
				currentGraph = null;
			}
		}
		return findReplaceImages(graph, nodesSet, image, regionCondition, threshold, confirm, listener);
	}
	
	/**
	 * Frame images are loaded through the given graph's data access, even for nodes taken from
	 * parent graphs. An empty node collection still sends a final progress of 100 and returns an
	 * empty set.
	 */
	public static Set<GraphMediaFrame> findReplaceImages(Graph graph, Collection<GraphNode> nodes, BufferedImage image, Rectangle regionCondition, int threshold, boolean confirm, ImageProcessingListener listener) {
		Set<GraphMediaFrame> replaceFrames = new HashSet<GraphMediaFrame>();
		if (nodes.size() > 0) {
			int progress = 0;
			for (GraphNode node : nodes) {
				for (GraphMedia media : node.getGraphMedias()) {
					GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(media);
					BufferedImage[] images = new BufferedImage[frames.length]; 
					boolean[] replace = new boolean[frames.length];
					boolean match = false;
					for (int i = 0; i < frames.length; i++) {
						BufferedImage frame = ImageCache.loadImage(frames[i].getFilePath(), graph.getDataAccess()).getBufferedImage();
						images[i] = frame;
						replace[i] = regionMatches(frame, image, regionCondition, threshold);
						if (replace[i]) {
							match = true;
						}
					}
					boolean[] newReplace = replace;
					if (confirm && listener != null && match) {
						// The listener may return an edited mask. A null result throws away
						// everything collected so far, earlier nodes included, and ends the search
						// with an empty set.
						newReplace = listener.confirmImageReplace(node, images, replace);
						if (newReplace == null) { // user cancelled
							return new HashSet<GraphMediaFrame>();
						}
					}
					for (int i = 0; i < newReplace.length && match; i++) {
						if (newReplace[i] && i < frames.length) {
							replaceFrames.add(frames[i]);
						}
					}
				}
				// Frames on the node's links are checked the same way, but the confirmation is
				// given the node rather than the link.
				for (GraphLink link : PhoneScoutUtils.getSourceGraphLinks(node)) {
					for (GraphMedia media : link.getGraphMedias()) {
						GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(media);
						BufferedImage[] images = new BufferedImage[frames.length]; 
						boolean[] replace = new boolean[frames.length];
						boolean match = false;
						for (int i = 0; i < frames.length; i++) {
							BufferedImage frame = ImageCache.loadImage(frames[i].getFilePath(), graph.getDataAccess()).getBufferedImage();
							images[i] = frame;
							replace[i] = regionMatches(frame, image, regionCondition, threshold);
							if (replace[i]) {
								match = true;
							}
						}
						boolean[] newReplace = replace;
						if (confirm && listener != null && match) {
							newReplace = listener.confirmImageReplace(node, images, replace);
							if (newReplace == null) { // user cancelled
								return new HashSet<GraphMediaFrame>();
							}
						}
						for (int i = 0; i < newReplace.length; i++) {
							if (newReplace[i] && i < frames.length) {
								replaceFrames.add(frames[i]);
							}
						}
					}
				}
				// Progress counts 100 per node, so the division gives a percentage: with 4 nodes
				// it reports 100 / 4 = 25 after the first node and 300 / 4 = 75 after the third.
				progress += 100;
				if (listener != null) {
					boolean cont = listener.progressUpdate(progress / nodes.size());
					// A false answer stops the scan and returns the frames found up to this node,
					// unlike a cancelled confirmation, which returns nothing.
					if (!cont) {
						return replaceFrames;
					}
				}
			}
		}
		if (listener != null) {
			listener.progressUpdate(100);
		}
		return replaceFrames;
	}
	
	/**
	 * Reads the same coordinates in both images, so the rectangle must lie inside each, and an
	 * empty rectangle matches. Alpha is dropped by the masks. A pixel's difference is the integer
	 * mean of its red, green and blue gaps, and one pixel above threshold rejects the frame:
	 * (200,100,50) against (190,110,56) gives (10+10+6)/3 = 8, which passes at threshold 8 and
	 * fails at 7.
	 */
	private static boolean regionMatches(BufferedImage target, BufferedImage src, Rectangle regionCondition, int threshold) {
		for (int y = (int) regionCondition.getMinY(); y < regionCondition.getMaxY(); y++) {
			for (int x = (int) regionCondition.getMinX(); x < regionCondition.getMaxX(); x++) {
				int srcC = src.getRGB(x, y);
				int targetC = target.getRGB(x, y);
				int srcR = (srcC >> 16) &0x000000FF;
				int srcG = (srcC >> 8 ) &0x000000FF;
				int srcB = (srcC >> 0) &0x000000FF;
				int targetR = (targetC >> 16) &0x000000FF;
				int targetG = (targetC >> 8 ) &0x000000FF;
				int targetB = (targetC >> 0) &0x000000FF;
				int dif = 0;
				dif += Math.abs(srcR - targetR);
				dif += Math.abs(srcG - targetG);
				dif += Math.abs(srcB - targetB);
				dif /= 3;
				if (dif > threshold) {
					return false;
				}
			}
		} 
		return true;
	}

	/**
	 * Returns a new opaque RGB copy of orig, the same size, in which the selection area is taken
	 * from replace at the same coordinates. Identical source and destination corners mean nothing
	 * is scaled, and transparent pixels of orig come out black.
	 */
	public static BufferedImage replaceRegion(BufferedImage orig, BufferedImage replace, Rectangle selection) {
		BufferedImage newImage = new BufferedImage(orig.getWidth(), orig.getHeight(), BufferedImage.TYPE_INT_RGB);
		newImage.getGraphics().drawImage(orig, 0, 0, Color.BLACK, null);
		newImage.getGraphics().drawImage(
				replace,
				(int)selection.getMinX(), (int)selection.getMinY(), (int) selection.getMaxX(), (int) selection.getMaxY(), // dest
				(int)selection.getMinX(), (int)selection.getMinY(), (int) selection.getMaxX(), (int) selection.getMaxY(), // src
				null);
		return newImage;
	}
}
