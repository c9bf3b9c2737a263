/*
 * Drives a freshly opened tutorial graph view through clicks, key strokes, node context menus and
 * mouse drags, then polls with waitFor until each asynchronous edit has landed before asserting on
 * the node chain, the graph node count and the clipboard state. Every test builds its own view and
 * nodes, so no test depends on another's order. Tests that switch parking on through the
 * preferences switch it off again in a finally block, so later tests start with parking disabled.
 */
package com.mc.phonescout.tutorial.edit;

import static com.mc.phonescout.StudioFixture.*;
import static com.mc.phonescout.tutorial.edit.EditSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.Point;
import java.awt.event.*;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Copy, cut, paste after, paste to the parking lot, Esc, and parking by drag.
 */
public class ClipboardAndParkingTest
{
   @Test
   public void copyAndPasteAfterClonesTheNodeWithItsMedia() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      TutorialNodeController a = nodes.get(0), b = nodes.get(1);
      click(view, a, MouseEvent.BUTTON1, 1);
      // The wait below expects Ctrl+T to give the selected node exactly one frame and a display
      // image, and the pasted copy must carry both over.
      key(view, KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> frames(a).length == 1 && a.getDisplayImage() != null);
      nodeMenu(view, a, TutorialUIDefines.ACTION_COPY);
      waitFor(() -> clipboard(view).getClipboardState().getNodes().contains(a));
      nodeMenu(view, b, TutorialUIDefines.ACTION_PASTE_NODE_AFTER);
      // The copy lands third in the chain, and its frame may arrive after the node itself, so the
      // wait checks both.
      waitFor(() -> chain(view).size() == 3 && frames(chain(view).get(2)).length == 1);
      // Copying leaves the originals in the chain in their old order.
      assertEquals(Arrays.asList(a, b), chain(view).subList(0, 2));
      assertEquals(3, graphNodes(view));
      assertSameImage(a.getDisplayImage(), chain(view).get(2).getDisplayImage());
   }

   @Test
   public void cutAndPasteAfterMovesTheNode() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 3);
      nodeMenu(view, nodes.get(0), TutorialUIDefines.ACTION_CUT);
      // A cut node stays in the graph but locked until it is pasted, so the lock is the sign that
      // the cut has taken effect.
      waitFor(() -> nodes.get(0).isLocked());
      nodeMenu(view, nodes.get(2), TutorialUIDefines.ACTION_PASTE_NODE_AFTER);
      // Pasting the cut first node after the last gives the chain [second, third, pasted]: the
      // count stays 3, the original instance is gone and the clipboard is emptied.
      waitFor(() -> graphNodes(view) == 3 && chain(view).size() == 3 && chain(view).get(0) == nodes.get(1));
      assertSame(nodes.get(2), chain(view).get(1));
      assertFalse(chain(view).contains(nodes.get(0)));
      assertTrue(clipboard(view).getClipboardState().getNodes().isEmpty());
   }

   @Test
   public void pasteAfterNeedsExactlyOneNodeOnTheClipboard() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      // Ctrl+A selects both nodes, so the Ctrl+C below puts two nodes on the clipboard.
      key(view, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> view.getSelectedNodes().size() == 2);
      key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> clipboard(view).getClipboardState().getNodes().containsAll(nodes));
      click(view, nodes.get(1), MouseEvent.BUTTON3, 1);
      // With two nodes on the clipboard, the right click's context menu must show Paste After
      // disabled.
      assertFalse(menuItem(false, TutorialUIDefines.ACTION_PASTE_NODE_AFTER).isEnabled());
   }

   @Test
   public void escapeClearsTheClipboardAndUnlocksTheCutNode() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      click(view, nodes.get(0), MouseEvent.BUTTON1, 1);
      key(view, KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> nodes.get(0).isLocked());
      // Escape drops the pending cut, and the node is unlocked again.
      key(view, KeyEvent.VK_ESCAPE, 0);
      waitFor(() -> !nodes.get(0).isLocked());
      assertTrue(clipboard(view).getClipboardState().getNodes().isEmpty());
   }

   @Test
   public void ctrlVPastesACopyIntoTheParkingLot() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      TutorialNodeController a = addNodes(view, 1).get(0);
      // The last preferences argument turns parking on, which Ctrl+V needs in order to paste into
      // the parking lot.
      preferences(view, null, null, null, TutorialUIDefines.TEXT_ENABLED);
      try
      {
         click(view, a, MouseEvent.BUTTON1, 1);
         key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
         waitFor(() -> clipboard(view).getClipboardState().getNodes().contains(a));
         key(view, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
         waitFor(() -> graphNodes(view) == 2);
         // The pasted node is found as the one graph child that is not the original.
         TutorialNodeController pasted = (TutorialNodeController)context(view).getTutorialGraphController().getChildNodes().stream().filter(n -> n != a).findFirst().get();
         assertTrue(pasted.isParked());
         assertEquals(Arrays.asList(a), chain(view));
         // showParkingLot returns the divider's x position, so a point 400 pixels to its right
         // lies inside the parking lot, where the background menu's Paste adds a third node.
         int divider = showParkingLot(view);
         backgroundMenu(view, new Point(divider + 400, 40), TutorialUIDefines.ACTION_PASTE_NODE);
         waitFor(() -> graphNodes(view) == 3);
      }
      finally
      {
         preferences(view, null, null, null, TutorialUIDefines.TEXT_DISABLED);
      }
   }

   @Test
   public void draggingANodeRightOfTheDividerParksItAndBackPutsItIntoTheChain() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 3);
      TutorialNodeController a = nodes.get(0), b = nodes.get(1), c = nodes.get(2);
      preferences(view, null, null, null, TutorialUIDefines.TEXT_ENABLED);
      try
      {
         int divider = showParkingLot(view);
         Point from = center(b);
         drag(view, from, new Point(divider + 300, from.y));
         // Dropping b 300 pixels past the divider parks it: it leaves the chain, its number
         // becomes 0 and c is renumbered from 3 to 2.
         waitFor(() -> b.isParked() && chain(view).size() == 2 && c.getNodeNumber() == 2 && b.getGraphNode().getLayoutX() > divider);
         assertEquals(Arrays.asList(a, c), chain(view));
         assertEquals(0, b.getNodeNumber());
         // The drop point is on a's column, halfway down between a and c, so b goes back in
         // between them as number 2 and c becomes 3 again.
         Point back = new Point(center(a).x, (center(a).y + center(c).y) / 2);
         drag(view, center(b), back);
         waitFor(() -> chain(view).size() == 3 && b.getNodeNumber() == 2 && c.getNodeNumber() == 3);
         assertEquals(Arrays.asList(a, b, c), chain(view));
      }
      finally
      {
         preferences(view, null, null, null, TutorialUIDefines.TEXT_DISABLED);
      }
   }
}
