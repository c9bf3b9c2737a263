// Replacement for the host's PhoneScout helpers: only the members this project calls.
package com.mc.common.ensemble;

import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.DeviceType;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAlert;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphKey;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.KeyDeviceMap;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Graph media, link and virtual key helpers. Key formats: "Touch:x1,y1,x2,y2",
 * "Drag:x1,y1,x2,y2,D" and "Timeout:ms". Key sequences are joined with ";".
 */
public final class PhoneScoutUtils {

	private static final String TOUCH_PREFIX = "Touch:";
	private static final String DRAG_PREFIX = "Drag:";
	private static final String TIMEOUT_PREFIX = "Timeout:";
	private static final String SEQUENCE_SEPARATOR = ";";

	/** Decides on each object cleanUpGraph finds: 1 cleans it up, 2 skips it, 3 cancels. */
	public interface ICleanupManager {
		int verifyCleanup(Object o, String msg);
	}

	private PhoneScoutUtils() {
	}

	/* ---------------- Media ---------------- */

	/** The node's primary media, or its only media, or null. */
	public static GraphMedia getMedia(GraphNode node) {
		final GraphMedia primary = getMedia(node, false);
		return (primary != null) ? primary : getMedia(node, true);
	}

	/** The node's media for the flip state: LCD index 2 or 4 means closed. */
	public static GraphMedia getMedia(GraphNode node, boolean flipClosed) {
		if ((node == null) || (node.getGraphMedias() == null)) {
			return null;
		}
		for (GraphMedia media : node.getGraphMedias()) {
			if ((media != null) && !media.isDeletedObject() && (isClosedLcd(media.getLcdIndex()) == flipClosed)) {
				return media;
			}
		}
		return null;
	}

	public static GraphMedia getMedia(GraphLink link) {
		if ((link == null) || (link.getGraphMedias() == null)) {
			return null;
		}
		for (GraphMedia media : link.getGraphMedias()) {
			if ((media != null) && !media.isDeletedObject()) {
				return media;
			}
		}
		return null;
	}

	/** The media's animations in play order (following the next-animation chain). */
	public static GraphMediaAnimation[] getOrderedAnimations(GraphMedia media) {
		if ((media == null) || (media.getGraphMediaAnimations() == null)) {
			return new GraphMediaAnimation[0];
		}
		final List<GraphMediaAnimation> all = new ArrayList<GraphMediaAnimation>();
		for (GraphMediaAnimation animation : media.getGraphMediaAnimations()) {
			if ((animation != null) && !animation.isDeletedObject()) {
				all.add(animation);
			}
		}
		final Set<GraphMediaAnimation> successors = new HashSet<GraphMediaAnimation>();
		for (GraphMediaAnimation animation : all) {
			if (animation.getNextGraphMediaAnimation() != null) {
				successors.add(animation.getNextGraphMediaAnimation());
			}
		}
		final List<GraphMediaAnimation> result = new ArrayList<GraphMediaAnimation>();
		for (GraphMediaAnimation head : all) {
			GraphMediaAnimation current = successors.contains(head) ? null : head;
			while ((current != null) && all.contains(current) && !result.contains(current)) {
				result.add(current);
				current = current.getNextGraphMediaAnimation();
			}
		}
		for (GraphMediaAnimation animation : all) {
			if (!result.contains(animation)) {
				result.add(animation);
			}
		}
		return result.toArray(new GraphMediaAnimation[result.size()]);
	}

	/** All frames of the media: its animations' frames in play order, or its own frames. */
	public static GraphMediaFrame[] getOrderedFrames(GraphMedia media) {
		if (media == null) {
			return new GraphMediaFrame[0];
		}
		final List<GraphMediaFrame> result = new ArrayList<GraphMediaFrame>();
		for (GraphMediaAnimation animation : getOrderedAnimations(media)) {
			result.addAll(Arrays.asList(getOrderedFrames(animation)));
		}
		if (result.isEmpty()) {
			result.addAll(sortFrames(media.getGraphMediaFrames()));
		}
		return result.toArray(new GraphMediaFrame[result.size()]);
	}

	public static GraphMediaFrame[] getOrderedFrames(GraphMediaAnimation animation) {
		if (animation == null) {
			return new GraphMediaFrame[0];
		}
		final List<GraphMediaFrame> result = sortFrames(animation.getGraphMediaFrames());
		return result.toArray(new GraphMediaFrame[result.size()]);
	}

	public static GraphMediaFrame getLastFrame(GraphMedia media) {
		final GraphMediaFrame[] frames = getOrderedFrames(media);
		return (frames.length > 0) ? frames[frames.length - 1] : null;
	}

	/** Milliseconds the node's media plays: each animation's frame sleep times times its loop count. */
	public static long getTotalAnimationTime(GraphNode node) {
		long total = 0;
		for (GraphMediaAnimation animation : getOrderedAnimations(getMedia(node))) {
			long animationTime = 0;
			for (GraphMediaFrame frame : getOrderedFrames(animation)) {
				animationTime += Math.max(0, frame.getSleepTime());
			}
			total += animationTime * Math.max(1, animation.getLoopCount());
		}
		return total;
	}

	/* ---------------- Links ----------------
	 * Links are read from the data model on each call, so the track methods have nothing to do.
	 */

	public static Set<GraphLink> getSourceGraphLinks(GraphNode node) {
		final Set<GraphLink> result = new LinkedHashSet<GraphLink>();
		if ((node != null) && (node.getSourceGraphLinks() != null)) {
			for (GraphLink link : node.getSourceGraphLinks()) {
				if ((link != null) && !link.isDeletedObject()) {
					result.add(link);
				}
			}
		}
		return result;
	}

	/** The links of any graph that lead to the node. */
	public static Collection<GraphLink> getDestinationGraphLinks(GraphNode node) {
		final Set<GraphLink> result = new LinkedHashSet<GraphLink>();
		if (node != null) {
			for (DataObject object : node.getDataAccess().getTrackingObjects(GraphLink.class)) {
				final GraphLink link = (GraphLink) object;
				if (!link.isDeletedObject() && (link.getDestinationGraphNode() == node)) {
					result.add(link);
				}
			}
		}
		return result;
	}

	public static Collection<GraphCommonLink> getCommonGraphLinks(Graph graph) {
		final Set<GraphCommonLink> result = new LinkedHashSet<GraphCommonLink>();
		if (graph != null) {
			for (DataObject object : graph.getDataAccess().getTrackingObjects(GraphCommonLink.class)) {
				final GraphCommonLink link = (GraphCommonLink) object;
				if (!link.isDeletedObject() && (link.getGraph() == graph)) {
					result.add(link);
				}
			}
		}
		return result;
	}

	public static void trackLink(GraphLink link) {
	}

	public static void untrackLink(GraphLink link) {
	}

	public static void trackCommonLink(GraphCommonLink link) {
	}

	public static void untrackCommonLink(GraphCommonLink link) {
	}

	public static void buildLinkMaps(GraphNode firstNode) {
	}

	/* ---------------- Virtual keys ---------------- */

	public static boolean isTouchScreenLink(String vKey) {
		return (vKey != null) && vKey.startsWith(TOUCH_PREFIX) && (parseInts(vKey.substring(TOUCH_PREFIX.length()), 4) != null);
	}

	public static boolean isTouchScreenDragLink(String vKey) {
		if ((vKey == null) || !vKey.startsWith(DRAG_PREFIX)) {
			return false;
		}
		final String body = vKey.substring(DRAG_PREFIX.length());
		final int last = body.lastIndexOf(',');
		return (last > 0) && (parseInts(body.substring(0, last), 4) != null) && (last < body.length() - 1);
	}

	/** (x1, y1, x2-x1, y2-y1) of a Touch or Drag key, or null. */
	public static Rectangle getTouchScreenRegion(String vKey) {
		int[] v = null;
		if (isTouchScreenLink(vKey)) {
			v = parseInts(vKey.substring(TOUCH_PREFIX.length()), 4);
		} else if (isTouchScreenDragLink(vKey)) {
			final String body = vKey.substring(DRAG_PREFIX.length());
			v = parseInts(body.substring(0, body.lastIndexOf(',')), 4);
		}
		return (v == null) ? null : new Rectangle(v[0], v[1], v[2] - v[0], v[3] - v[1]);
	}

	public static String getTouchScreenVKey(Rectangle region) {
		return TOUCH_PREFIX + region.x + "," + region.y + "," + (region.x + region.width) + "," + (region.y + region.height);
	}

	/** The direction part (N, S, E, W, NE, NW, SE or SW) of a Drag key, or null. */
	public static String getTouchScreenDragDirection(String vKey) {
		if (!isTouchScreenDragLink(vKey)) {
			return null;
		}
		return vKey.substring(vKey.lastIndexOf(',') + 1).trim();
	}

	public static boolean isTimeoutLink(String vKey) {
		return (vKey != null) && vKey.startsWith(TIMEOUT_PREFIX) && (parseInts(vKey.substring(TIMEOUT_PREFIX.length()), 1) != null);
	}

	/** The milliseconds of a Timeout key, 0 for any other key. */
	public static int getTimeoutPeriod(String vKey) {
		return isTimeoutLink(vKey) ? parseInts(vKey.substring(TIMEOUT_PREFIX.length()), 1)[0] : 0;
	}

	/* ---------------- Key sequences ---------------- */

	public static String buildKeySequence(GraphKey[] keys) {
		final List<String> names = new ArrayList<String>();
		if (keys != null) {
			for (GraphKey key : keys) {
				names.add(key.getKeyVirtualID());
			}
		}
		return buildKeySequence(names.toArray(new String[names.size()]));
	}

	public static String buildKeySequence(String[] keys) {
		final StringBuilder result = new StringBuilder();
		if (keys != null) {
			for (String key : keys) {
				if (result.length() > 0) {
					result.append(SEQUENCE_SEPARATOR);
				}
				result.append(key);
			}
		}
		return result.toString();
	}

	public static String buildBackToRootSequence(String[] keys) {
		return buildKeySequence(keys);
	}

	public static Iterable<String> breakDownKeySequence(String sequence) {
		final List<String> result = new ArrayList<String>();
		if (sequence != null) {
			for (String key : sequence.split(SEQUENCE_SEPARATOR)) {
				if (key.trim().length() > 0) {
					result.add(key.trim());
				}
			}
		}
		return result;
	}

	public static Iterable<String> breakDownBackToRootSequence(String sequence) {
		return breakDownKeySequence(sequence);
	}

	/** True when every key of the sequence is one of the device's keys or a touch, drag or timeout key. */
	public static boolean validateKeySequence(Device device, String sequence) {
		final Set<String> deviceKeys = new HashSet<String>();
		if ((device != null) && (device.getKeyDeviceMaps() != null)) {
			for (KeyDeviceMap map : device.getKeyDeviceMaps()) {
				deviceKeys.add(map.getKeyVirtualID());
			}
		}
		for (String key : breakDownKeySequence(sequence)) {
			if (!deviceKeys.contains(key) && !isTouchScreenLink(key) && !isTouchScreenDragLink(key) && !isTimeoutLink(key)) {
				return false;
			}
		}
		return true;
	}

	/** Orders keys as they were created, which is their key order. */
	public static Comparator<GraphKey> getKeyComparator() {
		return new Comparator<GraphKey>() {
			@Override
			public int compare(GraphKey a, GraphKey b) {
				return Integer.compare(a.getObjectID(), b.getObjectID());
			}
		};
	}

	public static Comparator<GraphAlert> getAlertComparator() {
		return new Comparator<GraphAlert>() {
			@Override
			public int compare(GraphAlert a, GraphAlert b) {
				final int byReason = String.valueOf(a.getReasonCode()).compareTo(String.valueOf(b.getReasonCode()));
				if (byReason != 0) {
					return byReason;
				}
				final int byType = String.valueOf(a.getDataObjectType()).compareTo(String.valueOf(b.getDataObjectType()));
				return (byType != 0) ? byType : Integer.compare(a.getDataObjectID(), b.getDataObjectID());
			}
		};
	}

	/**
	 * Alerts are written by the server's crawler; there is no crawler here, so nothing is added.
	 */
	public static void generateAlerts(Graph graph) {
	}

	/**
	 * Offers each link without a destination and each node other than the root that no link
	 * reaches and that has no links of its own; what the manager accepts is deleted.
	 */
	public static void cleanUpGraph(Graph graph, ICleanupManager manager) {
		if ((graph == null) || (graph.getGraphNodes() == null)) {
			return;
		}
		final List<Object> candidates = new ArrayList<Object>();
		final List<String> reasons = new ArrayList<String>();
		for (GraphNode node : graph.getGraphNodes()) {
			for (GraphLink link : getSourceGraphLinks(node)) {
				if ((link.getDestinationGraphNode() == null) || link.getDestinationGraphNode().isDeletedObject()) {
					candidates.add(link);
					reasons.add("Link " + link.getKeyVirtualID() + " has no destination. Remove it?");
				}
			}
			if ((node != graph.getRootGraphNode()) && getSourceGraphLinks(node).isEmpty() && getDestinationGraphLinks(node).isEmpty()) {
				candidates.add(node);
				reasons.add("Node " + node.getID() + " is not linked. Remove it?");
			}
		}
		for (int i = 0; i < candidates.size(); i++) {
			final int answer = manager.verifyCleanup(candidates.get(i), reasons.get(i));
			if (answer == 3) {
				return;
			}
			if (answer == 1) {
				graph.getDataAccess().beginTransaction("clean up graph");
				try {
					if (candidates.get(i) instanceof GraphLink) {
						((GraphLink) candidates.get(i)).delete();
					} else {
						((GraphNode) candidates.get(i)).delete();
					}
					graph.getDataAccess().commit();
				} catch (RuntimeException e) {
					graph.getDataAccess().rollback();
					throw e;
				}
			}
		}
	}

	/** True when the image has the device type's screen size turned by 90 degrees. */
	public static boolean isImageRotated(BufferedImage image, Device device, boolean open) {
		if ((image == null) || (device == null) || (device.getDeviceType() == null)) {
			return false;
		}
		final DeviceType type = device.getDeviceType();
		final int width = open ? type.getScreenWidth() : type.getScreenWidthClosed();
		final int height = open ? type.getScreenHeight() : type.getScreenHeightClosed();
		return (width != height) && (image.getWidth() == height) && (image.getHeight() == width);
	}

	/* ---------------- Checksum ---------------- */

	/**
	 * A hash of the pixels in the region (the whole image when null); the same pixels give the same
	 * value. When rawData is given, it is filled with the image's ARGB pixels, [row][column].
	 */
	public static long calculateRegionalChecksum(int[][] rawData, BufferedImage image, Rectangle region) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		if (rawData != null) {
			for (int y = 0; (y < height) && (y < rawData.length); y++) {
				System.arraycopy(pixels, y * width, rawData[y], 0, Math.min(width, rawData[y].length));
			}
		}
		final Rectangle area = (region == null) ? new Rectangle(0, 0, width, height) : region.intersection(new Rectangle(0, 0, width, height));
		long checksum = 1125899906842597L;
		checksum = 31 * checksum + area.width;
		checksum = 31 * checksum + area.height;
		for (int y = area.y; y < area.y + area.height; y++) {
			for (int x = area.x; x < area.x + area.width; x++) {
				checksum = 31 * checksum + pixels[y * width + x];
			}
		}
		return checksum;
	}

	/* ---------------- Internal ---------------- */

	private static boolean isClosedLcd(int lcdIndex) {
		return (lcdIndex == 2) || (lcdIndex == 4);
	}

	private static List<GraphMediaFrame> sortFrames(GraphMediaFrame[] frames) {
		final List<GraphMediaFrame> result = new ArrayList<GraphMediaFrame>();
		if (frames != null) {
			for (GraphMediaFrame frame : frames) {
				if ((frame != null) && !frame.isDeletedObject()) {
					result.add(frame);
				}
			}
		}
		result.sort(new Comparator<GraphMediaFrame>() {
			@Override
			public int compare(GraphMediaFrame a, GraphMediaFrame b) {
				return Integer.compare(a.getFrameOrder(), b.getFrameOrder());
			}
		});
		return result;
	}

	/** The comma separated integers of text, or null when there are not exactly count of them. */
	private static int[] parseInts(String text, int count) {
		final String[] parts = text.split(",", -1);
		if (parts.length != count) {
			return null;
		}
		final int[] result = new int[count];
		try {
			for (int i = 0; i < count; i++) {
				result[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}
}
