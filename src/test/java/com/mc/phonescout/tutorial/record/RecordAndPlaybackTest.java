/*
 * Records a tutorial on the touch phone and plays it back, driving the studio with dispatched
 * mouse events and button clicks and then checking both the graph model and the painted pixels.
 * Each test gets a fresh tutorial from open(), which fills a Tutorial holder that every later
 * helper reads. User steps such as button, key, touch, press and clickNode run their Swing work
 * through onEdt. Checks on the model or the screen are polled with waitFor rather than read once.
 * chain and walk read the recording by following the first outgoing link from the root node, and
 * same compares images pixel by pixel with alpha ignored.
 */
package com.mc.phonescout.tutorial.record;

import static com.mc.phonescout.StudioFixture.find;
import static com.mc.phonescout.StudioFixture.frame;
import static com.mc.phonescout.StudioFixture.onEdt;
import static com.mc.phonescout.StudioFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.device.access.views.device.PhoneButton;
import com.mc.device.access.views.device.image.DeviceImage;
import com.mc.device.access.views.device.image.layers.DeviceKeyInputLayer;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoListPosition;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.phonescout.StudioFixture;
import com.mc.phonescout.common.ui.PhonescoutDeviceImage;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.ui.TutorialStepPanel;
import com.mc.phonescout.tutorial.ui.TutorialTree;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.TutorialViewerPanel;
import com.mc.phonescout.tutorial.ui.TutorialViewerPanelContainer;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.phonescout.tutorial.ui.jgo.TutorialNodeView;
import com.mc.phonescout.tutorial.ui.tree.DeviceWrapper;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/**
 * Recording a tutorial from the phone panel (Start/Stop Listening, Capture Video/Frames) and
 * playing it back on the virtual phone (Virtual/Live radios of the phone panel).
 */
public class RecordAndPlaybackTest
{
   /**
    * Device name that open() matches against the toString of tree items; key() and touch() then
    * press on this device's key layer and screen.
    */
   private static final String PHONE = "Touch Phone";

   /** An open tutorial of the touch phone: its graph, viewer panel, phone image and graph view. */
   private static final class Tutorial
   {
      /**
       * Set once by open() and only read afterwards: the graph is what chain() walks, the panel is
       * searched for buttons, the phone receives key and touch presses, and the view receives node
       * clicks.
       */
      Graph graph;
      TutorialViewerPanel panel;
      PhonescoutDeviceImage phone;
      TutorialGraphView view;
   }

   @Test
   public void listeningTurnsKeysAndTouchesIntoLinkedNodes() throws Exception
   {
      Tutorial t = open();
      AbstractButton listen = button(t, TutorialUIDefines.TEXT_START_LISTENING);
      assertTrue(listen.isEnabled());
      click(listen);
      assertEquals(TutorialUIDefines.TEXT_STOP_LISTENING, listen.getText());
      // Each screen is taken just before the next input, so screens.get(i) is the image node i
      // must hold as its one frame.
      List<BufferedImage> screens = new ArrayList<BufferedImage>();
      screens.add(liveScreen(t));
      key(t, "Up");
      screens.add(liveScreen(t));
      key(t, "Down");
      screens.add(liveScreen(t));
      touch(t, 40, 50, false);
      screens.add(liveScreen(t));
      click(listen);
      assertEquals(TutorialUIDefines.TEXT_START_LISTENING, listen.getText());

      // Three inputs give three links and so four nodes; chain also waits until every node has at
      // least one frame.
      List<GraphNode> nodes = chain(t, 4);
      int r = TutorialConfiguration.getInstance().getTouchscreedAreaRadius();
      // The touch link's key is the touch point widened by the configured radius on each side, as
      // left,top,right,bottom; with a radius of 10 the touch at (40,50) gives "Touch:30,40,50,60".
      assertEquals(Arrays.asList("Up", "Down", "Touch:" + (40 - r) + "," + (50 - r) + "," + (40 + r) + "," + (50 + r)), keys(nodes));
      assertEquals(nodes.get(0), t.graph.getRootGraphNode());
      for (int i = 0; i < 4; i++)
      {
         GraphMediaFrame[] frames = frames(nodes.get(i));
         assertEquals(1, frames.length);
         // The third argument of same is null, so the whole image is compared.
         assertTrue(same(screens.get(i), image(frames[0]), null), "node " + i + " holds the screen before its key");
      }
   }

   @Test
   public void captureVideoKeepsEveryFrameSinceTheLastKeyCaptureFramesOnlyTheCurrent() throws Exception
   {
      Tutorial t = open();
      click(button(t, TutorialUIDefines.TEXT_CAPTURE_VIDEO));
      click(button(t, TutorialUIDefines.TEXT_START_LISTENING));
      key(t, "Up");
      touch(t, 30, 30, true);
      key(t, "Down");
      click(button(t, TutorialUIDefines.TEXT_CAPTURE_FRAMES));
      touch(t, 30, 30, true);
      key(t, "Left");
      click(button(t, TutorialUIDefines.TEXT_STOP_LISTENING));

      // Four nodes are expected: three keys give three links, and the Shift touches add none.
      List<GraphNode> nodes = chain(t, 4);
      // A touch with Shift held changes the phone but is no keystroke: no node, no link.
      assertEquals(Arrays.asList("Up", "Down", "Left"), keys(nodes));
      int[] counts = new int[4];
      for (int i = 0; i < 4; i++) counts[i] = frames(nodes.get(i)).length;
      // Trace: the node after Up is recorded in video mode and keeps both the screen after Up and
      // the screen after the Shift touch, so it has 2 frames; after the switch to Capture Frames,
      // the node after Down keeps only its current screen despite its Shift touch, so it has 1.
      assertEquals("[1, 2, 1, 1]", Arrays.toString(counts));
   }

   @Test
   public void listeningAgainAppendsAfterTheLastNodeAndTheFirstKeyOnlyLabelsTheNextLink() throws Exception
   {
      Tutorial t = open();
      record(t, "Up");
      // Waiting for the first session's two nodes makes the second session start after them.
      chain(t, 2);
      record(t, "Down", "Left");
      // Trace: the first session gives root -Up-> n1; the second appends n1 -Down-> n2 -Left-> n3
      // rather than starting a new root, so one chain of four nodes carries all three keys.
      assertEquals(Arrays.asList("Up", "Down", "Left"), keys(chain(t, 4)));
   }

   @Test
   public void virtualModeDisablesRecordingAndLiveGivesThePhoneBack() throws Exception
   {
      Tutorial t = open();
      DeviceIF phone = t.phone.getDeviceIF();
      click(button(t, Messages.MSG_COMPONENT_VIRTUAL));
      for (String text : new String[] {TutorialUIDefines.TEXT_START_LISTENING, TutorialUIDefines.TEXT_CAPTURE_VIDEO, TutorialUIDefines.TEXT_CAPTURE_FRAMES})
      {
         assertFalse(button(t, text).isEnabled(), text);
      }
      // The phone's video frame ID changes when a key reaches the live phone, so it is used to
      // tell whether a key got through.
      int frame = phone.getVideoFrameID();
      key(t, "Up");
      assertEquals(frame, phone.getVideoFrameID(), "a key in virtual mode does not reach the phone");

      click(button(t, Messages.MSG_COMPONENT_LIVE));
      assertTrue(button(t, TutorialUIDefines.TEXT_START_LISTENING).isEnabled());
      assertTrue(button(t, TutorialUIDefines.TEXT_CAPTURE_VIDEO).isEnabled());
      key(t, "Up");
      assertNotEquals(frame, phone.getVideoFrameID());
      BufferedImage live = liveScreen(t);
      // After the return to Live, the panel must eventually paint the device's current image.
      waitFor(() -> same(live, shownScreen(t), null));
   }

   @Test
   public void virtualPhonePlaysTheSelectedNodeAndFollowsKeysAndTouches() throws Exception
   {
      Tutorial t = open();
      record(t, "Up", "Down", "touch 100,120");
      List<GraphNode> nodes = chain(t, 4);
      clickNode(t, nodes.get(0));
      click(button(t, Messages.MSG_COMPONENT_VIRTUAL));
      showsNode(t, nodes.get(0));
      // Node 0's only outgoing link is Up, so only Up's key button is painted with the mark
      // colour.
      assertTrue(isMarked(t, "Up") && !isMarked(t, "Down"), "only the keys with a link are marked");

      // Node 0 has no Down link, so Down must leave the phone on node 0; the following Up then
      // moves it to node 1.
      key(t, "Down");
      key(t, "Up");
      selectedAndShown(t, nodes.get(1));
      key(t, "Down");
      selectedAndShown(t, nodes.get(2));
      // Node 2's frame and the painted screen differ, because the touch area of node 2's outgoing
      // link is painted over the frame.
      assertFalse(same(image(frames(nodes.get(2))[0]), shownScreen(t), null), "the touch area is marked");
      // The recorded touch at (100,120) was widened by the radius, so (5,5) must not move the
      // phone, while (102,118) falls inside the area and leads to node 3.
      touch(t, 5, 5, false);
      touch(t, 102, 118, false);
      selectedAndShown(t, nodes.get(3));
   }

   @Test
   public void clickingANodeInVirtualModeMovesThePhoneToIt() throws Exception
   {
      Tutorial t = open();
      record(t, "Up", "Down");
      List<GraphNode> nodes = chain(t, 3);
      clickNode(t, nodes.get(0));
      // Each switch to Virtual once left one more node selection to be skipped; a click fires two.
      click(button(t, Messages.MSG_COMPONENT_VIRTUAL));
      click(button(t, Messages.MSG_COMPONENT_LIVE));
      click(button(t, Messages.MSG_COMPONENT_VIRTUAL));
      showsNode(t, nodes.get(0));
      // In virtual mode, clicking a node makes the phone show that node's last frame, in any
      // order.
      clickNode(t, nodes.get(2));
      showsNode(t, nodes.get(2));
      clickNode(t, nodes.get(1));
      showsNode(t, nodes.get(1));
      // Down from node 1 follows node 1's own link to node 2, which is selected and shown.
      key(t, "Down");
      selectedAndShown(t, nodes.get(2));
   }

   @Test
   public void keysWithoutANodeLinkFollowGraphThenGlobalCommonLinks() throws Exception
   {
      Tutorial t = open();
      record(t, "Up", "Down");
      List<GraphNode> nodes = chain(t, 3);
      DataAccess access = t.graph.getDataAccess();
      // The common links and the menu tag are created inside one transaction, which is committed
      // before playback.
      access.beginTransaction("common links");
      commonLink(t.graph, "GRAPH", "Up", nodes.get(2));
      commonLink(t.graph, "GRAPH", "Left", nodes.get(2));
      commonLink(t.graph, "GLOBAL", "Left", nodes.get(0));
      commonLink(t.graph, "GLOBAL", "Right", nodes.get(1));
      // the last two nodes form one menu: it is entered on a first visit, and moved in
      GraphTag menu = access.getCustomer().newGraphTag();
      nodes.get(1).setMenuGraphTag(menu);
      nodes.get(2).setMenuGraphTag(menu);
      access.commit();

      clickNode(t, nodes.get(0));
      click(button(t, Messages.MSG_COMPONENT_VIRTUAL));
      showsNode(t, nodes.get(0));
      // Node 0 has its own Up link to node 1, so the graph-scope common link for Up to node 2 is
      // not used.
      key(t, "Up");
      selectedAndShown(t, nodes.get(1));
      // Node 1 has no Left link, so the graph-scope Left link to node 2 is taken instead of the
      // global one to node 0.
      key(t, "Left");
      selectedAndShown(t, nodes.get(2));
      // Right has only a global common link, so it leads to node 1.
      key(t, "Right");
      selectedAndShown(t, nodes.get(1));
   }

   @Test
   public void aTimeoutLinkFiresByItself() throws Exception
   {
      Tutorial t = open();
      click(button(t, TutorialUIDefines.TEXT_CAPTURE_VIDEO));
      click(button(t, TutorialUIDefines.TEXT_START_LISTENING));
      key(t, "Up");
      touch(t, 30, 30, true);
      touch(t, 60, 60, true);
      key(t, "Down");
      click(button(t, TutorialUIDefines.TEXT_STOP_LISTENING));
      List<GraphNode> nodes = chain(t, 3);
      // In video mode the node after Up collects three frames: the screen after Up and one after
      // each Shift touch.
      waitFor(() -> frames(nodes.get(1)).length == 3);
      // Node menu > Advanced > Split Last Frame moves the last frame into a node reached by a timeout.
      clickNode(t, nodes.get(1));
      rightClickNode(t, nodes.get(1));
      click(menuItem(TutorialUIDefines.ACTION_SPLIT_LAST_FRAME));
      List<GraphNode> split = chain(t, 4);
      // The split adds a node between the old nodes 1 and 2, and the new link out of node 1 must
      // carry a timeout key.
      assertTrue(PhoneScoutUtils.isTimeoutLink(keys(split).get(1)), keys(split).toString());

      clickNode(t, split.get(0));
      click(button(t, Messages.MSG_COMPONENT_VIRTUAL));
      // With the phone in virtual mode on node 1, the timeout link fires without any input and
      // selects node 2.
      clickNode(t, split.get(1));
      selectedAndShown(t, split.get(2));
   }

   // ---- the user's steps

   /** Creates a tutorial through the touch phone's tree menu and waits until it is open and loaded. */
   private static Tutorial open() throws Exception
   {
      StudioFixture.selectCard(TutorialUIDefines.TAB_NAME_TUTORIALS);
      TutorialTree tree = StudioFixture.showing(TutorialTree.class);
      // Searches the whole tree breadth-first for the device item; the result is null when no item
      // matches.
      DeviceWrapper device = onEdt(() -> {
         Enumeration<?> e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration();
         while (e.hasMoreElements())
         {
            Object item = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (item instanceof DeviceWrapper && PHONE.equals(item.toString())) return (DeviceWrapper)item;
         }
         return null;
      });
      // Step panels already present are noted so the later wait can recognise the new tutorial's
      // panel.
      List<TutorialStepPanel> loaded = find(frame(), TutorialStepPanel.class, false);
      int count = device.getChildrenVec().size();
      onEdt(() -> {
         for (Component item : device.getContextMenu().getComponents())
         {
            // Clicks every top-level menu item whose text is the create title.
            if (item instanceof JMenuItem && TutorialUIDefines.TITLE_CREATE_NEW_TUTORIAL.equals(((JMenuItem)item).getText())) ((JMenuItem)item).doClick();
         }
         return null;
      });
      waitFor(() -> device.getChildrenVec().size() > count);
      Tutorial t = new Tutorial();
      // The new tutorial is taken to be the device's last child, the one added by the menu item.
      t.graph = ((TutorialWrapper)device.getChildrenVec().lastElement()).getGraph();
      String id = TutorialViewerPanelContainer.getPanelID(t.graph);
      // Both waits are needed: the step panel must be new, and a viewer panel must carry the ID
      // derived from this graph.
      waitFor(() -> find(frame(), TutorialStepPanel.class, false).stream().anyMatch(p -> !loaded.contains(p))
         && find(frame(), TutorialViewerPanel.class).stream().anyMatch(p -> id.equals(p.getID())));
      t.panel = find(frame(), TutorialViewerPanel.class).stream().filter(p -> id.equals(p.getID())).findFirst().get();
      t.phone = find(t.panel, PhonescoutDeviceImage.class).get(0);
      t.view = find(t.panel, TutorialGraphView.class).get(0);
      return t;
   }

   /** Start Listening, the keys ("touch x,y" touches the screen), Stop Listening. */
   private static void record(Tutorial t, String... inputs) throws Exception
   {
      click(button(t, TutorialUIDefines.TEXT_START_LISTENING));
      for (String input : inputs)
      {
         if (input.startsWith("touch "))
         {
            // Strips the six-character "touch " prefix, so "touch 100,120" gives x=100 and y=120.
            String[] xy = input.substring(6).split(",");
            touch(t, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), false);
         }
         else
         {
            key(t, input);
         }
      }
      click(button(t, TutorialUIDefines.TEXT_STOP_LISTENING));
   }

   private static AbstractButton button(Tutorial t, String text) throws Exception
   {
      // The first button in the panel whose text matches; get() throws NoSuchElementException when
      // there is none.
      return onEdt(() -> find(t.panel, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get());
   }

   private static void click(AbstractButton button) throws Exception
   {
      onEdt(() -> { button.doClick(); return null; });
   }

   /** Clicks the phone panel's key button. */
   private static void key(Tutorial t, String vkey) throws Exception
   {
      Rectangle bounds = keyButton(t, vkey).getBounds();
      // Presses 5 pixels inside the key button's top-left corner, in the phone image's
      // coordinates.
      press(t.phone, new Point(bounds.x + 5, bounds.y + 5), 0);
   }

   /** Touches the phone's screen at screen pixel (x, y), with or without Shift held. */
   private static void touch(Tutorial t, int x, int y, boolean shift) throws Exception
   {
      // Offsets by the image margin and screen top so that (0,0) is the top-left pixel of the
      // phone screen.
      press(t.phone, new Point(DeviceImage.MARGIN + x, DeviceImage.SCREEN_TOP + y), shift ? InputEvent.SHIFT_DOWN_MASK : 0);
   }

   private static void press(Component c, Point p, int modifiers) throws Exception
   {
      onEdt(() -> {
         long when = System.currentTimeMillis();
         // Right button is chosen only when the modifiers carry the BUTTON3 mask; the release of a
         // right press is flagged as the popup trigger so the node menu opens.
         int button = (modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
         c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, when, modifiers, p.x, p.y, 1, false, button));
         c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, when, modifiers, p.x, p.y, 1, button == MouseEvent.BUTTON3, button));
         return null;
      });
   }

   private static void clickNode(Tutorial t, GraphNode node) throws Exception
   {
      press(t.view, nodePoint(t, node), 0);
      // Waits until the view selects exactly this node.
      waitFor(() -> selected(t) == node);
   }

   private static void rightClickNode(Tutorial t, GraphNode node) throws Exception
   {
      press(t.view, nodePoint(t, node), InputEvent.BUTTON3_DOWN_MASK);
   }

   /** The item with this text of the showing popup menu or its submenus. */
   private static JMenuItem menuItem(String text) throws Exception
   {
      AtomicReference<JMenuItem> found = new AtomicReference<JMenuItem>();
      waitFor(() -> {
         for (Window window : Window.getWindows())
         {
            // compareAndSet keeps the first match across all popups, so later popups cannot
            // replace it.
            for (JPopupMenu menu : find(window, JPopupMenu.class)) found.compareAndSet(null, item(menu, text));
         }
         return found.get() != null;
      });
      return found.get();
   }

   private static JMenuItem item(MenuElement element, String text)
   {
      // Depth-first: the element itself, then each submenu in order; null when nothing under it
      // matches.
      if (element instanceof JMenuItem && text.equals(((JMenuItem)element).getText())) return (JMenuItem)element;
      for (MenuElement sub : element.getSubElements())
      {
         JMenuItem item = item(sub, text);
         if (item != null) return item;
      }
      return null;
   }

   // ---- what the user sees

   private static PhoneButton keyButton(Tutorial t, String vkey)
   {
      DeviceKeyInputLayer keys = (DeviceKeyInputLayer)t.phone.getLayer(DeviceKeyInputLayer.LAYER_ID);
      for (PhoneButton button : keys.retrieveButtons())
      {
         // The layer turns each button's mask index into the key name the UI uses; a name matching
         // no button throws IllegalArgumentException with that name.
         if (vkey.equals(keys.maskToVkeyForUI(button.getMaskIndex()))) return button;
      }
      throw new IllegalArgumentException(vkey);
   }

   private static Point nodePoint(Tutorial t, GraphNode node) throws Exception
   {
      return onEdt(() -> {
         // Walks the layers from last to first and each layer's objects until it finds the node
         // view bound to this graph node.
         for (JGoLayer layer = t.view.getLastLayer(); layer != null; layer = t.view.getPrevLayer(layer))
         for (JGoListPosition pos = layer.getFirstObjectPos(); pos != null; pos = layer.getNextObjectPos(pos))
         {
            Object o = layer.getObjectAtPos(pos);
            if (o instanceof TutorialNodeView && ((TutorialNodeView)o).getTutorialNodeController().getGraphNode() == node)
            {
               Rectangle r = ((TutorialNodeView)o).getBoundingRect();
               t.view.scrollRectToVisible(r);
               Point v = t.view.getViewPosition();
               double s = t.view.getScale();
               // Document coordinates become component coordinates: (centre minus view position)
               // times scale plus the inset; a centre x of 300, view x of 100, scale 0.5 and left
               // inset 2 give 102.
               return new Point((int)((r.getCenterX() - v.x) * s) + t.view.getInsets().left, (int)((r.getCenterY() - v.y) * s) + t.view.getInsets().top);
            }
         }
         throw new IllegalArgumentException("no view of " + node);
      });
   }

   private static GraphNode selected(Tutorial t)
   {
      try
      {
         // Null unless exactly one node is selected; a checked failure from onEdt is rethrown
         // unchecked so callers need not declare it.
         return onEdt(() -> t.view.getSelectedNodes().size() == 1 ? t.view.getSelectedNodes().get(0).getGraphNode() : null);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   private static BufferedImage liveScreen(Tutorial t)
   {
      // What the device itself currently shows, as opposed to what the panel painted.
      return t.phone.getDeviceIF().getImageManager().getVisibleImage().getBufferedImage();
   }

   /** The screen part of the phone panel as painted. */
   private static BufferedImage shownScreen(Tutorial t)
   {
      try
      {
         return onEdt(() -> {
            // Paints the whole phone panel into an RGB image on the event thread, then crops it to
            // the screen bounds.
            BufferedImage painted = new BufferedImage(t.phone.getWidth(), t.phone.getHeight(), BufferedImage.TYPE_INT_RGB);
            t.phone.paint(painted.getGraphics());
            Rectangle s = t.phone.getScreenBounds();
            return painted.getSubimage(s.x, s.y, s.width, s.height);
         });
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   private static boolean isMarked(Tutorial t, String vkey) throws Exception
   {
      Rectangle r = keyButton(t, vkey).getBounds();
      return onEdt(() -> {
         BufferedImage painted = new BufferedImage(t.phone.getWidth(), t.phone.getHeight(), BufferedImage.TYPE_INT_RGB);
         t.phone.paint(painted.getGraphics());
         // Samples the pixel at the top centre of the key's bounds and compares its RGB, alpha
         // masked off, with the fixed mark colour.
         return (painted.getRGB(r.x + r.width / 2, r.y) & 0xFFFFFF) == 0xFFC800;
      });
   }

   /** The phone panel plays the node's (last) frame; its touch areas are painted over it. */
   private static void showsNode(Tutorial t, GraphNode node) throws Exception
   {
      GraphMediaFrame[] frames = frames(node);
      // The last frame is compared because playback ends on it; the touch area is left out, as it
      // is painted over the frame.
      BufferedImage last = image(frames[frames.length - 1]);
      Rectangle area = touchArea(node);
      waitFor(() -> same(last, shownScreen(t), area));
   }

   private static Rectangle touchArea(GraphNode node)
   {
      for (GraphLink link : PhoneScoutUtils.getSourceGraphLinks(node))
      {
         // The region of the node's first outgoing touch link; null when the node has no touch
         // link, which makes same compare every pixel.
         if (PhoneScoutUtils.isTouchScreenLink(link.getKeyVirtualID())) return PhoneScoutUtils.getTouchScreenRegion(link.getKeyVirtualID());
      }
      return null;
   }

   private static void selectedAndShown(Tutorial t, GraphNode node) throws Exception
   {
      waitFor(() -> selected(t) == node);
      showsNode(t, node);
   }

   // ---- the model

   /** The nodes from the root along the links, once there are n of them, each with its frames. */
   private static List<GraphNode> chain(Tutorial t, int n) throws Exception
   {
      waitFor(() -> {
         List<GraphNode> nodes = walk(t.graph);
         // Ready only when exactly n nodes are reachable and each has frames, since links and
         // frames can appear at different times.
         return nodes.size() == n && nodes.stream().allMatch(node -> frames(node).length > 0);
      });
      return walk(t.graph);
   }

   private static List<GraphNode> walk(Graph graph)
   {
      List<GraphNode> nodes = new ArrayList<GraphNode>();
      // Follows only the first outgoing link and stops at a node already listed, so a loop in the
      // graph still ends; a graph without a root gives an empty list.
      for (GraphNode node = graph.getRootGraphNode(); node != null && !nodes.contains(node); )
      {
         nodes.add(node);
         GraphLink next = PhoneScoutUtils.getSourceGraphLinks(node).stream().findFirst().orElse(null);
         node = next != null ? next.getDestinationGraphNode() : null;
      }
      return nodes;
   }

   private static List<String> keys(List<GraphNode> nodes)
   {
      List<String> keys = new ArrayList<String>();
      // One key per node except the last; each of those nodes needs an outgoing link, or next()
      // throws NoSuchElementException.
      for (GraphNode node : nodes.subList(0, nodes.size() - 1))
      {
         keys.add(PhoneScoutUtils.getSourceGraphLinks(node).iterator().next().getKeyVirtualID());
      }
      return keys;
   }

   private static GraphMediaFrame[] frames(GraphNode node)
   {
      // A node without media gives an empty array; otherwise its frames come back in order.
      return node.getGraphMedias().length == 0 ? new GraphMediaFrame[0] : PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(node));
   }

   private static BufferedImage image(GraphMediaFrame frame)
   {
      return ImageCache.loadImage(frame.getFilePath(), frame.getDataAccess()).getBufferedImage();
   }

   private static void commonLink(Graph graph, String scope, String key, GraphNode destination)
   {
      // The caller must have a transaction open; the scope is passed as given, and this test
      // passes "GRAPH" or "GLOBAL".
      GraphCommonLink link = graph.newGraphCommonLink();
      link.setGraph(graph);
      link.setLinkScope(scope);
      link.setKeyVirtualID(key);
      link.setDestinationGraphNode(destination);
   }

   /** Same pixels, leaving out the area when one is given. */
   private static boolean same(BufferedImage a, BufferedImage b, Rectangle outside)
   {
      // Images of different size never match; pixels compare with alpha masked off, and any pixel
      // inside outside is skipped.
      if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
      for (int y = 0; y < a.getHeight(); y++)
      {
         for (int x = 0; x < a.getWidth(); x++)
         {
            if ((outside == null || !outside.contains(x, y)) && (a.getRGB(x, y) & 0xFFFFFF) != (b.getRGB(x, y) & 0xFFFFFF)) return false;
         }
      }
      return true;
   }
}
