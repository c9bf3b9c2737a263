/*
 * Drives the graph builder's tree of devices and graphs through synthetic events on the
 * FreeNavTree and its context menus. The tests cover creating, opening, loading and unloading,
 * renaming, removing, moving and pushing graphs, and they check the tree items, the model Graph
 * and the viewer panels against each other. The second half holds helpers that both test classes
 * use. They locate showing windows, dialogs, popups and tree nodes. They send clicks and keys,
 * answer input and option dialogs, and wrap event-thread checks so the outer wait can retry them.
 * Most helpers read Swing state on the event thread through onEdt.
 */
package com.mc.phonescout.freenav.tree;

import static com.mc.phonescout.StudioFixture.*;
import static com.mc.phonescout.freenav.tree.FreeNavGraphViewTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.phonescout.common.ui.components.MessagePanel;
import com.mc.phonescout.common.ui.components.ProgressPanel;
import com.mc.phonescout.common.ui.editors.BooleanComboValueChanger;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.FreeNavGraphViewer;
import com.mc.phonescout.freenav.ui.FreeNavPanelContainer;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.phonescout.freenav.ui.FreeNavViewerPanel;
import com.mc.phonescout.freenav.ui.panels.PhonePanel;
import com.mc.phonescout.freenav.ui.tree.DeviceWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavMainGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;
import com.mc.phonescout.freenav.ui.tree.RootWrapper;
import com.mc.ui.framework.UIDefines;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The Widget Builder tree: creating, opening, unloading, renaming, removing, pushing and moving graphs.
 */
public class FreeNavTreeTest
{
   @Test
   public void createNewGraphAddsNextFreeNameAndOpensIt() throws Exception
   {
      // A first graph is created so that the following name lookup runs against a graph list that
      // already has one entry. The name is taken before the second creation, which must then use
      // it.
      createGraph(0);
      String expected = GraphHelper.getNextAvailableName(Messages.MSG_COMPONENT_FREENAV, app().getDataAccess());
      Graph graph = createGraph(0).getGraph();
      assertEquals(expected, graph.getName());
      assertEquals("PRIMARY", graph.getGraphTypeID());
      assertSame(graph, shownGraph());
      // The phone panel's title must end with " - " followed by the live-mode text once a graph is
      // shown.
      assertTrue(onEdt(() -> window(PhonePanel.class).getTitle().endsWith(" - " + Messages.MSG_COMPONENT_LIVE_MODE)));
   }

   @Test
   public void openByDoubleClickEnterAndLoadGraphThenUnload() throws Exception
   {
      FreeNavMainGraphWrapper a = createGraph(0);
      FreeNavMainGraphWrapper b = createGraph(1);
      FreeNavTree tree = tree();
      // Opens one graph by double-click and the other by selecting it and pressing Enter. Each
      // must become the shown graph.
      doubleClick(tree, a);
      waitFor(() -> isShown(a.getGraph()));
      select(tree, b);
      key(tree, KeyEvent.VK_ENTER, 0);
      waitFor(() -> isShown(b.getGraph()));

      JPopupMenu menu = rightClick(b);
      // Load is disabled for a graph that is already loaded. After unloading, the tooltip shows
      // that the graph is not loaded and no graph is shown.
      assertFalse(item(menu, Messages.MSG_COMPONENT_LOAD_GRAPH).isEnabled());
      click(menu, Messages.MSG_COMPONENT_UNLOAD_GRAPH);
      waitFor(() -> b.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED) && shownGraph() == null);
      click(rightClick(b), Messages.MSG_COMPONENT_LOAD_GRAPH);
      waitFor(() -> isShown(b.getGraph()) && !b.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED));
      String name = "Reloaded " + System.nanoTime();
      click(rightClick(b), Messages.MSG_COMPONENT_RENAME_GRAPH_2);
      answerInput(name);
      // Renaming the shown graph must also change its single breadcrumb.
      waitEdt(() -> breadcrumbs().size() == 1 && name.equals(breadcrumbs().get(0).getText()));

      // A graph unloaded while another is shown loads on the first double-click.
      click(rightClick(a), Messages.MSG_COMPONENT_UNLOAD_GRAPH);
      waitFor(() -> a.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED));
      doubleClick(tree, a);
      waitFor(() -> isShown(a.getGraph()) && !a.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED));
   }

   @Test
   public void unloadGraphAlsoUnloadsItsChildGraph() throws Exception
   {
      FreeNavMainGraphWrapper wrapper = createGraph(0);
      Graph graph = wrapper.getGraph();
      // Ctrl+S makes a child graph, which appears as the wrapper's only child and gets its own
      // loaded controller.
      ctrl(view(), KeyEvent.VK_S);
      answerInput("Child " + System.nanoTime());
      waitFor(() -> wrapper.getChildrenVec().size() == 1);
      FreeNavGraphWrapper child = onEdt(() -> (FreeNavGraphWrapper)wrapper.getChildrenVec().get(0));
      FreeNavContext context = viewerPanel().getContext();
      assertNotNull(context.getGraphController(child.getGraph()));
      assertFalse(child.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED));

      click(rightClick(wrapper), Messages.MSG_COMPONENT_UNLOAD_GRAPH);
      // Unloading the main graph drops its controller. The child's tooltip and controller must
      // follow without a separate unload.
      waitFor(() -> wrapper.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED) && context.getGraphController(graph) == null);
      waitFor(() -> child.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED));
      assertNull(context.getGraphController(child.getGraph()));
   }

   @Test
   public void renameGraphKeepsNameOnCancelOrBlank() throws Exception
   {
      FreeNavMainGraphWrapper wrapper = createGraph(0);
      Graph graph = wrapper.getGraph();
      String old = graph.getName();
      click(rightClick(wrapper), Messages.MSG_COMPONENT_RENAME_GRAPH_2);
      // Cancel and a blank name of spaces both leave the old name. Waiting for the popup to
      // disappear lets the blank answer finish before the name is compared.
      answer("Cancel");
      click(rightClick(wrapper), Messages.MSG_COMPONENT_RENAME_GRAPH_2);
      answerInput("   ");
      waitFor(() -> popup() == null);
      assertEquals(old, graph.getName());

      // The leading space is kept in the expected name, so the graph, the tree item and the
      // breadcrumb must all store the name untrimmed.
      String name = " Renamed " + System.nanoTime();
      click(rightClick(wrapper), Messages.MSG_COMPONENT_RENAME_GRAPH_2);
      answerInput(name);
      waitFor(() -> name.equals(graph.getName()) && name.equals(wrapper.toString()));
      waitEdt(() -> name.equals(breadcrumbs().get(0).getText()));
   }

   @Test
   public void removeGraphAsksFirstByMenuAndByDeleteKey() throws Exception
   {
      FreeNavMainGraphWrapper wrapper = createGraph(0);
      DeviceWrapper device = device(0);
      Graph graph = wrapper.getGraph();
      click(rightClick(wrapper), Messages.MSG_COMPONENT_REMOVE_GRAPH_2);
      // The first remove is declined, so the Delete key then opens the same confirmation again.
      answer("No");
      FreeNavTree tree = tree();
      select(tree, wrapper);
      // The key is pressed through inBackground, so this thread can read and answer the
      // confirmation that the key opens.
      inBackground(() -> { key(tree, KeyEvent.VK_DELETE, 0); return null; });
      assertTrue(optionMessage().contains(graph.getName()));
      answer("Yes");
      waitFor(() -> !device.getChildrenVec().contains(wrapper) && onEdtQuiet(() -> nodeOf(tree, wrapper) == null));
      // Once removed, the graph is gone from the device's children, the tree model and the
      // customer's graph list.
      assertFalse(java.util.Arrays.asList(graph.getDataAccess().getCustomer().getCustomerGraphs()).stream().anyMatch(c -> c.getGraph() == graph));
   }

   @Test
   public void hideAndShowNavigationSide() throws Exception
   {
      FreeNavTree tree = tree();
      JButton arrow = onEdt(() -> {
         // The left-arrow button hides the tree and changes to the right arrow. A second click
         // shows the tree again.
         for (JButton button : find(frame(), JButton.class)) if (button.getIcon() == UIDefines.ICON_ARROW_LEFT_7) return button;
         return null;
      });
      onEdt(() -> { arrow.doClick(0); return null; });
      assertFalse(tree.isShowing());
      assertSame(UIDefines.ICON_ARROW_RIGHT_7, arrow.getIcon());
      onEdt(() -> { arrow.doClick(0); return null; });
      assertTrue(tree.isShowing());
   }

   @Test
   public void setDeviceMovesGraphClosesItsPanelAndReopensWithoutDoubleChildren() throws Exception
   {
      FreeNavMainGraphWrapper wrapper = createGraph(0);
      Graph graph = wrapper.getGraph();
      FreeNavViewerPanel oldPanel = onEdt(() -> viewerPanel());
      String oldId = FreeNavPanelContainer.getPanelID(graph);
      ctrl(view(), KeyEvent.VK_S);
      answerInput("Child " + System.nanoTime());
      waitFor(() -> wrapper.getChildrenVec().size() == 1);

      DeviceWrapper target = device(1);
      click(rightClick(wrapper), Messages.MSG_COMPONENT_SET_DEVICE);
      // A cancelled device change must leave the graph on device 0.
      JDialog cancelled = answer("Cancel");
      waitFor(() -> !cancelled.isShowing());
      assertSame(device(0).getDataObject(), graph.getDevice());
      click(rightClick(wrapper), Messages.MSG_COMPONENT_SET_DEVICE);
      answer("OK");
      // After OK, the graph belongs to the target device and its viewer panel closes, so no viewer
      // panel is found.
      waitFor(() -> graph.getDevice() == target.getDataObject() && onEdtQuiet(() -> viewerPanel() == null));
      FreeNavTree tree = tree();
      assertFalse(device(0).getChildrenVec().contains(wrapper));
      assertSame(nodeOf(tree, target), onEdt(() -> nodeOf(tree, wrapper).getParent()));
      // The old panel id must also be gone from the container's panel map.
      assertFalse(displayPanels().containsKey(oldId), "old panel still tracked");

      select(tree, wrapper);
      key(tree, KeyEvent.VK_ENTER, 0);
      waitFor(() -> isShown(graph));
      // Reopening builds a new panel. The single child graph must still appear once in the wrapper
      // and once in the tree, not twice.
      assertNotSame(oldPanel, onEdt(() -> viewerPanel()));
      assertEquals(1, wrapper.getChildrenVec().size());
      assertEquals(1, onEdt(() -> nodeOf(tree, wrapper).getChildCount()));
   }

   @Test
   public void setDeviceOfAGraphNotShownDropsItsOldPanelToo() throws Exception
   {
      FreeNavMainGraphWrapper wrapper = createGraph(0);
      String oldId = FreeNavPanelContainer.getPanelID(wrapper.getGraph());
      // A second graph is created so that the first is no longer the one shown when its device is
      // changed.
      createGraph(0);
      DeviceWrapper target = device(1);
      click(rightClick(wrapper), Messages.MSG_COMPONENT_SET_DEVICE);
      answer("OK");
      waitFor(() -> wrapper.getGraph().getDevice() == target.getDataObject() && target.getChildrenVec().contains(wrapper));
      assertFalse(displayPanels().containsKey(oldId), "old panel still tracked");
   }

   @Test
   public void pushGraphNeedsRootNodeThenPushesThroughTheDialogTo100AndACancelEndsCancelled() throws Exception
   {
      FreeNavGraphView view = openNewGraph(1);
      Graph graph = view.getGraphController().getGraph();
      FreeNavViewerPanel panel = viewerPanel();
      FreeNavGraphWrapper wrapper = panel.getContext().findTreeItem(graph);
      // Pushing without a root node shows a message saying so, and it is acknowledged with OK.
      click(rightClick(wrapper), Messages.MSG_COMPONENT_PUSH_GRAPH);
      assertTrue(optionMessage().contains(Messages.MSG_COMPONENT_ROOT_FREENAV_GRAPH_DOESNT_HAVE_ROOT_NODE_DEFINED));
      answer("OK");

      FreeNavNodeController node = oneNode(view);
      mouse(view, corner(view, node.getNodeInstance(view)), MouseEvent.BUTTON1, 1);
      ctrl(view, KeyEvent.VK_I);
      choose(inspector(), Messages.MSG_COMPONENT_IS_ROOT, BooleanComboValueChanger.s_true);
      waitFor(() -> graph.getRootGraphNode() == node.getGraphNode());

      click(rightClick(wrapper), Messages.MSG_COMPONENT_PUSH_GRAPH);
      answer(Messages.MSG_COMPONENT_PUSH_NOW);
      // the viewer shows the push rising to 100 % while the graph is locked
      waitFor(() -> !find(panel, ProgressPanel.class).isEmpty());
      ProgressPanel progressPanel = find(panel, ProgressPanel.class).get(0);
      JProgressBar bar = find(progressPanel, JProgressBar.class).get(0);
      JLabel caption = find(progressPanel, JLabel.class).get(0);
      // Records the bar's first value and every later value and caption text, so the run can be
      // checked after the push panel is removed.
      List<Integer> progress = new CopyOnWriteArrayList<Integer>(List.of(bar.getValue()));
      List<String> captions = new CopyOnWriteArrayList<String>();
      bar.addChangeListener(e -> progress.add(bar.getValue()));
      caption.addPropertyChangeListener("text", e -> captions.add(String.valueOf(e.getNewValue())));
      assertTrue(view.getGraphController().isLocked());
      waitFor(() -> graph.getGraphPushDates().length == 1 && !view.getGraphController().isLocked() && find(panel, ProgressPanel.class).isEmpty());
      assertEquals(100, (int)progress.get(progress.size() - 1));
      // The values must never fall, must end at 100, must pass through some value strictly between
      // 20 and 100, and some caption must contain "complete".
      for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1), progress.toString());
      assertTrue(progress.stream().anyMatch(p -> p > 20 && p < 100), progress.toString());
      assertTrue(captions.stream().anyMatch(c -> c.contains("complete")), captions.toString());

      // a second push, cancelled from the viewer, ends as cancelled
      click(rightClick(wrapper), Messages.MSG_COMPONENT_PUSH_GRAPH);
      answer(Messages.MSG_COMPONENT_PUSH_NOW);
      waitFor(() -> !find(panel, ProgressPanel.class).isEmpty());
      ProgressPanel secondPanel = find(panel, ProgressPanel.class).get(0);
      JProgressBar secondBar = find(secondPanel, JProgressBar.class).get(0);
      // Cancels only once the bar reaches 20, so the cancel arrives while the push is running. The
      // push dates must stay at 1.
      waitFor(() -> secondBar.getValue() >= 20); // the push is under way
      press(find(secondPanel, JButton.class).get(0));
      waitFor(() -> !view.getGraphController().isLocked() && find(panel, ProgressPanel.class).isEmpty());
      waitFor(() -> find(panel, MessagePanel.class).stream().anyMatch(m -> find(m, JLabel.class)
         .stream().anyMatch(l -> String.valueOf(l.getText()).contains(Messages.MSG_COMPONENT_GRAPH_PUSH_CANCELED))));
      assertEquals(1, graph.getGraphPushDates().length);
   }

   @Test
   public void removeChildGraphFromTreeDropsItsBox() throws Exception
   {
      FreeNavGraphView view = openNewGraph(0);
      ctrl(view, KeyEvent.VK_S);
      answerInput("Doomed " + System.nanoTime());
      waitFor(() -> boxes(view).size() == 1);
      // The first tree child of the shown graph's item is the new child graph.
      FreeNavGraphWrapper child = (FreeNavGraphWrapper)viewerPanel().getContext().findTreeItem(view.getGraphController().getGraph()).getChildrenVec().get(0);
      click(rightClick(child), Messages.MSG_COMPONENT_REMOVE_GRAPH_2);
      answer("Yes");
      // Removing the child graph from the tree must remove its box from the parent's view, its
      // entry in the parent's child list, and its tree row.
      waitFor(() -> boxes(view).isEmpty() && view.getGraphController().getChildGraphs().isEmpty());
      FreeNavTree tree = tree();
      waitEdt(() -> nodeOf(tree, child) == null);
   }

   // ---- helpers

   static FreeNavGraphView view() throws Exception
   {
      // Waits until some graph is shown, then returns the first viewer's current view.
      waitEdt(() -> shownGraph() != null);
      return onEdt(() -> find(frame(), FreeNavGraphViewer.class).get(0).getCurrentGraphView());
   }

   @SuppressWarnings("unchecked")
   static Map<String, ?> displayPanels() throws Exception
   {
      // Reads the private panel map of PanelSelect through reflection, from the first
      // FreeNavPanelContainer.
      Field field = PanelSelect.class.getDeclaredField("m_displayPanels");
      field.setAccessible(true);
      return (Map<String, ?>)field.get(find(frame(), FreeNavPanelContainer.class, false).get(0));
   }

   static FreeNavTree tree() throws Exception
   {
      // Selects the builder's card before looking for the showing tree.
      selectCard(Messages.MSG_COMPONENT_FREENAV_BUILDER);
      return showing(FreeNavTree.class);
   }

   static DeviceWrapper device(int index) throws Exception
   {
      FreeNavTree tree = tree();
      return onEdt(() -> {
         List<DeviceWrapper> devices = new ArrayList<DeviceWrapper>();
         for (Object child : ((RootWrapper)((DefaultMutableTreeNode)tree.getModel().getRoot()).getUserObject()).getChildrenVec()) devices.add((DeviceWrapper)child);
         // Sorts the devices by id, so that an index picks the same device whatever the order of
         // the tree's children.
         devices.sort((a, b) -> a.getDeviceId() - b.getDeviceId());
         return devices.get(index);
      });
   }

   /** Creates a graph through the device's context menu and waits until it is shown. */
   static FreeNavMainGraphWrapper createGraph(int deviceIndex) throws Exception
   {
      DeviceWrapper device = device(deviceIndex);
      // Copies the children first, so the new graph is the one child that was not in the copy.
      List<Object> before = onEdt(() -> new ArrayList<Object>(device.getChildrenVec()));
      click(rightClick(device), Messages.MSG_COMPONENT_CREATE_NEW_GRAPH);
      waitFor(() -> device.getChildrenVec().size() > before.size());
      FreeNavMainGraphWrapper wrapper = onEdt(() -> (FreeNavMainGraphWrapper)device.getChildrenVec().stream().filter(c -> !before.contains(c)).findFirst().get());
      waitFor(() -> isShown(wrapper.getGraph()));
      return wrapper;
   }

   static boolean isShown(Graph graph)
   {
      return onEdtQuiet(() -> shownGraph() == graph);
   }

   /** The graph on show in the left viewer of the shown viewer panel, or null. */
   static Graph shownGraph()
   {
      List<FreeNavGraphViewer> viewers = find(frame(), FreeNavGraphViewer.class);
      FreeNavGraphView view = viewers.isEmpty() ? null : viewers.get(0).getCurrentGraphView();
      // Returns null when there is no viewer, when its view is null, or when the view is not
      // showing.
      return view == null || !view.isShowing() ? null : view.getGraphController().getGraph();
   }

   static FreeNavViewerPanel viewerPanel()
   {
      List<FreeNavViewerPanel> panels = find(frame(), FreeNavViewerPanel.class);
      return panels.isEmpty() ? null : panels.get(0);
   }

   /** The showing window of this type, or null. */
   static <T> T window(Class<T> type)
   {
      // Returns the first showing window of the type in the order Window.getWindows gives, or
      // null.
      for (Window window : Window.getWindows()) if (type.isInstance(window) && window.isShowing()) return type.cast(window);
      return null;
   }

   /** The first component of this type in a showing dialog, or null. */
   static <T> T inDialog(Class<T> type)
   {
      for (Window window : Window.getWindows())
      {
         // Searches only showing JDialogs.
         if (window instanceof JDialog && window.isShowing() && !find((JDialog)window, type).isEmpty()) return find((JDialog)window, type).get(0);
      }
      return null;
   }

   static void doubleClick(FreeNavTree tree, Object item) throws Exception
   {
      onEdt(() -> {
         // A single press with a click count of 2, 5 px in from the row's left edge and at half
         // its height, stands in for the double-click.
         Rectangle bounds = tree.getPathBounds(new TreePath(nodeOf(tree, item).getPath()));
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
            bounds.x + 5, bounds.y + bounds.height / 2, 2, false, MouseEvent.BUTTON1));
         return null;
      });
   }

   static void select(FreeNavTree tree, Object item) throws Exception
   {
      onEdt(() -> { tree.setSelectionPath(new TreePath(nodeOf(tree, item).getPath())); return null; });
   }

   static DefaultMutableTreeNode nodeOf(FreeNavTree tree, Object item)
   {
      // Walks the tree breadth-first and matches the user object by identity, not by equals.
      for (java.util.Enumeration<?> e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration(); e.hasMoreElements();)
      {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
         if (node.getUserObject() == item) return node;
      }
      return null;
   }

   /** Presses the popup trigger on the item's row; returns the context menu shown. */
   static JPopupMenu rightClick(Object item) throws Exception
   {
      FreeNavTree tree = tree();
      // Waits until the item has a tree row, then scrolls to it so that getPathBounds returns its
      // bounds.
      waitEdt(() -> nodeOf(tree, item) != null);
      onEdt(() -> {
         TreePath path = new TreePath(nodeOf(tree, item).getPath());
         tree.scrollPathToVisible(path);
         Rectangle bounds = tree.getPathBounds(path);
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
            bounds.x + 5, bounds.y + bounds.height / 2, 1, true, MouseEvent.BUTTON3));
         return null;
      });
      waitFor(() -> popup() != null);
      return popup();
   }

   static JPopupMenu popup()
   {
      for (Window window : Window.getWindows())
      {
         // Returns the first JPopupMenu found in a showing window.
         if (window.isShowing() && !find(window, JPopupMenu.class).isEmpty()) return find(window, JPopupMenu.class).get(0);
      }
      return null;
   }

   static JMenuItem item(MenuElement menu, String text)
   {
      for (MenuElement element : menu.getSubElements())
      {
         // Checks each element's own text before searching its sub-elements, so the first match in
         // depth-first order is returned, including items inside submenus.
         if (element instanceof JMenuItem && text.equals(((JMenuItem)element).getText())) return (JMenuItem)element;
         JMenuItem found = item(element, text);
         if (found != null) return found;
      }
      return null;
   }

   /** Clicks the enabled menu item later on the event thread, so a modal dialog it opens can be answered. */
   static void click(JPopupMenu menu, String text) throws Exception
   {
      // The item must exist and be enabled. Otherwise the assertion fails with the item's text as
      // its message.
      JMenuItem item = onEdt(() -> item(menu, text));
      assertTrue(item != null && item.isEnabled(), text);
      // Hides the menu and clicks the item later on the event thread, so this method returns
      // before any modal dialog that the item opens.
      SwingUtilities.invokeLater(() -> {
         menu.setVisible(false);
         item.doClick(0);
      });
   }

   /** Waits for a dialog with a text field, types the text and presses OK. */
   static void answerInput(String text) throws Exception
   {
      waitEdt(() -> inDialog(JTextField.class) != null);
      // Types the text into the first text field found in a showing dialog, then presses OK.
      onEdt(() -> { inDialog(JTextField.class).setText(text); return null; });
      answer("OK");
   }

   /** The message of the option pane shown, once there is one. */
   static String optionMessage() throws Exception
   {
      waitEdt(() -> inDialog(JOptionPane.class) != null);
      return onEdt(() -> inDialog(JOptionPane.class).getMessage().toString());
   }

   static void waitEdt(java.util.concurrent.Callable<Boolean> check) throws Exception
   {
      // Runs the check on the event thread, with each failure counted as false, inside the outer
      // wait.
      waitFor(() -> onEdtQuiet(check));
   }

   static boolean onEdtQuiet(java.util.concurrent.Callable<Boolean> check)
   {
      try
      {
         return onEdt(check);
      }
      catch (Exception e)
      {
         // Any exception, such as a component that is not there yet, counts as false, so the wait
         // tries again instead of failing.
         return false;
      }
   }

   static void key(Component component, int code, int modifiers) throws Exception
   {
      onEdt(() -> {
         // Sends only a key press with an undefined character, which the views act on as a
         // shortcut.
         component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
         return null;
      });
   }
}
