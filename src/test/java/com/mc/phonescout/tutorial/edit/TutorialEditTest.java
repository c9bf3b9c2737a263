/*
 * Tests the graph view's editing commands on a new tutorial: adding and splicing nodes, removing
 * them with a confirmation, taking snapshots, splitting frames, and selecting, zooming and
 * scrolling. Each test builds its nodes through the shared helpers. Results are checked against
 * both the chain reached by next links and the graph model's node count, numbering and positions.
 */
package com.mc.phonescout.tutorial.edit;

import static com.mc.phonescout.StudioFixture.*;
import static com.mc.phonescout.tutorial.edit.EditSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.common.resource.Messages;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import com.mc.phonescout.common.ui.EditNodeMediaDialog;
import javax.swing.*;

import org.junit.jupiter.api.Test;

/**
 * Editing an open tutorial: the graph view's menus and keys.
 */
public class TutorialEditTest
{
   @Test
   public void ctrlNAppendsNodesAndOpensTheirMediaDialog() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      assertEquals(nodes, chain(view));
      // Node numbers run from 1 along the chain.
      assertEquals(2, nodes.get(1).getNodeNumber());
      // A later node is placed lower, at a larger y.
      assertTrue(nodes.get(0).getCurrentLocation().y < nodes.get(1).getCurrentLocation().y);
      assertEquals(2, graphNodes(view));
   }

   @Test
   public void addNodeAfterAndBeforeSpliceIntoTheChain() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      TutorialNodeController a = nodes.get(0), b = nodes.get(1);
      // Add Node After on the root a puts the new node at chain index 1, giving a chain of 3.
      saveMediaDialog(view, 3, () -> nodeMenu(view, a, TutorialUIDefines.ACTION_ADD_NODE_AFTER));
      TutorialNodeController after = chain(view).get(1);
      // Add Node Before a makes the new node the root, so the chain becomes [new, a, after, b].
      saveMediaDialog(view, 4, () -> nodeMenu(view, a, TutorialUIDefines.ACTION_ADD_NODE_BEFORE));
      List<TutorialNodeController> chain = chain(view);
      assertEquals(Arrays.asList(a, after, b), chain.subList(1, 4));
      assertSame(chain.get(0), context(view).getTutorialGraphController().getRootNode());
      // Before the last node, after an Add Node After: the node added after stays in the chain.
      saveMediaDialog(view, 5, () -> nodeMenu(view, b, TutorialUIDefines.ACTION_ADD_NODE_BEFORE));
      chain = chain(view);
      // The chain is now [before, a, after, new, b], so b moves to index 4.
      assertEquals(Arrays.asList(a, after), chain.subList(1, 3));
      assertSame(b, chain.get(4));
      assertEquals(5, graphNodes(view));
      for (int i = 0; i < 5; i++)
      {
         assertEquals(i + 1, chain.get(i).getNodeNumber());
         // Every node except the last has exactly one outgoing link.
         assertTrue(i == 4 || chain.get(i).getOutgoingLinks().size() == 1);
         if (i > 0) assertTrue(chain.get(i - 1).getCurrentLocation().y < chain.get(i).getCurrentLocation().y);
      }
   }

   @Test
   public void removeSelectedAsksWithCountsAndClosesTheChain() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 3);
      click(view, nodes.get(1), MouseEvent.BUTTON1, 1);
      // Delete acts on the node selected by the click. Its question names that node's graph node
      // id.
      JDialog question = opened(JDialog.class, () -> key(view, KeyEvent.VK_DELETE, 0));
      assertTrue(String.valueOf(find(question, JOptionPane.class).get(0).getMessage()).contains("remove node " + nodes.get(1).getGraphNodeId() + " ?"));
      // Answering No leaves the chain unchanged.
      answer("No");
      assertEquals(nodes, chain(view));
      // The node is still selected, so the second Delete asks about it again.
      key(view, KeyEvent.VK_DELETE, 0);
      answer("Yes");
      // The removed node's successor is renumbered from 3 to 2 and linked directly to node 1.
      waitFor(() -> graphNodes(view) == 2 && nodes.get(2).getNodeNumber() == 2);
      assertEquals(Arrays.asList(nodes.get(0), nodes.get(2)), chain(view));
   }

   @Test
   public void takeSnapshotShowsThePhoneScreenOnTheSelectedNode() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      TutorialNodeController node = addNodes(view, 1).get(0);
      click(view, node, MouseEvent.BUTTON1, 1);
      key(view, KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> frames(node).length == 1);
      // The phone's visible image is read only once the frame exists, and the node's display image
      // must match it pixel for pixel.
      BufferedImage screen = context(view).getDeviceIF().getImageManager().getVisibleImage().getBufferedImage();
      waitFor(() -> node.getDisplayImage() != null);
      assertSameImage(screen, node.getDisplayImage());
   }

   @Test
   public void splitLastFrameMovesTheLastFrameToANewNodeLinkedByTimeout() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      TutorialNodeController a = nodes.get(0);
      // Three frames are imported into a, and the split should move the last of them into a new
      // node at chain index 1, leaving a with 2.
      importFrames(view, a, 3);
      nodeMenu(view, a, Messages.MSG_COMPONENT_ADVANCED_2, TutorialUIDefines.ACTION_SPLIT_LAST_FRAME);
      waitFor(() -> chain(view).size() == 3 && frames(chain(view).get(1)).length == 1 && frames(a).length == 2);
      TutorialNodeController split = chain(view).get(1);
      assertEquals("Timeout:50", a.getLinkToNext().getVirualKey());
      // The split node is linked on to the node that followed a before the split.
      assertSame(nodes.get(1), split.getNextNode());
   }

   @Test
   public void removingTheRootMakesTheNextNodeTheRoot() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      nodeMenu(view, nodes.get(0), TutorialUIDefines.ACTION_REMOVE);
      answer("Yes");
      // The former second node is renumbered to 1 and becomes the root.
      waitFor(() -> graphNodes(view) == 1 && nodes.get(1).getNodeNumber() == 1);
      assertSame(nodes.get(1), context(view).getTutorialGraphController().getRootNode());
   }

   @Test
   public void selectAllZoomAndScroll() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      addNodes(view, 3);
      key(view, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
      // Three chained nodes have two links between them, and both are selected.
      waitFor(() -> view.getSelectedNodes().size() == 3 && view.getSelectedLinks().size() == 2);
      // Ctrl+- takes the scale from 1.0 to 0.8, and Ctrl+= brings it back to 1.0. One wheel step
      // up gives 1.25, and one step down returns to 1.0.
      key(view, KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK);
      assertEquals(0.8, view.getScale(), 1e-9);
      key(view, KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK);
      assertEquals(1.0, view.getScale(), 1e-9);
      wheel(view, 1);
      assertEquals(1.25, view.getScale(), 1e-9);
      wheel(view, -1);
      assertEquals(1.0, view.getScale(), 1e-9);
      while (view.getViewPosition().y > 0) key(view, KeyEvent.VK_UP, 0);
      key(view, KeyEvent.VK_DOWN, 0);
      // One down arrow scrolls by 30 % of the visible height, rounded.
      assertEquals(Math.round(view.getViewRect().height * 0.3f), view.getViewPosition().y);
      key(view, KeyEvent.VK_UP, 0);
      assertEquals(0, view.getViewPosition().y);
   }

   private static void wheel(TutorialGraphView view, int rotation) throws Exception
   {
      onEdt(() -> {
         // The wheel event goes to the canvas rather than the view, as a unit scroll of amount 3
         // at (10, 10) with no modifiers.
         view.getCanvas().dispatchEvent(new MouseWheelEvent(view.getCanvas(), MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
         return null;
      });
   }

   /** Saves the media dialog the action opened for its new node, once the chain has this size. */
   private static void saveMediaDialog(TutorialGraphView view, int size, UserAction action) throws Exception
   {
      // Unlike addNodes, the caller passes the expected chain size, because these actions insert
      // at different positions.
      EditNodeMediaDialog dialog = opened(EditNodeMediaDialog.class, action);
      button(dialog, Messages.MSG_COMPONENT_SAVE_6);
      waitFor(() -> !dialog.isShowing() && chain(view).size() == size);
   }
}
