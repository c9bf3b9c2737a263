/*
 * Exercises the Widget Builder card of the shared studio window as a user would. Every action goes
 * through dispatched key strokes, mouse presses and drags on the graph view, context-menu clicks
 * and dialog buttons, and each test then polls the model and the drawn view until they agree. Each
 * test makes its own graph through the tree's device menu, so tests do not share nodes. Helpers
 * map node views to model nodes and links by id, find dialogs and popups among
 * Window.getWindows(), and click later on the event thread so a modal dialog never blocks the test
 * thread.
 */
package com.mc.phonescout.freenav.links;

import static com.mc.phonescout.StudioFixture.*;
import static com.mc.common.resource.Messages.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.device.access.views.device.PhoneButton;
import com.mc.device.access.views.device.image.layers.DeviceKeyInputLayer;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.common.ui.PhonescoutDeviceImage;
import com.mc.phonescout.common.ui.VKeysEditor;
import com.mc.phonescout.freenav.controllers.CommonLinkController;
import com.mc.phonescout.freenav.ui.components.NotLoadedNodeMessagePanel;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.FreeNavViewerPanel;
import com.mc.phonescout.freenav.ui.jgo.AbstractWidgetArea;
import com.mc.phonescout.freenav.ui.jgo.CollapsedGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavLinkView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavNodeView;
import com.mc.phonescout.freenav.ui.panels.*;
import com.mc.phonescout.freenav.ui.tree.DeviceWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.labels.LinkLabel;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.controllers.DataOperation;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Widget Builder editor: links, link tables, common links, import, cross-viewer link.
 */
public class FreeNavLinksTest
{
   /**
    * Passed as the button to mouse and click; mouse adds BUTTON3_DOWN_MASK for RIGHT and
    * BUTTON1_DOWN_MASK otherwise, and marks only a RIGHT press as a popup trigger.
    */
   private static final int LEFT = MouseEvent.BUTTON1, RIGHT = MouseEvent.BUTTON3;

   /** Closes the editors and dialogs an earlier test left open, as the user would. */
   @BeforeEach
   public void closeDialogs() throws Exception
   {
      app();
      onEdt(() -> {
         // Every showing dialog except FloatingPanel windows is disposed, so a dialog left by an
         // earlier test cannot be matched by dialog() in this one.
         for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && !(w instanceof FloatingPanel)) w.dispose();
         return null;
      });
   }

   @Test
   public void ctrlLLinksSelectedNodeToTheNodeClickedOrFoundWithCtrlF() throws Exception
   {
      var view = newGraph();
      var n = nodes(view, 3);
      // The selected node becomes the source of the link that ctrl L starts.
      click(view, n.get(0), LEFT, 0);
      key(view, "ctrl L");
      var editor = dialog(d -> d.getTitle().equals(MSG_COMPONENT_NEW_LINK));
      // While the new-link dialog is open, a click on another node sets the destination, which the
      // dialog shows as a label "node <id>".
      click(view, n.get(1), LEFT, 0);
      var vKey = chooseKey(editor, 1);
      waitFor(() -> edt(() -> label(editor, "node " + n.get(1).getNodeId())));
      // Ctrl F pressed in the editor's key box opens Find Node from inside the link editor; the
      // node found replaces the clicked one as the destination.
      key(find(editor, JComboBox.class).get(0), "ctrl F");
      var find = dialog(d -> d.getTitle().equals(MSG_COMPONENT_FIND_NODE));
      typeNodeId(find, n.get(2).getNodeId());
      button(find, MSG_COMPONENT_FIND);
      waitFor(() -> edt(() -> label(editor, "node " + n.get(2).getNodeId())));
      button(editor, MSG_COMPONENT_SAVE_6);
      waitFor(() -> links(node(n.get(0))).size() == 1 && !linkViews(view).isEmpty());
      // The saved link leads to n2, the node found last, not to n1, the node clicked first.
      assertEquals(n.get(2).getNodeId(), dest(n.get(0), vKey));
   }

   @Test
   public void customTemplateLinksNextAndPreviousKeys() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      key(view, "ctrl A");
      waitFor(() -> view.getSelectedNodes().size() == 2);
      // With both nodes selected, the custom prompt takes two key lists. The first field's "a; b"
      // gives n0 two links to n1, one per key, and the second field's "c" gives n1 one link back
      // to n0, which the counts 2 and 1 below check.
      var prompt = menuDialog(view, n.get(1), MSG_COMPONENT_CREATE_CUSTOM_LINK, MSG_COMPONENT_CREATE_FAST_LINK, MSG_COMPONENT_CUSTOM);
      onEdt(() -> { find(prompt, JTextField.class).get(0).setText("a; b"); find(prompt, JTextField.class).get(1).setText("c"); return null; });
      button(prompt, "OK");
      waitFor(() -> links(node(n.get(0))).size() == 2 && links(node(n.get(1))).size() == 1);
      assertEquals(n.get(1).getNodeId(), dest(n.get(0), "b"));
      assertEquals(n.get(0).getNodeId(), dest(n.get(1), "c"));
   }

   @Test
   public void dynamicLinkFromNodeMenuHasNoDestinationAndTagType3() throws Exception
   {
      var view = newGraph();
      var source = nodes(view, 1).get(0);
      var editor = menuDialog(view, source, MSG_COMPONENT_NEW_DYNAMIC_LINK, MSG_COMPONENT_CREATE_DYNAMIC_LINK);
      var vKey = addKey(editor, 1);
      button(editor, MSG_COMPONENT_SAVE_6);
      waitFor(() -> links(node(source)).size() == 1);
      GraphLink link = links(node(source)).get(0);
      // A dynamic link has no destination node, so its destination id reads 0.
      assertEquals(0, link.getDestinationGraphNodeID());
      assertEquals(vKey, link.getKeyVirtualID());
      assertEquals(3, link.getGraphTagTypeWID());
   }

   @Test
   public void templateLeftRightLinksNeighboursBothWays() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 3));
      key(view, "ctrl A");
      waitFor(() -> view.getSelectedNodes().size() == 3);
      click(view, n.get(1), RIGHT, 0);
      waitFor(() -> popup() != null);
      // The popup must open where the node was clicked: the click point in view coordinates is
      // compared with the popup's screen position converted into the same view.
      Point at = onEdt(() -> toView(view, point(view, n.get(1))));
      Point shown = onEdt(() -> { Point p = popup().getLocationOnScreen(); SwingUtilities.convertPointFromScreen(p, view); return p; });
      assertEquals(at, shown);
      menu(MSG_COMPONENT_CREATE_FAST_LINK, MSG_COMPONENT_LEFTRIGHT);
      // The middle node gets a link each way, RIGHT_2 to n2 and LEFT_2 to n0, and each end node
      // gets one link back toward n1.
      waitFor(() -> links(node(n.get(1))).size() == 2);
      assertEquals(n.get(2).getNodeId(), dest(n.get(1), MSG_COMPONENT_RIGHT_2));
      assertEquals(n.get(0).getNodeId(), dest(n.get(1), MSG_COMPONENT_LEFT_2));
      assertEquals(n.get(1).getNodeId(), dest(n.get(0), MSG_COMPONENT_RIGHT_2));
      assertEquals(1, links(node(n.get(2))).size());
   }

   @Test
   public void drawingPortToPortOpensEditorAndCancelRemovesTheNewLink() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      drawLink(view, n.get(0), n.get(1));
      var editor = dialog(d -> d.getTitle().startsWith(MSG_COMPONENT_LINK_EDITOR_2));
      // The drawn link is already in the view while its editor is open, before any key is saved.
      waitFor(() -> linkViews(view).size() == 1);
      button(editor, MSG_COMPONENT_CANCEL_53);
      // Cancel takes the new link out of both the view and the model.
      waitFor(() -> linkViews(view).isEmpty() && links(node(n.get(0))).isEmpty());

      drawLink(view, n.get(0), n.get(1));
      editor = dialog(d -> d.getTitle().startsWith(MSG_COMPONENT_LINK_EDITOR_2));
      var vKey = addKey(editor, 1);
      button(editor, MSG_COMPONENT_SAVE_6);
      waitFor(() -> links(node(n.get(0))).size() == 1 && linkViews(view).size() == 1);
      assertEquals(n.get(1).getNodeId(), dest(n.get(0), vKey));
   }

   @Test
   public void doubleClickedLinkEditsKeysAndLinkMenuRemovesIt() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      linkWithKey(view, n.get(0), n.get(1), 1);

      // A double click opens the editor of the existing link; adding a second key there gives the
      // source a second GraphLink, one per key.
      doubleClick(view, linkViews(view).get(0));
      var second = dialog(d -> d.getTitle().startsWith(MSG_COMPONENT_LINK_EDITOR_2));
      var vKey = addKey(second, 2);
      button(second, MSG_COMPONENT_SAVE_6);
      waitFor(() -> links(node(n.get(0))).size() == 2);
      assertNotNull(linkWith(node(n.get(0)), vKey));

      click(view, linkViews(view).get(0), RIGHT, 0);
      // Remove Link on the one drawn link removes both keyed GraphLinks of the source.
      menu(MSG_COMPONENT_REMOVE_LINK);
      waitFor(() -> links(node(n.get(0))).isEmpty() && linkViews(view).isEmpty());
   }

   @Test
   public void clearingEveryKeyInTheLinkEditorRemovesTheLinkAndAddsNoEmptyKey() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      var vKey = linkWithKey(view, n.get(0), n.get(1), 1);
      doubleClick(view, linkViews(view).get(0));
      var editor = dialog(d -> d.getTitle().startsWith(MSG_COMPONENT_LINK_EDITOR_2));
      // Emptying the key text and saving must leave no link at all, not a link with an empty key.
      onEdt(() -> { find(editor, VKeysEditor.class).get(0).setText(""); return null; });
      button(editor, MSG_COMPONENT_SAVE_6);
      waitFor(() -> !editor.isShowing() && linkWith(node(n.get(0)), vKey) == null);
      assertEquals(List.of(), links(node(n.get(0))));
   }

   @Test
   public void nodeLinkTableRefusesARowWithoutDestinationThenAddsUpdatesAndRemovesRows() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 3));
      click(view, n.get(0), LEFT, 0);
      // Ctrl E opens the selected node's link table, whose title ends with a space and the node
      // id.
      key(view, "ctrl E");
      var editor = dialog(d -> d.getTitle().endsWith(" " + n.get(0).getNodeId()));
      button(editor, MSG_COMPONENT_ADD_REGULAR_LINK);
      // A new row's key box is the last enabled one, so the wait ends once the row is ready for a
      // key.
      waitFor(() -> edt(() -> lastEnabled(find(editor, JComboBox.class)) != null));
      var vKey = chooseKey(editor, 1);
      // OK without a destination must be refused with a message and must add no link.
      button(editor, MSG_COMPONENT_OK_23);
      dismiss(MSG_COMPONENT_INAVLID_NODE);
      assertTrue(links(node(n.get(0))).isEmpty());
      pickDestination(view, editor, n.get(1));
      waitFor(() -> links(node(n.get(0))).size() == 1);
      assertEquals(n.get(1).getNodeId(), dest(n.get(0), vKey));

      button(editor, MSG_COMPONENT_EDIT_4);
      // During an edit the row's button reads OK_24 instead of OK_23, so waiting for that text
      // shows the row is in edit mode.
      waitFor(() -> edt(() -> find(editor, AbstractButton.class).stream().anyMatch(b -> MSG_COMPONENT_OK_24.equals(b.getText()))));
      chooseKey(editor, 1);
      // A click on n2 while editing changes the row's destination; the count stays 1 and the link
      // now leads to n2.
      click(view, n.get(2), LEFT, 0);
      button(editor, MSG_COMPONENT_OK_24);
      waitFor(() -> links(node(n.get(0))).size() == 1 && links(node(n.get(0))).get(0).getDestinationGraphNodeID() == n.get(2).getNodeId());

      button(editor, MSG_COMPONENT_REMOVE_3);
      waitFor(() -> links(node(n.get(0))).isEmpty());
   }

   @Test
   public void graphAndGlobalCommonLinksAreAddedInTheirScope() throws Exception
   {
      var view = newGraph();
      var destination = nodes(view, 1).get(0);
      backgroundMenu(view, MSG_COMPONENT_EDIT_GRAPH_LINKS);
      var graphEditor = dialog(d -> d.getTitle().equals(MSG_COMPONENT_GRAPH_COMMON_LINKS_EDITOR));
      var vKey = addRow(view, graphEditor, destination, 1);
      // Common links are read back as "SCOPE:key->id" strings, e.g. a graph-scope link with key K
      // to node 12 reads GRAPH:K->12.
      waitFor(() -> commonLinks(view).contains(CommonLinkController.LinkScope.GRAPH + ":" + vKey + "->" + destination.getNodeId()));
      // The row added in this session is edited and removed without reopening the editor.
      button(graphEditor, MSG_COMPONENT_EDIT_4);
      waitFor(() -> edt(() -> find(graphEditor, AbstractButton.class).stream().anyMatch(b -> MSG_COMPONENT_OK_24.equals(b.getText()))));
      var editedKey = chooseKey(graphEditor, 3);
      button(graphEditor, MSG_COMPONENT_OK_24);
      waitFor(() -> commonLinks(view).equals(List.of(CommonLinkController.LinkScope.GRAPH + ":" + editedKey + "->" + destination.getNodeId())));
      button(graphEditor, MSG_COMPONENT_REMOVE_3);
      waitFor(() -> commonLinks(view).isEmpty());

      backgroundMenu(view, MSG_COMPONENT_EDIT_GLOBAL_LINKS);
      var globalEditor = dialog(d -> d.getTitle().equals(MSG_COMPONENT_GLOBAL_COMMON_LINKS_EDITOR));
      var snapshot = onEdt(() -> find(globalEditor, PhoneSnapshot.class).get(0));
      var before = snapshot.getImageBuffer();
      // Update Snapshot must replace the snapshot's image buffer; the wait compares references, so
      // a new buffer object is needed.
      button(globalEditor, MSG_COMPONENT_UPDATE_SNAPSHOT);
      waitFor(() -> snapshot.getImageBuffer() != before);
      var globalKey = addRow(view, globalEditor, destination, 2);
      waitFor(() -> commonLinks(view).contains(CommonLinkController.LinkScope.GLOBAL + ":" + globalKey + "->" + destination.getNodeId()));
      // The graph-scope link was removed above, so the only one left is the new global link.
      assertEquals(1, commonLinks(view).size());
   }

   @Test
   public void importLinksCopiesTheSourceNodesLinksAndAnUnknownIdSaysNotFound() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 3));
      var vKey = linkWithKey(view, n.get(0), n.get(1), 1);
      var select = menuDialog(view, n.get(2), MSG_COMPONENT_IMPORT_LINKS, MSG_COMPONENT_IMPORT_LINKS_2);
      // An id no node has leaves the dialog open and copies nothing.
      unknownIdSaysNotFound(select, MSG_COMPONENT_IMPORT_2);
      assertTrue(links(node(n.get(2))).isEmpty());

      typeNodeId(select, n.get(0).getNodeId());
      button(select, MSG_COMPONENT_IMPORT_2);
      waitFor(() -> links(node(n.get(2))).size() == 1);
      // n2 now holds a copy of n0's link, with the same key and leading to n1.
      assertEquals(n.get(1).getNodeId(), dest(n.get(2), vKey));
   }

   @Test
   public void ctrlShiftLLinksLeftViewersNodeToRightViewersNode() throws Exception
   {
      var left = newGraph();
      var n = spread(left, nodes(left, 2));
      var panel = find(frame(), FreeNavViewerPanel.class).get(0);
      onEdt(() -> {
         // The left-arrow button of the viewer panel opens a second viewer beside the first.
         for (JButton b : find(panel, JButton.class)) if (b.getIcon() == UIDefines.ICON_ARROW_LEFT_7) b.doClick(0);
         return null;
      });
      waitFor(() -> find(panel, FreeNavGraphViewer.class).size() == 2 && right(panel) != null && right(panel).isShowing()
         && nodeViews(right(panel)).size() == 2);
      var right = right(panel);
      waitFor(() -> overviewOf(right).isShowing());
      // Ctrl 5 toggles the right view's overview, which starts out showing.
      key(right, "ctrl 5");
      waitFor(() -> !overviewOf(right).isShowing());
      // Both viewers show one graph through the same controller, so a link made across them lands
      // in one model.
      assertSame(left.getGraphController(), right.getGraphController());
      click(left, n.get(0), LEFT, 0);
      click(right, nodeViews(right).get(1), LEFT, 0);
      // Ctrl shift L in the left view links the node selected there (n0) to the node selected in
      // the right view, which is n1 since node views are sorted by id.
      key(left, "ctrl shift L");
      var editor = dialog(d -> d.getTitle().startsWith(MSG_COMPONENT_LINK_EDITOR_2));
      var vKey = addKey(editor, 1);
      button(editor, MSG_COMPONENT_SAVE_6);
      waitFor(() -> links(node(n.get(0))).size() == 1);
      assertEquals(n.get(1).getNodeId(), dest(n.get(0), vKey));
      onEdt(() -> {
         // The right-arrow button closes the second viewer, so currentView again finds a single
         // viewer.
         for (JButton b : find(panel, JButton.class)) if (b.getIcon() == UIDefines.ICON_ARROW_RIGHT_7) b.doClick(0);
         return null;
      });
      waitFor(() -> !right.isShowing());
   }

   @Test
   public void copyPasteClonesNodesWithTheirLinkAndEscClearsACut() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      var vKey = linkWithKey(view, n.get(0), n.get(1), 1);
      key(view, "ctrl A");
      waitFor(() -> view.getSelectedNodes().size() == 2);
      key(view, "ctrl C");
      // The copy fills the device clipboard in the background, so the test waits for both nodes to
      // appear there.
      waitFor(() -> clipboard(view).getNodes().size() == 2);
      key(view, "ctrl V");
      waitFor(() -> modelNodes(view).size() == 4 && nodeViews(view).size() == 4);
      // nodeViews sorts by id, and the test takes views 2 and 3 as the pasted copies of n0 and n1;
      // the copy's link must lead to the copy of n1, not to n1 itself.
      var copy = node(nodeViews(view).get(2));
      assertEquals(nodeViews(view).get(3).getNodeId(), linkWith(copy, vKey).getDestinationGraphNodeID());

      click(view, n.get(0), LEFT, 0);
      key(view, "ctrl X");
      // A cut only locks the node; it stays in the model until it is pasted.
      waitFor(() -> n.get(0).isLocked());
      key(view, "ESCAPE");
      waitFor(() -> !n.get(0).isLocked());
      // After Escape has cleared the cut, paste adds nothing; the short sleep gives a wrong paste
      // time to show before the count is checked.
      key(view, "ctrl V");
      Thread.sleep(300);
      assertEquals(4, modelNodes(view).size());

      key(view, "ctrl X");
      waitFor(() -> n.get(0).isLocked());
      key(view, "ctrl V");
      // Cut and paste moves the node: the count stays 4 while n0's id no longer belongs to any
      // node of the graph.
      waitFor(() -> modelNodes(view).size() == 4 && node(n.get(0)) == null && nodeViews(view).size() == 4);
   }

   @Test
   public void deleteAsksWithCountsAndRemovesOnlyOnYes() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      linkWithKey(view, n.get(0), n.get(1), 1);
      linkWithKey(view, n.get(1), n.get(0), 2);
      key(view, "ctrl A");
      // Ctrl A selects nodes and links together: 2 nodes plus 2 links give 4 controllers.
      waitFor(() -> view.getSelectedControllers().size() == 4);
      // The expected question, e.g. the prefix followed by "2 nodes and 2 links?", is built from
      // the lower-cased message texts.
      var question = MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE + "2 " + MSG_COMPONENT_NODES.toLowerCase() + " "
         + "and 2 " + MSG_COMPONENT_LINKS.toLowerCase() + "?";
      key(view, "DELETE");
      button(dialog(d -> edt(() -> label(d, question))), "No");
      // After No nothing may change; the sleep gives a wrong removal time to happen before the
      // count is checked.
      Thread.sleep(300);
      assertEquals(2, modelNodes(view).size());
      key(view, "DELETE");
      button(dialog(d -> edt(() -> label(d, question))), "Yes");
      waitFor(() -> modelNodes(view).isEmpty() && nodeViews(view).isEmpty() && linkViews(view).isEmpty());
      // undo draws both nodes and both links again
      key(view, "ctrl Z");
      waitFor(() -> modelNodes(view).size() == 2 && nodeViews(view).size() == 2 && linkViews(view).size() == 2);
   }

   @Test
   public void mergeNodesMovesLinksOntoTheKeptNode() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 3));
      var vKey = linkWithKey(view, n.get(2), n.get(0), 1);
      click(view, n.get(1), LEFT, 0);
      // n1 is selected first and n2 is added with Ctrl, and the merge is asked from n2's menu; n1
      // is kept and n2 removed.
      click(view, n.get(2), LEFT, InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> view.getSelectedNodes().size() == 2);
      button(menuDialog(view, n.get(2), MSG_COMPONENT_MERGE_NODES, MSG_COMPONENT_MERGE_NODES), "Yes");
      waitFor(() -> modelNodes(view).size() == 2 && node(n.get(2)) == null);
      // n2's link moved to n1, so the same key now leads from n1 to n0.
      assertEquals(n.get(0).getNodeId(), dest(n.get(1), vKey));
   }

   @Test
   public void mergeWithIdTakesThePickedNodesLinksAndUnknownIdSaysNotFound() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 3));
      var vKey = linkWithKey(view, n.get(1), n.get(2), 1);
      // Merge With on n0 takes another node by its id: n1 is removed and its link to n2 passes to
      // n0.
      var select = menuDialog(view, n.get(0), MSG_COMPONENT_MERGE_NODE, MSG_COMPONENT_MERGE_WITH);
      unknownIdSaysNotFound(select, MSG_COMPONENT_MERGE);
      typeNodeId(select, n.get(1).getNodeId());
      button(select, MSG_COMPONENT_MERGE);
      waitFor(() -> modelNodes(view).size() == 2 && node(n.get(1)) == null);
      assertEquals(n.get(2).getNodeId(), dest(n.get(0), vKey));
   }

   @Test
   public void ctrlFSelectsTheNodeByIdUnknownSaysNotFoundAndRootIsJumpedTo() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      key(view, "ctrl F");
      var find = dialog(d -> d.getTitle().equals(MSG_COMPONENT_FIND_NODE));
      unknownIdSaysNotFound(find, MSG_COMPONENT_FIND);
      typeNodeId(find, n.get(1).getNodeId());
      button(find, MSG_COMPONENT_FIND);
      waitFor(() -> !find.isShowing() && view.getSelectedNodes().size() == 1
         && view.getSelectedNodes().get(0).getGraphNodeId() == n.get(1).getNodeId());

      // The graph's first child controller is made root through an undoable operation; commit
      // applies it, and Jump to Root Node must then select that controller.
      var root = view.getSelectedNodes().get(0).getParentGraphController().getChildNodes().get(0);
      var op = root.getContext().getDataManager().createUndoableDataOperation("root", "root");
      root.getParentGraphController().setNewRootNode(root, op);
      op.commit();
      waitFor(() -> view.getGraphController().getRootNode() == root);
      backgroundMenu(view, MSG_COMPONENT_JUMP_TO_ROOT_NODE);
      waitFor(() -> view.getSelectedNodes().size() == 1 && view.getSelectedNodes().get(0) == root);
   }

   /**
    * At the start the server's graph is in the tree, not loaded, and the palette lists the server's widgets. Ctrl+F
    * on a node of that graph offers its graph; the link opens it with its nodes, screens and links, and the node is
    * then found here.
    */
   @Test
   public void ctrlFOnANodeOfTheServersGraphNotLoadedOffersItsGraphWhichOpensAndThenHasTheNode() throws Exception
   {
      // A separate DataAccess reads the server's customer, while the graph is looked up by id in
      // the app's DataAccess, so the identity checks below compare objects the editor holds.
      DataAccess server = new DataAccess();
      Graph graph = (Graph)app().getDataAccess().findObject(Graph.class, server.getCustomer().getCustomerGraphs()[0].getGraphID());
      // Takes the third node, so the server's first graph needs at least three nodes.
      int id = graph.getGraphNodes()[2].getID();
      selectCard(MSG_COMPONENT_FREENAV_BUILDER);
      FreeNavTree tree = showing(FreeNavTree.class);
      FreeNavGraphWrapper item = onEdt(() -> {
         for (Enumeration<?> e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).preorderEnumeration(); e.hasMoreElements();)
         {
            Object user = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (user instanceof FreeNavGraphWrapper && ((FreeNavGraphWrapper)user).getGraph() == graph) return (FreeNavGraphWrapper)user;
         }
         return null;
      });
      // The tree item for that graph says in its tooltip that it is not loaded.
      assertTrue(item.getTooltip().contains(MSG_COMPONENT_NOT_LOADED), item.getTooltip());

      var view = newGraph();
      // Ctrl 2 shows the widgets palette; the default layer of each widget area is walked and
      // every object's tooltip is collected.
      key(view, "ctrl 2");
      waitFor(() -> last(WidgetsPanel.class).isShowing());
      Set<String> listed = new HashSet<String>();
      for (AbstractWidgetArea area : find(last(WidgetsPanel.class), AbstractWidgetArea.class))
      {
         JGoLayer layer = area.getDocument().getDefaultLayer();
         for (JGoListPosition pos = layer.getFirstObjectPos(); pos != null; pos = layer.getNextObjectPos(pos)) listed.add(layer.getObjectAtPos(pos).getToolTipText());
      }
      // A widget must be listed exactly when its class id is ABSTRACT: both sides of the assert
      // are booleans for each widget.
      for (com.mc.obmodel.Widget w : server.getCustomer().getWidgets()) assertEquals("ABSTRACT".equals(w.getWidgetClassID()), listed.contains(w.getName()), w.getName());
      // Ctrl 2 again hides the palette before Find.
      key(view, "ctrl 2");

      key(view, "ctrl F");
      var find = dialog(d -> d.getTitle().equals(MSG_COMPONENT_FIND_NODE));
      typeNodeId(find, id);
      button(find, MSG_COMPONENT_FIND);
      // Find on a node of a graph that is not loaded closes the dialog and shows
      // NotLoadedNodeMessagePanel instead of selecting anything.
      waitFor(() -> !find.isShowing() && !find(frame(), NotLoadedNodeMessagePanel.class).isEmpty());
      var link = find(find(frame(), NotLoadedNodeMessagePanel.class).get(0), LinkLabel.class).get(0);
      waitFor(() -> edt(() -> link.getText().contains("\"" + graph.getName() + "\"")));
      // The link label is clicked by dispatching a MOUSE_CLICKED event with click count 2.
      onEdt(() -> { link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false, LEFT)); return null; });
      // The graph counts as open once the message is gone and the current view shows it with one
      // node view per node and one link view per source link, summed over the nodes (3 nodes with
      // 2, 1 and 0 links give 3), and no node lacks media.
      waitFor(() -> find(frame(), NotLoadedNodeMessagePanel.class).isEmpty() && currentView() != null
         && currentView().getGraphController().getGraph() == graph && nodeViews(currentView()).size() == graph.getGraphNodes().length
         && linkViews(currentView()).size() == Arrays.stream(graph.getGraphNodes()).mapToInt(n -> n.getSourceGraphLinks().length).sum()
         && modelNodes(currentView()).stream().noneMatch(NodeController::isMediaMissing));
      assertTrue(modelNodes(currentView()).stream().anyMatch(n -> n.isRoot() && n.getGraphNode() == graph.getRootGraphNode()));

      // With the graph open, the same id now selects the node here.
      key(currentView(), "ctrl F");
      var again = dialog(d -> d.getTitle().equals(MSG_COMPONENT_FIND_NODE));
      typeNodeId(again, id);
      button(again, MSG_COMPONENT_FIND);
      waitFor(() -> !again.isShowing() && currentView().getSelectedNodes().size() == 1 && currentView().getSelectedNodes().get(0).getGraphNodeId() == id);
   }

   @Test
   public void ctrl1To4TogglePanelsWhichHideAndComeBackWithTheCard() throws Exception
   {
      var view = newGraph();
      assertTrue(last(PhonePanel.class).isShowing());
      waitFor(() -> overviewOf(view).isShowing());
      // Each shortcut toggles one panel: the phone panel is hidden, the widgets palette and the
      // inspector are shown, and the overview is hidden.
      for (String k : new String[] { "ctrl 1", "ctrl 2", "ctrl 3", "ctrl 4" }) key(view, k);
      waitFor(() -> !last(PhonePanel.class).isShowing() && last(WidgetsPanel.class).isShowing() && last(ObjectInspectorPanel.class).isShowing()
         && !overviewOf(view).isShowing());

      // Every other card is selected in turn, which hides the palette and the inspector. They come
      // back with the Widget Builder card while the phone panel stays hidden, so the toggled state
      // is kept.
      for (Action card : editor().getChildActions())
      {
         if (!MSG_COMPONENT_FREENAV_BUILDER.equals(card.getValue(Action.NAME))) selectCard((String)card.getValue(Action.NAME));
      }
      waitFor(() -> !last(WidgetsPanel.class).isShowing() && !last(ObjectInspectorPanel.class).isShowing());
      selectCard(MSG_COMPONENT_FREENAV_BUILDER);
      waitFor(() -> last(WidgetsPanel.class).isShowing() && last(ObjectInspectorPanel.class).isShowing());
      assertFalse(last(PhonePanel.class).isShowing());
      // Ctrl 2 hides the palette and ctrl 1 shows the phone panel again.
      key(view, "ctrl 2");
      key(view, "ctrl 1");
      waitFor(() -> !anyShowing(WidgetsPanel.class) && last(PhonePanel.class).isShowing());
   }

   @Test
   public void inVirtualModeAPhoneKeySelectsTheNodeItsLinkLeadsTo() throws Exception
   {
      var view = newGraph();
      var n = spread(view, nodes(view, 2));
      var vKey = linkWithKey(view, n.get(0), n.get(1), 1);
      var phone = last(PhonePanel.class);
      // VIRTUAL puts every device image of the phone panel into virtual mode.
      button(phone, MSG_COMPONENT_VIRTUAL);
      waitFor(() -> edt(() -> find(phone, PhonescoutDeviceImage.class).stream().allMatch(PhonescoutDeviceImage::isInVirtualMode)));
      click(view, n.get(0), LEFT, 0);
      onEdt(() -> {
         PhonescoutDeviceImage image = find(phone, PhonescoutDeviceImage.class).get(0);
         DeviceKeyInputLayer keys = (DeviceKeyInputLayer)image.getLayer(DeviceKeyInputLayer.LAYER_ID);
         for (PhoneButton b : keys.retrieveButtons())
         {
            Rectangle r = b.getBounds();
            // The button whose mask maps to the link's key is pressed at its centre, in the device
            // image's coordinates.
            if (vKey.equals(keys.maskToVkeyForUI(b.getMaskIndex()))) mouse(image, new Point((int)r.getCenterX(), (int)r.getCenterY()), LEFT, 0, 1);
         }
         return null;
      });
      // The key press follows n0's link, so n1 becomes the only selected node.
      waitFor(() -> view.getSelectedNodes().size() == 1 && view.getSelectedNodes().get(0).getGraphNodeId() == n.get(1).getNodeId());
   }

   @Test
   public void nodeAndChildGraphMenusRemoveAfterConfirming() throws Exception
   {
      var view = newGraph();
      var node = nodes(view, 1).get(0);
      button(menuDialog(view, node, MSG_COMPONENT_REMOVE_NODES, MSG_COMPONENT_REMOVE_NODE_2), "Yes");
      waitFor(() -> modelNodes(view).isEmpty() && nodeViews(view).isEmpty());

      // Ctrl S asks for a child graph name and then draws a CollapsedGraphView, which the wait
      // needs unlocked before it is clicked.
      key(view, "ctrl S");
      var prompt = dialog(d -> d.getTitle().equals(MSG_COMPONENT_CHILD_GRAPH_NAME));
      onEdt(() -> { find(prompt, JTextField.class).get(0).setText("child"); return null; });
      button(prompt, "OK");
      waitFor(() -> objects(view).stream().anyMatch(o -> o instanceof CollapsedGraphView && !((CollapsedGraphView)o).isLocked()));
      JGoObject box = objects(view).stream().filter(o -> o instanceof CollapsedGraphView).findFirst().get();
      var graphs = view.getGraphController().getChildGraphs().size();
      click(view, box, RIGHT, 0);
      menu(MSG_COMPONENT_REMOVE_GRAPH_2);
      // The confirmation quotes the child graph's name.
      button(dialog(d -> edt(() -> label(d, "\"child\""))), "Yes");
      // Removing the box takes one graph off the controller's child graphs.
      waitFor(() -> objects(view).stream().noneMatch(o -> o instanceof CollapsedGraphView)
         && view.getGraphController().getChildGraphs().size() == graphs - 1);
   }

   // ---- helpers

   /** Creates a graph through the first device's context menu in the tree; returns its view once shown. */
   private static FreeNavGraphView newGraph() throws Exception
   {
      selectCard(MSG_COMPONENT_FREENAV_BUILDER);
      FreeNavTree tree = showing(FreeNavTree.class);
      // The first child of the tree root is taken as the device.
      DefaultMutableTreeNode device = onEdt(() -> (DefaultMutableTreeNode)((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildAt(0));
      // The wrapper's live vector grows when the graph is made; the new graph is read at index
      // before, so it must be appended at the end.
      Vector<?> graphs = ((DeviceWrapper)device.getUserObject()).getChildrenVec();
      int before = graphs.size();
      onEdt(() -> {
         Rectangle r = tree.getPathBounds(new TreePath(device.getPath()));
         // Right-clicks 5 pixels in from the row's left edge, at its vertical middle.
         return mouse(tree, new Point(r.x + 5, r.y + r.height / 2), MouseEvent.BUTTON3, 0, 1);
      });
      menu(MSG_COMPONENT_CREATE_NEW_GRAPH);
      waitFor(() -> graphs.size() > before);
      Graph graph = ((FreeNavGraphWrapper)graphs.get(before)).getGraph();
      waitFor(() -> currentView() != null && currentView().getGraphController().getGraph() == graph && currentView().isShowing());
      return currentView();
   }

   private static FreeNavGraphView currentView()
   {
      List<FreeNavGraphViewer> viewers = find(frame(), FreeNavGraphViewer.class);
      // Only the first viewer counts; with none shown the result is null.
      return viewers.isEmpty() ? null : viewers.get(0).getCurrentGraphView();
   }

   /** Creates n nodes with ctrl M and returns their views, by id. */
   private static List<FreeNavNodeView> nodes(FreeNavGraphView view, int n) throws Exception
   {
      int before = nodeViews(view).size();
      key(view, "ctrl M");
      JDialog prompt = dialog(d -> d.getTitle().equals(MSG_COMPONENT_ENTER_NODE_COUNT));
      onEdt(() -> { find(prompt, IntegerTextField.class).get(0).setIntegerValue(n); return null; });
      button(prompt, "OK");
      // New nodes start locked; the wait lasts until none is, so later clicks reach unlocked
      // nodes.
      waitFor(() -> nodeViews(view).size() == before + n && nodeViews(view).stream().noneMatch(FreeNavNodeView::isLocked));
      // nodeViews sorts by id, so the last n views are taken as the new nodes.
      return nodeViews(view).subList(before, before + n);
   }

   /** Drags the nodes apart (the first 300 left, the third 250 right), as the user would. */
   private static List<FreeNavNodeView> spread(FreeNavGraphView view, List<FreeNavNodeView> nodes) throws Exception
   {
      // Offsets by position: n0 moves 300 left, n1 stays and n2 moves 250 right; dx has three
      // entries, so at most three nodes may be passed. A node at left 400 ends at 100.
      int[] dx = { -300, 0, 250 };
      for (int i = 0; i < nodes.size(); i++)
      {
         FreeNavNodeView node = nodes.get(i);
         int x = node.getLeft() + dx[i];
         Point from = onEdt(() -> toView(view, point(view, node)));
         if (dx[i] != 0) drag(view, from, new Point(from.x + dx[i], from.y));
         // Waiting for the exact left shows the drag moved the node by the full offset.
         waitFor(() -> node.getLeft() == x);
      }
      return nodes;
   }

   /** Draws a link from the source's port to the destination, as the user would. */
   private static void drawLink(FreeNavGraphView view, FreeNavNodeView source, FreeNavNodeView destination) throws Exception
   {
      Rectangle r = source.getFromPort().getBoundingRect();
      // The drag starts at the centre of the source's from-port and ends on the destination's free
      // point, both turned into view coordinates.
      drag(view, onEdt(() -> toView(view, new Point((int)r.getCenterX(), (int)r.getCenterY()))), onEdt(() -> toView(view, point(view, destination))));
   }

   /** Draws a link and saves it with one key; returns the key. */
   private static String linkWithKey(FreeNavGraphView view, FreeNavNodeView source, FreeNavNodeView destination, int keyIndex) throws Exception
   {
      int before = links(node(source)).size();
      drawLink(view, source, destination);
      JDialog editor = dialog(d -> d.getTitle().startsWith(MSG_COMPONENT_LINK_EDITOR_2));
      String vKey = addKey(editor, keyIndex);
      button(editor, MSG_COMPONENT_SAVE_6);
      // Both the new link and the closed editor are waited for, so the next step cannot find this
      // editor again.
      waitFor(() -> links(node(source)).size() > before && !editor.isShowing());
      return vKey;
   }

   private static List<JGoObject> objects(FreeNavGraphView view)
   {
      List<JGoObject> result = new ArrayList<JGoObject>();
      JGoLayer layer = view.getDocument().getDefaultLayer();
      for (JGoListPosition pos = layer.getFirstObjectPos(); pos != null; pos = layer.getNextObjectPos(pos)) result.add(layer.getObjectAtPos(pos));
      return result;
   }

   private static List<FreeNavNodeView> nodeViews(FreeNavGraphView view)
   {
      List<FreeNavNodeView> result = new ArrayList<FreeNavNodeView>();
      for (JGoObject o : objects(view)) if (o instanceof FreeNavNodeView) result.add((FreeNavNodeView)o);
      // Sorting by node id gives a stable order for access by index, whatever the layer order.
      result.sort(Comparator.comparingInt(FreeNavNodeView::getNodeId));
      return result;
   }

   private static List<JGoObject> linkViews(FreeNavGraphView view)
   {
      List<JGoObject> result = objects(view);
      result.removeIf(o -> !(o instanceof FreeNavLinkView));
      return result;
   }

   private static List<NodeController> modelNodes(FreeNavGraphView view)
   {
      List<NodeController> result = new ArrayList<NodeController>(view.getGraphController().getChildNodes());
      // Deleted nodes can stay among the controller's children, so they are dropped by
      // isDeletedObject.
      result.removeIf(n -> n.getGraphNode().isDeletedObject());
      return result;
   }

   private static GraphNode node(FreeNavNodeView view)
   {
      // Looks the node up by id in the current view's controller; null when no node has that id,
      // as after a merge or a cut and paste.
      for (NodeController node : currentView().getGraphController().getChildNodes()) if (node.getGraphNodeId() == view.getNodeId()) return node.getGraphNode();
      return null;
   }

   private static List<GraphLink> links(GraphNode node)
   {
      return Arrays.asList(node.getSourceGraphLinks());
   }

   private static int dest(FreeNavNodeView source, String vKey)
   {
      // linkWith gives null when no link has the key, so the caller must be sure one exists.
      return linkWith(node(source), vKey).getDestinationGraphNodeID();
   }

   private static GraphLink linkWith(GraphNode node, String vKey)
   {
      for (GraphLink link : links(node)) if (vKey.equals(link.getKeyVirtualID())) return link;
      return null;
   }

   private static List<String> commonLinks(FreeNavGraphView view)
   {
      List<String> result = new ArrayList<String>();
      for (CommonLinkController c : view.getGraphController().getCommonLinks())
      {
         GraphCommonLink l = c.getCommonLink();
         // Controllers without a link are skipped.
         if (l != null) result.add(c.getLinkScope() + ":" + l.getKeyVirtualID() + "->" + l.getDestinationGraphNodeID());
      }
      return result;
   }

   private static FreeNavGraphView right(FreeNavViewerPanel panel)
   {
      return find(panel, FreeNavGraphViewer.class).get(1).getCurrentGraphView();
   }

   // ---- input

   /** The clipboard of the node's device, which the copy and cut actions fill in the background. */
   private static PhonescoutClipboard.ClipboardState clipboard(FreeNavGraphView view)
   {
      // Needs at least one node in the view, since the device is taken from the first node's
      // graph.
      return PhonescoutClipboard.getInstance(modelNodes(view).get(0).getGraphNode().getGraph().getDevice()).getClipboardState();
   }

   private static void key(JComponent component, String stroke) throws Exception
   {
      KeyStroke ks = KeyStroke.getKeyStroke(stroke);
      onEdt(() -> {
         // Only KEY_PRESSED is sent, with the stroke's modifiers and code; no typed or released
         // event follows.
         component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), ks.getModifiers(), ks.getKeyCode(), KeyEvent.CHAR_UNDEFINED));
         return null;
      });
   }

   /** Presses and releases a mouse button at a point of the component (on the event thread). */
   private static Object mouse(Component c, Point p, int button, int modifiers, int count)
   {
      // RIGHT with no modifiers gives BUTTON3_DOWN_MASK; LEFT with CTRL_DOWN_MASK gives
      // CTRL_DOWN_MASK | BUTTON1_DOWN_MASK.
      int mask = modifiers | (button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK);
      for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
      {
         // The popup-trigger flag is true only on the press of the right button.
         c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, p.x, p.y, count, id == MouseEvent.MOUSE_PRESSED && button == MouseEvent.BUTTON3, button));
      }
      return null;
   }

   private static void click(FreeNavGraphView view, JGoObject object, int button, int modifiers) throws Exception
   {
      onEdt(() -> mouse(view, toView(view, point(view, object)), button, modifiers, 1));
   }

   private static void doubleClick(FreeNavGraphView view, JGoObject object) throws Exception
   {
      onEdt(() -> {
         mouse(view, toView(view, point(view, object)), MouseEvent.BUTTON1, 0, 1);
         // A single click followed by a press-release pair with count 2, as a real double click
         // sends.
         return mouse(view, toView(view, point(view, object)), MouseEvent.BUTTON1, 0, 2);
      });
   }

   /** Right-clicks an empty spot of the view and clicks the menu item. */
   private static void backgroundMenu(FreeNavGraphView view, String... path) throws Exception
   {
      onEdt(() -> mouse(view, new Point(20, 20), MouseEvent.BUTTON3, 0, 1));
      menu(path);
   }

   private static void drag(FreeNavGraphView view, Point from, Point to) throws Exception
   {
      onEdt(() -> {
         long t = System.currentTimeMillis();
         int mask = InputEvent.BUTTON1_DOWN_MASK;
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, mask, from.x, from.y, 1, false, MouseEvent.BUTTON1));
         // Ten drag events step evenly from start to end: from (100, 50) to (400, 50) the first is
         // at x 130 and the tenth at 400, with integer division.
         for (int i = 1; i <= 10; i++)
         {
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, t, mask, from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10, 0,
               false, MouseEvent.NOBUTTON));
         }
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, mask, to.x, to.y, 1, false, MouseEvent.BUTTON1));
         return null;
      });
   }

   private static Point toView(FreeNavGraphView view, Point p)
   {
      Point v = view.getViewPosition();
      // Document to view: subtract the view position, then multiply by the scale; with position x
      // 100 and scale 0.5, a document x of 500 becomes 200.
      return new Point((int)Math.round((p.x - v.x) * view.getScale()), (int)Math.round((p.y - v.y) * view.getScale()));
   }

   /** A document point on the object: for a node the one nearest its centre that no other node covers. */
   private static Point point(FreeNavGraphView view, JGoObject object)
   {
      Rectangle r = object.getBoundingRect();
      Point centre = new Point((int)r.getCenterX(), (int)r.getCenterY());
      if (!(object instanceof FreeNavNodeView)) return centre;
      Point best = null;
      // Scans a 4-pixel grid kept 8 pixels inside the box and keeps the free point nearest the
      // centre. If every point is covered, or the box is 16 pixels wide or tall or less, the
      // result is null.
      for (int y = r.y + 8; y < r.y + r.height - 8; y += 4)
      {
         for (int x = r.x + 8; x < r.x + r.width - 8; x += 4)
         {
            Point p = new Point(x, y);
            boolean covered = false;
            for (FreeNavNodeView other : nodeViews(view)) covered |= other != object && other.getBoundingRect().contains(p);
            if (!covered && (best == null || p.distance(centre) < best.distance(centre))) best = p;
         }
      }
      return best;
   }

   /** Chooses the key at this index in the editor's key box (the last enabled one, which the user has clicked into). */
   private static String chooseKey(Window editor, int index) throws Exception
   {
      JComboBox<?> box = onEdt(() -> lastEnabled(find(editor, JComboBox.class)));
      // A FOCUS_GAINED is sent first, as a click into the box would, before the index is set.
      onEdt(() -> { box.dispatchEvent(new FocusEvent(box, FocusEvent.FOCUS_GAINED)); return null; });
      return onEdt(() -> {
         box.setSelectedIndex(index);
         return (String)box.getSelectedItem();
      });
   }

   /** Chooses the key and presses Add; returns the key. */
   private static String addKey(Window editor, int index) throws Exception
   {
      String vKey = chooseKey(editor, index);
      // Every button labelled ADD_5 in the editor is clicked.
      onEdt(() -> { find(editor, AbstractButton.class).stream().filter(b -> MSG_COMPONENT_ADD_5.equals(b.getText())).forEach(b -> b.doClick(0)); return null; });
      return vKey;
   }

   /** Adds a regular link row in a link table: key, destination clicked in the view, OK. */
   private static String addRow(FreeNavGraphView view, JDialog editor, FreeNavNodeView destination, int keyIndex) throws Exception
   {
      button(editor, MSG_COMPONENT_ADD_REGULAR_LINK);
      waitFor(() -> edt(() -> lastEnabled(find(editor, JComboBox.class)) != null));
      String vKey = chooseKey(editor, keyIndex);
      pickDestination(view, editor, destination);
      return vKey;
   }

   /** Clicks the destination node in the view, waits for the row to show it and presses OK. */
   private static void pickDestination(FreeNavGraphView view, JDialog editor, FreeNavNodeView destination) throws Exception
   {
      click(view, destination, LEFT, 0);
      String id = String.valueOf(destination.getNodeId());
      // The row shows the destination in an editable IntegerTextField; waiting for its text makes
      // sure the view click reached the editor before OK.
      waitFor(() -> edt(() -> find(editor, IntegerTextField.class).stream().anyMatch(f -> f.isEditable() && id.equals(f.getText()))));
      button(editor, MSG_COMPONENT_OK_23);
   }

   /** Right-clicks the object, clicks the menu item (through its sub-menus) and returns the dialog with this title that it opens. */
   private static JDialog menuDialog(FreeNavGraphView view, JGoObject object, String title, String... path) throws Exception
   {
      click(view, object, RIGHT, 0);
      menu(path);
      return dialog(d -> d.getTitle().equals(title));
   }

   /** Types an id no node has into the dialog and presses its button: a message says the node is not found, and the dialog stays. */
   private static void unknownIdSaysNotFound(JDialog dialog, String buttonText) throws Exception
   {
      // 999999 is taken as an id that no node has.
      typeNodeId(dialog, 999999);
      button(dialog, buttonText);
      dismiss(MSG_COMPONENT_NODE_2 + 999999 + MSG_COMPONENT__NOT_FOUND);
      assertTrue(dialog.isShowing());
   }

   private static void typeNodeId(Window dialog, int id) throws Exception
   {
      onEdt(() -> { find(dialog, IntegerTextField.class).get(0).setText(String.valueOf(id)); return null; });
   }

   private static <T extends Component> T lastEnabled(List<T> components)
   {
      T result = null;
      // Keeps overwriting, so the last enabled component in tree order wins.
      for (T c : components) if (c.isEnabled()) result = c;
      return result;
   }

   // ---- windows

   private static boolean edt(Callable<Boolean> condition)
   {
      try
      {
         // Checked exceptions from onEdt become RuntimeException, so the call fits inside
         // BooleanSupplier and Predicate lambdas.
         return onEdt(condition);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   /** The newest window of this class (the one the newest viewer panel made), or null. */
   private static <T extends Window> T last(Class<T> type)
   {
      T result = null;
      for (Window w : Window.getWindows()) if (type.isInstance(w)) result = type.cast(w);
      return result;
   }

   private static boolean anyShowing(Class<? extends Window> type)
   {
      return Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing());
   }

   private static OverviewPanel overviewOf(FreeNavGraphView view)
   {
      // Matches the OverviewPanel window holding this view's overview component; null when none
      // does.
      for (Window w : Window.getWindows()) if (w instanceof OverviewPanel && SwingUtilities.isDescendingFrom(view.getOverview(), w)) return (OverviewPanel)w;
      return null;
   }

   private static boolean label(Window window, String part)
   {
      return find(window, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains(part));
   }

   /** Waits for a message dialog that says this and closes it with OK. */
   private static void dismiss(String message) throws Exception
   {
      JDialog shown = dialog(d -> edt(() -> label(d, message)));
      button(shown, "OK");
      waitFor(() -> !shown.isShowing());
   }

   private static JDialog dialog(Predicate<JDialog> test) throws Exception
   {
      AtomicReference<JDialog> found = new AtomicReference<JDialog>();
      waitFor(() -> {
         for (Window w : Window.getWindows())
         {
            // A dialog without a title never matches; when several match, the last in window order
            // is kept.
            if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle() != null && test.test((JDialog)w)) found.set((JDialog)w);
         }
         return found.get() != null;
      });
      return found.get();
   }

   /** Clicks the button with this text, later on the event thread. */
   private static void button(Window window, String text) throws Exception
   {
      AbstractButton button = onEdt(() -> find(window, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null));
      assertNotNull(button, text);
      // invokeLater lets the test thread go on when the click opens a modal dialog, which
      // invokeAndWait would block on.
      SwingUtilities.invokeLater(button::doClick);
   }

   /** Clicks the item of the showing popup menu (through its sub-menus), later on the event thread. */
   private static void menu(String... path) throws Exception
   {
      waitFor(() -> popup() != null);
      JPopupMenu popup = popup();
      JMenuItem item = onEdt(() -> {
         MenuElement at = popup;
         for (String text : path) at = item(at, text);
         return (JMenuItem)at;
      });
      assertNotNull(item, String.join(">", path));
      assertTrue(item.isEnabled(), String.join(">", path));
      SwingUtilities.invokeLater(() -> {
         // The popup is hidden before the item is clicked, in one event-thread task.
         popup.setVisible(false);
         item.doClick(0);
      });
   }

   private static JMenuItem item(MenuElement menu, String text)
   {
      for (MenuElement element : menu.getSubElements())
      {
         // Depth-first through sub-menus: the first item with the text wins, at any depth.
         if (element instanceof JMenuItem && text.equals(((JMenuItem)element).getText())) return (JMenuItem)element;
         JMenuItem found = item(element, text);
         if (found != null) return found;
      }
      return null;
   }

   private static JPopupMenu popup()
   {
      for (Window window : Window.getWindows())
      {
         // Returns the first popup found in the first showing window that has one.
         if (window.isShowing()) for (JPopupMenu menu : find(window, JPopupMenu.class)) return menu;
      }
      return null;
   }
}
