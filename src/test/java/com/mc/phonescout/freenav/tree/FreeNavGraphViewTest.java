/*
 * Drives the graph view of the graph builder end to end by dispatching synthetic key and mouse
 * events to a FreeNavGraphView and answering the dialogs those events open. Each test opens a
 * fresh graph through openNewGraph, acts on it, and then waits until the controllers, the model
 * Graph and the JGo document all agree. The helpers turn document coordinates into view pixels
 * (corner, toView) and press, drag and open context menus in view coordinates. They also collect
 * the view's node controllers, child-graph boxes and links. The two test classes share helpers in
 * both directions through static imports, so the tree helpers such as answerInput, click and
 * waitEdt are used here as well.
 */
package com.mc.phonescout.freenav.tree;

import static com.mc.phonescout.StudioFixture.*;
import static com.mc.phonescout.freenav.tree.FreeNavTreeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.common.resource.Messages;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.ui.EditNodeMediaDialog;
import com.mc.phonescout.common.ui.editors.BooleanComboValueChanger;
import com.mc.phonescout.freenav.ui.panels.ObjectInspectorPanel;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.Breadcrumb;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.jgo.CollapsedGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavLinkView;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.ui.framework.UIDefines;
import com.nwoods.jgo.JGoText;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

/**
 * The Widget Builder graph view: its keys, buttons and menus.
 */
public class FreeNavGraphViewTest
{
   @Test
   public void createNodeByKeyButtonAndBackgroundMenuOpensMediaEditor() throws Exception
   {
      // Opens the node media editor in three ways: Ctrl+N, the toolbar button, and the background
      // context menu. The dialog is closed after each one so that the next wait sees the next
      // dialog and a count one higher.
      FreeNavGraphView view = openNewGraph(0);
      ctrl(view, KeyEvent.VK_N);
      waitFor(() -> nodes(view).size() == 1 && window(EditNodeMediaDialog.class) != null);
      closeMediaDialog();
      press(button(Messages.MSG_COMPONENT_CREATE_NODE));
      waitFor(() -> nodes(view).size() == 2 && window(EditNodeMediaDialog.class) != null);
      closeMediaDialog();
      // The menu is opened at this view point, so the node it creates should sit at the same point
      // converted to document coordinates.
      Point click = new Point(30, 40);
      click(menuAt(view, click), Messages.MSG_COMPONENT_CREATE_NODE);
      waitFor(() -> nodes(view).size() == 3 && window(EditNodeMediaDialog.class) != null);
      closeMediaDialog();
      Point doc = onEdt(() -> view.convertViewToDoc(new Point(click)));
      assertTrue(nodes(view).stream().anyMatch(n -> n.getNodeInstance(view).getLocation().equals(doc)));
   }

   @Test
   public void createManyNodesMakesTheCountAndNoneOnCancelOrZero() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      // Cancel and a count of 0 come first. The final wait for exactly 3 in both the controllers
      // and the model shows that neither of them created a node.
      ctrl(view, KeyEvent.VK_M);
      answer("Cancel");
      ctrl(view, KeyEvent.VK_M);
      answerInput("0");
      ctrl(view, KeyEvent.VK_M);
      answerInput("3");
      waitFor(() -> nodes(view).size() == 3 && graph(view).getGraphNodes().length == 3);
   }

   @Test
   public void createChildGraphByButtonNeedsAName() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      FreeNavGraphWrapper wrapper = viewerPanel().getContext().findTreeItem(graph(view));
      press(button(Messages.MSG_COMPONENT_CREATE_CHILD_GRAPH));
      // A blank name is answered first. The wait for the text-field dialog to close lets the
      // second press open a fresh prompt. The later count of exactly 1 shows the blank answer made
      // no child graph.
      answerInput(" ");
      waitEdt(() -> inDialog(JTextField.class) == null);
      // nanoTime keeps the name different from names made by other calls, so the equality checks
      // below can match only this graph.
      String name = "Child " + System.nanoTime();
      press(button(Messages.MSG_COMPONENT_CREATE_CHILD_GRAPH));
      answerInput(name);
      // A new child graph must show in three places: the controller's child list, a box in the
      // view, and a child row under the graph's tree item.
      waitFor(() -> view.getGraphController().getChildGraphs().size() == 1 && boxes(view).size() == 1 && wrapper.getChildrenVec().size() == 1);
      Graph child = view.getGraphController().getChildGraphs().get(0).getGraph();
      assertTrue(name.equals(child.getName()) && name.equals(wrapper.getChildrenVec().get(0).toString()) && child.getParentGraph() == graph(view));
   }

   /**
    * Ctrl+A selects all, a background click nothing, a rubber band both nodes, a click one; the Up/Down fast link is
    * labelled, a drag saves the place and the link follows, a snapshot shows on its node; a node dropped on a child
    * graph's box moves into that graph, a second box into the first, which opens on both.
    */
   @Test
   public void selectByKeyBandAndClickShowsImageAndLinkLabelDragSavesPositionAndDropIntoChildGraphBox() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      // Sets up two nodes and one child-graph box. Ctrl+A must then select all three objects, with
      // the box counted among the selected graphs.
      ctrl(view, KeyEvent.VK_M);
      answerInput("2");
      click(menuAt(view, new Point(10, 10)), Messages.MSG_COMPONENT_CREATE_CHILD_GRAPH);
      answerInput("Box " + System.nanoTime());
      waitFor(() -> nodes(view).size() == 2 && boxes(view).size() == 1);
      ctrl(view, KeyEvent.VK_A);
      waitFor(() -> view.getSelectedNodes().size() == 2 && view.getSelectedGraphs().size() == 1);

      // the nodes overlap: the upper left one's corner is its own
      FreeNavNodeController node = nodes(view).stream().min(java.util.Comparator.comparingInt(n -> n.getGraphNode().getLayoutX())).get();
      Point from = corner(view, node.getNodeInstance(view));
      // Union of both node rectangles, converted to view pixels. The background point is 20 px
      // above and left of it, so a click there hits nothing, and a drag from there to 20 px beyond
      // the far corner draws a band around both nodes.
      Rectangle both = onEdt(() -> toView(view, nodes(view).get(0).getNodeInstance(view).getBoundingRect().union(nodes(view).get(1).getNodeInstance(view).getBoundingRect())));
      Point background = new Point(both.x - 20, both.y - 20);
      mouse(view, background, MouseEvent.BUTTON1, 1);
      waitFor(() -> view.getSelectedNodes().isEmpty() && view.getSelectedGraphs().isEmpty());
      drag(view, background, new Point(both.x + both.width + 20, both.y + both.height + 20));
      waitFor(() -> view.getSelectedNodes().size() == 2);
      // The Up/Down item on the chosen node adds one outgoing link to it and leaves two links in
      // the document. The link whose to-label reads "Down" is kept for the drag check.
      click(menuAt(view, from), Messages.MSG_COMPONENT_UPDOWN);
      waitFor(() -> node.getOutgoingLinks().size() == 1 && links(view).size() == 2);
      FreeNavLinkView down = links(view).stream().filter(l -> "Down".equals(((JGoText)l.getToLabel()).getText().trim())).findFirst().get();

      // Clears the selection and then clicks the node, so that exactly this node is selected
      // before Ctrl+T takes a snapshot into it.
      mouse(view, background, MouseEvent.BUTTON1, 1);
      mouse(view, from, MouseEvent.BUTTON1, 1);
      waitFor(() -> view.getSelectedNodes().equals(List.of(node)));
      ctrl(view, KeyEvent.VK_T);
      waitFor(() -> frames(node) == 1);

      Rectangle linkBefore = down.getBoundingRect();
      // Drags the node 200 px down. The model's layout X/Y must then equal the instance's new
      // document location, and the Down link's bounds must have changed with it.
      drag(view, from, new Point(from.x, from.y + 200));
      Point moved = node.getNodeInstance(view).getLocation();
      waitFor(() -> node.getGraphNode().getLayoutX() == moved.x && node.getGraphNode().getLayoutY() == moved.y);
      assertNotEquals(linkBefore, down.getBoundingRect(), "the link follows the node");
      // unselected and clear of the other node, it shows the phone's screen
      mouse(view, background, MouseEvent.BUTTON1, 1);
      waitFor(() -> view.getSelectedNodes().isEmpty());
      // Pixel (3, 3) of the phone's visible image is the colour expected somewhere in the node's
      // painted area once the node is unselected.
      int screenColour = viewerPanel().getContext().getDeviceIF().getImageManager().getVisibleImage().getBufferedImage().getRGB(3, 3);
      waitEdt(() -> shows(view, node.getNodeInstance(view).getBoundingRect(), screenColour));

      com.mc.phonescout.common.controllers.GraphController child = view.getGraphController().getChildGraphs().get(0);
      Point before = new Point(node.getGraphNode().getLayoutX(), node.getGraphNode().getLayoutY());
      // Dropping the node's corner onto the box's corner moves the node into the child graph. It
      // then belongs to the child's graph id and leaves this view, which is down to one node.
      drag(view, corner(view, node.getNodeInstance(view)), corner(view, boxes(view).get(0)));
      waitFor(() -> node.getGraphNode().getGraphID() == child.getGraphId() && nodes(view).size() == 1);
      // Undo puts the node back where it was before the drag; redo drops it into the box again.
      ctrl(view, KeyEvent.VK_Z);
      waitFor(() -> nodes(view).size() == 2 && node.getNodeInstance(view) != null && before.equals(node.getNodeInstance(view).getLocation())
         && node.getGraphNode().getLayoutX() == before.x && node.getGraphNode().getLayoutY() == before.y);
      ctrl(view, KeyEvent.VK_Y);
      waitFor(() -> node.getGraphNode().getGraphID() == child.getGraphId() && nodes(view).size() == 1);
      // A second box dropped into the first; the first opens on both.
      Point box = corner(view, boxes(view).get(0));
      // Opens the menu 200 px from the right edge at the top, away from the first box, so the new
      // box is created apart from it.
      click(menuAt(view, new Point(view.getWidth() - 200, 20)), Messages.MSG_COMPONENT_CREATE_CHILD_GRAPH);
      answerInput("Inner " + System.nanoTime());
      waitFor(() -> boxes(view).size() == 2);
      com.mc.phonescout.common.controllers.GraphController inner = view.getGraphController().getChildGraphs().stream().filter(g -> g != child).findFirst().get();
      // Clears the selection, so the drag below moves only the inner box.
      mouse(view, background, MouseEvent.BUTTON1, 1);
      drag(view, corner(view, boxes(view).stream().filter(b -> b.getGraphId() == inner.getGraphId()).findFirst().get()), box);
      waitFor(() -> inner.getGraph().getParentGraph() == child.getGraph() && boxes(view).size() == 1);
      // A single click and then a click with count 2 on the box replace the shown view with one
      // for the child graph. That view must show the moved node and the inner box nested in it.
      mouse(view, box, MouseEvent.BUTTON1, 1);
      mouse(view, box, MouseEvent.BUTTON1, 2);
      waitEdt(() -> currentView() != view && currentView().getGraphController() == child && nodes(currentView()).contains(node)
         && node.getNodeInstance(currentView()) != null && boxes(currentView()).size() == 1);
   }

   @Test
   public void zoomAndScrollByKeysAndWheel() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      double scale = view.getScale();
      // Ctrl+= multiplies the scale by 1.25 and Ctrl+- divides it back, each within 0.01. A wheel
      // event of 3 units must then enlarge the scale, and the Down and Right keys must move the
      // view position.
      ctrl(view, KeyEvent.VK_EQUALS);
      assertEquals(scale * 1.25, view.getScale(), 0.01);
      ctrl(view, KeyEvent.VK_MINUS);
      assertEquals(scale, view.getScale(), 0.01);
      onEdt(() -> { view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1)); return null; });
      assertTrue(view.getScale() > scale);
      int y = view.getViewPosition().y;
      key(view, KeyEvent.VK_DOWN, 0);
      assertTrue(view.getViewPosition().y > y);
      int x = view.getViewPosition().x;
      key(view, KeyEvent.VK_RIGHT, 0);
      assertTrue(view.getViewPosition().x > x);
   }

   @Test
   public void zoomInStillEnlargesAfterZoomingOutAsFarAsItGoes() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      // Twenty-five zoom-outs reach the lowest scale that the view allows. One zoom-in from there
      // must still raise the scale.
      for (int i = 0; i < 25; i++) ctrl(view, KeyEvent.VK_MINUS);
      double scale = view.getScale();
      ctrl(view, KeyEvent.VK_EQUALS);
      assertTrue(view.getScale() > scale, scale + " -> " + view.getScale());
   }

   @Test
   public void enterChildGraphByDoubleClickAndBackByBreadcrumbThenReload() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      Graph root = graph(view);
      String name = "Inner " + System.nanoTime();
      // Ctrl+S asks for a name and creates a child graph shown as a box. A double-click on the box
      // enters it, which adds a second breadcrumb.
      ctrl(view, KeyEvent.VK_S);
      answerInput(name);
      waitFor(() -> boxes(view).size() == 1);
      Point box = corner(view, boxes(view).get(0));
      mouse(view, box, MouseEvent.BUTTON1, 1);
      mouse(view, box, MouseEvent.BUTTON1, 2);
      waitFor(() -> shownGraph() != null && name.equals(shownGraph().getName()) && breadcrumbs().size() == 2);
      // Opening the shown main graph again from the tree stays in the child graph.
      doubleClick(tree(), viewerPanel().getContext().findTreeItem(root));
      // The checked state already holds before the tree double-click takes effect, so this pause
      // lets any switch away from the child graph happen before the check runs.
      Thread.sleep(300);
      waitEdt(() -> name.equals(shownGraph().getName()) && breadcrumbs().size() == 2);
      Breadcrumb first = breadcrumbs().get(0);
      assertEquals(root.getName(), first.getText());
      onEdt(() -> {
         // Sends a single click to the first breadcrumb, which carries the root graph's name. It
         // must show the root graph again.
         first.dispatchEvent(new MouseEvent(first, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1));
         return null;
      });
      waitFor(() -> shownGraph() == root);

      // Reloading builds a new view for the same root graph. The box count is then read from that
      // new view, not the old one.
      click(menuAt(view, new Point(5, 5)), Messages.MSG_COMPONENT_RELOAD_GRAPH_2);
      waitEdt(() -> shownGraph() == root && currentView() != view && currentView().getGraphController().isLoaded());
      assertEquals(1, boxes(view()).size());
   }

   @Test
   public void undoAndRedoByKeysButtonsAndMenuShowTheOperationName() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      ctrl(view, KeyEvent.VK_M);
      answerInput("2");
      waitFor(() -> nodes(view).size() == 2);
      String name = Messages.MSG_COMPONENT_CREATE_MANY_NODES.toLowerCase();
      // The undo button's tooltip is the undo label, a space, and the lower-cased operation name.
      // After an undo, the redo tooltip ends with the same name, and the context menu item joins
      // the redo label and the name the same way.
      waitEdt(() -> (Messages.MSG_COMPONENT_UNDO_3 + " " + name).equals(button(Messages.MSG_COMPONENT_UNDO_3).getToolTipText()));
      ctrl(view, KeyEvent.VK_Z);
      waitFor(() -> nodes(view).isEmpty() && graph(view).getGraphNodes().length == 0);
      waitEdt(() -> button(Messages.MSG_COMPONENT_REDO_3).getToolTipText().endsWith(name));
      ctrl(view, KeyEvent.VK_Y);
      waitFor(() -> nodes(view).size() == 2 && graph(view).getGraphNodes().length == 2);
      waitEdt(() -> button(Messages.MSG_COMPONENT_UNDO_3).isEnabled());
      press(button(Messages.MSG_COMPONENT_UNDO_3));
      waitFor(() -> nodes(view).isEmpty());
      waitEdt(() -> button(Messages.MSG_COMPONENT_REDO_3).isEnabled());
      click(menuAt(view, new Point(5, 5)), Messages.MSG_COMPONENT_REDO_3 + " " + name);
      waitFor(() -> nodes(view).size() == 2);
   }

   @Test
   public void inspectorChangesRootEndpointAndOverlayUndoably() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      ctrl(view, KeyEvent.VK_M);
      answerInput("2");
      waitFor(() -> nodes(view).size() == 2);
      // Selects only the second node, so the inspector edits that node alone.
      FreeNavNodeController node = nodes(view).get(1);
      mouse(view, corner(view, node.getNodeInstance(view)), MouseEvent.BUTTON1, 1);
      waitFor(() -> view.getSelectedNodes().equals(List.of(node)));
      ctrl(view, KeyEvent.VK_I);
      JDialog inspector = inspector();
      waitEdt(() -> field(inspector, Messages.MSG_COMPONENT_IS_ROOT) != null);
      choose(inspector, Messages.MSG_COMPONENT_IS_ROOT, BooleanComboValueChanger.s_true);
      waitFor(() -> graph(view).getRootGraphNode() == node.getGraphNode() && node.isRoot());
      choose(inspector, Messages.MSG_COMPONENT_IS_ENDPOINT, BooleanComboValueChanger.s_true);
      waitFor(() -> node.getGraphNode().getIsEndpoint());
      // Undo reverts only the last change, the endpoint flag. The node stays the graph's root.
      ctrl(view, KeyEvent.VK_Z);
      waitFor(() -> !node.getGraphNode().getIsEndpoint());
      assertSame(node.getGraphNode(), graph(view).getRootGraphNode());

      ctrl(view, KeyEvent.VK_A);
      // With both nodes selected, the inspector title starts with "2 ". Setting overlay there must
      // reach every node.
      waitEdt(() -> inspector.getTitle().startsWith("2 ") && field(inspector, Messages.MSG_COMPONENT_IS_OVERLAY) != null);
      choose(inspector, Messages.MSG_COMPONENT_IS_OVERLAY, BooleanComboValueChanger.s_true);
      waitFor(() -> nodes(view).stream().allMatch(n -> n.getGraphNode().getIsOverlay()));
   }

   @Test
   public void inspectorFromBoxMenuRenamesChildGraphAndCtrl3Toggles() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      ctrl(view, KeyEvent.VK_S);
      answerInput("Named " + System.nanoTime());
      waitFor(() -> boxes(view).size() == 1);
      click(menuAt(view, corner(view, boxes(view).get(0))), Messages.MSG_COMPONENT_EDIT_PROPERTIES);
      JDialog inspector = inspector();
      waitEdt(() -> field(inspector, Messages.MSG_COMPONENT_GRAPH_NAME) != null);
      String name = "Renamed " + System.nanoTime();
      onEdt(() -> {
         JTextField text = (JTextField)field(inspector, Messages.MSG_COMPONENT_GRAPH_NAME);
         text.setText(name);
         // Setting the text alone is not enough. The action event commits the new name to the
         // child graph.
         text.postActionEvent();
         return null;
      });
      Graph child = view.getGraphController().getChildGraphs().get(0).getGraph();
      waitFor(() -> name.equals(child.getName()));
      // Ctrl+3 hides the open inspector, and pressing it again shows the inspector once more.
      ctrl(view, KeyEvent.VK_3);
      waitFor(() -> !inspector.isShowing());
      ctrl(view, KeyEvent.VK_3);
      waitFor(() -> inspector.isShowing());
   }

   @Test
   public void editMediaByDoubleClickImportsFramesThenSplitLastFrameAndHighlightLinks() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      FreeNavNodeController node = oneNode(view);
      Point at = corner(view, node.getNodeInstance(view));
      mouse(view, at, MouseEvent.BUTTON1, 1);
      mouse(view, at, MouseEvent.BUTTON1, 2);
      waitFor(() -> window(EditNodeMediaDialog.class) != null);
      EditNodeMediaDialog dialog = window(EditNodeMediaDialog.class);
      AbstractButton importButton = onEdt(() -> dialogButton(dialog, Messages.MSG_COMPONENT_IMPORT_FRAMES));
      // The import button is clicked later on the event thread, so this thread is free to create
      // the files and answer the file chooser that the button opens.
      java.awt.EventQueue.invokeLater(() -> importButton.doClick(0));
      File dir = java.nio.file.Files.createTempDirectory("frames").toFile();
      File[] files = new File[3];
      // Writes three PNGs, 40, 41 and 42 px wide and 60 px high, named f0 to f2. The dialog must
      // then report 3 images imported, and the node must hold 3 frames after Save.
      for (int i = 0; i < 3; i++) ImageIO.write(new BufferedImage(40 + i, 60, BufferedImage.TYPE_INT_RGB), "png", files[i] = new File(dir, "f" + i + ".png"));
      chooseFiles(files);
      waitEdt(() -> find(dialog, JLabel.class).stream().anyMatch(l -> (3 + Messages.MSG_COMPONENT__IMAGES_IMPORTED).equals(l.getText())));
      press(dialogButton(dialog, Messages.MSG_COMPONENT_SAVE_6));
      waitFor(() -> frames(node) == 3 && window(EditNodeMediaDialog.class) == null);

      // Splitting the last frame takes one frame off the node (3 to 2), puts it into a new node
      // holding 1 frame, and links the node to the new node.
      click(menuAt(view, at), Messages.MSG_COMPONENT_SPLIT_LAST_FRAME);
      waitFor(() -> nodes(view).size() == 2 && frames(node) == 2 && node.getOutgoingLinks().size() == 1);
      FreeNavNodeController split = nodes(view).stream().filter(n -> n != node).findFirst().get();
      assertEquals(1, frames(split));

      click(menuAt(view, at), Messages.MSG_COMPONENT_HIGHLIGHT_LINKS);
      waitFor(() -> node.isLinksHighlighted());
   }

   @Test
   public void takeSnapshotOfSelectedNodeSetFlipThenExportItsFrame() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      FreeNavNodeController node = oneNode(view);
      mouse(view, corner(view, node.getNodeInstance(view)), MouseEvent.BUTTON1, 1);
      ctrl(view, KeyEvent.VK_T);
      waitFor(() -> frames(node) == 1);
      ctrl(view, KeyEvent.VK_I);
      choose(inspector(), Messages.MSG_COMPONENT_FLIP_STATE, Messages.MSG_COMPONENT_CLOSED);
      // Setting the flip state to closed must give the node's media an LCD index of 4.
      waitFor(() -> PhoneScoutUtils.getMedia(node.getGraphNode()).getLcdIndex() == 4);

      // Ctrl+Shift+E exports the frame. For the name "shot", which has no extension, the file
      // written is shot.png.
      key(view, KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
      File file = new File(java.nio.file.Files.createTempDirectory("export").toFile(), "shot");
      chooseFiles(file);
      waitFor(() -> new File(file.getPath() + ".png").length() > 0);
      assertNotNull(ImageIO.read(new File(file.getPath() + ".png")));

      key(view, KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
      // A name that already ends in .png is used as it is: named.png is written and no
      // named.png.png appears.
      File named = new File(file.getParentFile(), "named.png");
      chooseFiles(named);
      waitFor(() -> named.length() > 0);
      assertFalse(new File(named.getPath() + ".png").exists());
   }

   @Test
   public void dragNodeIntoTheOtherViewersChildGraph() throws Exception
   {
      FreeNavGraphView left = openNewGraph(0);
      FreeNavNodeController node = oneNode(left);
      click(menuAt(left, new Point(10, 10)), Messages.MSG_COMPONENT_CREATE_CHILD_GRAPH);
      answerInput("Other " + System.nanoTime());
      waitFor(() -> boxes(left).size() == 1);
      Container panel = viewerPanel();
      // The left-arrow button of the viewer panel makes the panel hold a second viewer, which is
      // found as the second FreeNavGraphViewer.
      press(find(panel, JButton.class).stream().filter(b -> b.getIcon() == UIDefines.ICON_ARROW_LEFT_7).findFirst().get());
      FreeNavGraphViewer rightViewer = onEdt(() -> find(panel, FreeNavGraphViewer.class).get(1));
      waitEdt(() -> rightViewer.getCurrentGraphView() != null && rightViewer.getCurrentGraphView().isShowing());
      FreeNavGraphView right = rightViewer.getCurrentGraphView();
      waitFor(() -> boxes(right).size() == 1);
      Point box = corner(right, boxes(right).get(0));
      mouse(right, box, MouseEvent.BUTTON1, 1);
      // Double-clicks the box in the right viewer, so that the right viewer shows the child graph
      // while the left one still shows the main graph.
      mouse(right, box, MouseEvent.BUTTON1, 2);
      Graph child = left.getGraphController().getChildGraphs().get(0).getGraph();
      waitEdt(() -> rightViewer.getCurrentGraphView() != right && rightViewer.getCurrentGraphView().getGraphController().getGraph() == child);

      // The drag crosses from one view to another, and a dispatched event only reaches the
      // component it is sent to. So both ends are converted to screen coordinates and the drag is
      // made with a Robot.
      Point from = corner(left, node.getNodeInstance(left));
      onEdt(() -> { SwingUtilities.convertPointToScreen(from, left); return null; });
      Point to = onEdt(() -> { Point p = new Point(rightViewer.getCurrentGraphView().getWidth() / 2, rightViewer.getCurrentGraphView().getHeight() / 2); SwingUtilities.convertPointToScreen(p, rightViewer.getCurrentGraphView()); return p; });
      java.awt.Robot robot = new java.awt.Robot();
      robot.setAutoDelay(20);
      robot.mouseMove(from.x, from.y);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      // Moves the pointer in 20 even steps. For example, from x 100 to 300, step 5 gives 100 + 200
      // * 5 / 20 = 150.
      for (int i = 1; i <= 20; i++) robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      waitFor(() -> node.getGraphNode().getGraphID() == child.getID() && nodes(left).isEmpty());
   }

   // ---- helpers

   static void ctrl(FreeNavGraphView view, int code) throws Exception
   {
      // Sends a key press with only Ctrl held.
      key(view, code, InputEvent.CTRL_DOWN_MASK);
   }

   static FreeNavNodeController oneNode(FreeNavGraphView view) throws Exception
   {
      // Creates exactly one node through Ctrl+M and a count of "1", and returns its controller.
      ctrl(view, KeyEvent.VK_M);
      answerInput("1");
      waitFor(() -> nodes(view).size() == 1);
      return nodes(view).get(0);
   }

   static int frames(FreeNavNodeController node)
   {
      // Counts the node's ordered frames, and returns 0 when the node has no media.
      com.mc.obmodel.GraphMedia media = PhoneScoutUtils.getMedia(node.getGraphNode());
      return media == null ? 0 : PhoneScoutUtils.getOrderedFrames(media).length;
   }

   static AbstractButton dialogButton(Window dialog, String text)
   {
      // Matches the button's text exactly. If no button matches, it fails the test with an
      // AssertionError instead of returning null.
      for (AbstractButton button : find(dialog, AbstractButton.class)) if (text.equals(button.getText())) return button;
      throw new AssertionError("no button " + text);
   }

   /** Waits for a file chooser, selects the files in it and approves. */
   static void chooseFiles(File... files) throws Exception
   {
      waitEdt(() -> inDialog(JFileChooser.class) != null);
      onEdt(() -> {
         JFileChooser chooser = inDialog(JFileChooser.class);
         // Approves all the given files when the chooser allows several. Otherwise only the first
         // file is used.
         if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
         else chooser.setSelectedFile(files[0]);
         chooser.approveSelection();
         return null;
      });
   }

   static JDialog inspector() throws Exception
   {
      waitFor(() -> window(ObjectInspectorPanel.class) != null);
      return window(ObjectInspectorPanel.class);
   }

   /** The editor beside the inspector's caption "name:". */
   static java.awt.Component field(JDialog inspector, String name)
   {
      for (JLabel label : find(inspector, JLabel.class))
      {
         Container panel = label.getParent();
         // Returns the component that follows a label reading name + ":" in that label's parent. A
         // label that is its parent's last child never matches, because the loop stops one short
         // of the end.
         for (int i = 0; i < panel.getComponentCount() - 1; i++) if ((name + ":").equals(label.getText()) && panel.getComponent(i) == label) return panel.getComponent(i + 1);
      }
      return null;
   }

   static void choose(JDialog inspector, String name, String value) throws Exception
   {
      // Retries until the editor exists, returning false while it is null, then selects the value
      // in the combo box.
      waitEdt(() -> {
         JComboBox<?> combo = (JComboBox<?>)field(inspector, name);
         if (combo != null) combo.setSelectedItem(value);
         return combo != null;
      });
   }

   public static FreeNavGraphView currentView()
   {
      // Uses the first graph viewer in the frame, which is the left one when two viewers are
      // shown.
      return find(frame(), FreeNavGraphViewer.class).get(0).getCurrentGraphView();
   }

   /** A point just inside the object's top left corner, in view coordinates. */
   public static Point corner(FreeNavGraphView view, com.nwoods.jgo.JGoObject object) throws Exception
   {
      return onEdt(() -> {
         // Converts a point 10 document units right of and below the object's top left into view
         // pixels. For example, left 100, view x 0, scale 0.5 and left inset 0 give round(110 *
         // 0.5) + 0 = 55.
         Point v = view.getViewPosition();
         return new Point((int)Math.round((object.getLeft() + 10 - v.x) * view.getScale()) + view.getInsets().left,
            (int)Math.round((object.getTop() + 10 - v.y) * view.getScale()) + view.getInsets().top);
      });
   }

   /** Presses the first button at from, drags in steps to to and releases there. */
   static void drag(FreeNavGraphView view, Point from, Point to) throws Exception
   {
      onEdt(() -> {
         long when = System.currentTimeMillis();
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1));
         // Five drag events, at 1/5 to 5/5 of the way. For example, from (0, 0) to (100, 50) they
         // land at (20, 10), (40, 20) and so on up to (100, 50), each with integer division after
         // the multiplication.
         for (int i = 1; i <= 5; i++)
         {
            int x = from.x + (to.x - from.x) * i / 5, y = from.y + (to.y - from.y) * i / 5;
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, when, InputEvent.BUTTON1_DOWN_MASK, x, y, 0, false, MouseEvent.NOBUTTON));
         }
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, when, InputEvent.BUTTON1_DOWN_MASK, to.x, to.y, 1, false, MouseEvent.BUTTON1));
         return null;
      });
   }

   static FreeNavGraphView openNewGraph(int device) throws Exception
   {
      // createGraph already waits until the graph is shown. view() then takes its view, and the
      // controller must report the graph as loaded before the caller acts.
      createGraph(device);
      FreeNavGraphView view = view();
      waitFor(() -> view.getGraphController().isLoaded());
      return view;
   }

   static Graph graph(FreeNavGraphView view)
   {
      return view.getGraphController().getGraph();
   }

   public static List<FreeNavNodeController> nodes(FreeNavGraphView view)
   {
      List<FreeNavNodeController> result = new java.util.ArrayList<FreeNavNodeController>();
      // Every child node of the graph controller is cast to FreeNavNodeController.
      for (Object node : view.getGraphController().getChildNodes()) result.add((FreeNavNodeController)node);
      return result;
   }

   public static List<CollapsedGraphView> boxes(FreeNavGraphView view)
   {
      List<CollapsedGraphView> result = new java.util.ArrayList<CollapsedGraphView>();
      com.nwoods.jgo.JGoLayer layer = view.getDocument().getDefaultLayer();
      // Walks the default layer of the view's document and keeps each CollapsedGraphView whose
      // graph id is not 0, in layer order.
      for (com.nwoods.jgo.JGoListPosition pos = layer.getFirstObjectPos(); pos != null; pos = layer.getNextObjectPos(pos))
      {
         Object o = layer.getObjectAtPos(pos);
         if (o instanceof CollapsedGraphView && ((CollapsedGraphView)o).getGraphId() != 0) result.add((CollapsedGraphView)o);
      }
      return result;
   }

   public static List<FreeNavLinkView> links(FreeNavGraphView view)
   {
      List<FreeNavLinkView> result = new java.util.ArrayList<FreeNavLinkView>();
      com.nwoods.jgo.JGoLayer layer = view.getDocument().getDefaultLayer();
      for (com.nwoods.jgo.JGoListPosition pos = layer.getFirstObjectPos(); pos != null; pos = layer.getNextObjectPos(pos))
      {
         // Keeps each link view in the default layer, in layer order.
         if (layer.getObjectAtPos(pos) instanceof FreeNavLinkView) result.add((FreeNavLinkView)layer.getObjectAtPos(pos));
      }
      return result;
   }

   /** The document rectangle in view coordinates. */
   static Rectangle toView(FreeNavGraphView view, Rectangle doc)
   {
      // Shifts by the view position, scales, and adds the insets. For example, x 200, view x 50,
      // scale 2 and left inset 1 give (150 * 2) + 1 = 301, and a width of 30 becomes 60.
      Point v = view.getViewPosition();
      double s = view.getScale();
      return new Rectangle((int)Math.round((doc.x - v.x) * s) + view.getInsets().left, (int)Math.round((doc.y - v.y) * s) + view.getInsets().top,
         (int)Math.round(doc.width * s), (int)Math.round(doc.height * s));
   }

   /** Whether the view, painted, has this colour somewhere in the document rectangle (on the event thread). */
   static boolean shows(FreeNavGraphView view, Rectangle doc, int rgb)
   {
      Rectangle area = toView(view, doc);
      BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
      view.paint(image.getGraphics());
      // Scans only the part of the area that lies inside the painted image, so an area fully
      // outside it returns false. Alpha is masked off on both sides before comparing.
      for (int x = Math.max(0, area.x); x < Math.min(image.getWidth(), area.x + area.width); x++)
      {
         for (int y = Math.max(0, area.y); y < Math.min(image.getHeight(), area.y + area.height); y++)
         {
            if ((image.getRGB(x, y) & 0xffffff) == (rgb & 0xffffff)) return true;
         }
      }
      return false;
   }

   static void closeMediaDialog() throws Exception
   {
      // Cancels the media dialog that is showing.
      press(dialogButton(window(EditNodeMediaDialog.class), Messages.MSG_COMPONENT_CANCEL_53));
   }

   static void press(AbstractButton button) throws Exception
   {
      onEdt(() -> { button.doClick(0); return null; });
   }

   /** The button of the shown viewer's bar whose tooltip (the action's name) starts with the text. */
   static AbstractButton button(String name)
   {
      // Searches only the first viewer's buttons, and returns the first one whose tooltip starts
      // with the name.
      for (JButton button : find(find(frame(), FreeNavGraphViewer.class).get(0), JButton.class))
      {
         if (button.getToolTipText() != null && button.getToolTipText().startsWith(name)) return button;
      }
      throw new AssertionError("no button " + name);
   }

   public static void mouse(FreeNavGraphView view, Point at, int button, int clicks) throws Exception
   {
      // Only a right-button press is flagged as the popup trigger. The release never is, so the
      // menu is opened by the press.
      int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
      onEdt(() -> {
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask, at.x, at.y, clicks, button == MouseEvent.BUTTON3, button));
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), mask, at.x, at.y, clicks, false, button));
         return null;
      });
   }

   static JPopupMenu menuAt(FreeNavGraphView view, Point at) throws Exception
   {
      // Right-clicks at the point and returns the context menu once one is showing.
      mouse(view, at, MouseEvent.BUTTON3, 1);
      waitFor(() -> popup() != null);
      return popup();
   }

   static List<Breadcrumb> breadcrumbs()
   {
      // Breadcrumbs of the first viewer, in the order that find returns them.
      return find(find(frame(), FreeNavGraphViewer.class).get(0), Breadcrumb.class, false);
   }
}
