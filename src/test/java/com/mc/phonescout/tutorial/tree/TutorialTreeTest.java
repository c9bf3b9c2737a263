/*
 * Drives the Tutorials card's tree the way a user does: context menus opened by right-clicks,
 * single- and double-clicks, Enter and Delete, then the dialogs those open. Each test creates its
 * own tutorial in the running studio through createTutorial or openedTutorial, then checks the
 * tree's children, the Graph model, the viewer panels and the marks in the tooltip of each
 * tutorial item. clickMenu first waits until no popup or dialog is showing, then clicks its item
 * later on the event thread. The answer helpers wait for the matching dialog, fill it and press a
 * button. closeLeftovers hides popups and disposes dialogs after each test so a failure does not
 * block the next one.
 */
package com.mc.phonescout.tutorial.tree;

import static com.mc.phonescout.StudioFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.classic.ui.components.dialog.InputDialog;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.common.resource.Messages;
import com.mc.obmodel.CustomerEnvironment;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.helpers.MediaAssociationHelper;
import com.mc.phonescout.common.ui.EditNodeMediaDialog;
import com.mc.phonescout.common.ui.GraphPushDialog;
import com.mc.phonescout.common.ui.PhonescoutDevicePanel;
import com.mc.phonescout.common.ui.components.ProgressPanel;
import com.mc.phonescout.tutorial.ui.TutorialMainPanel;
import com.mc.phonescout.tutorial.ui.TutorialTree;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.TutorialViewerPanel;
import com.mc.phonescout.tutorial.ui.TutorialViewerPanelContainer;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.phonescout.tutorial.ui.jgo.TutorialLinkView;
import com.mc.phonescout.tutorial.ui.jgo.TutorialNodeView;
import com.mc.phonescout.tutorial.ui.tree.DeviceWrapper;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.components.text_inputs.HTMLTextArea;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoListPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Tutorials card's tree: the device and tutorial context menus, double-click and Enter to open,
 * the Delete key, and the marks on the tutorial items, driven as a user drives them.
 */
public class TutorialTreeTest
{
   /**
    * Device names matched against tree items' toString; the Set Device dialog lists a device as
    * its name followed by a bracketed tag, as the tests spell it.
    */
   private static final String TOUCH = "Touch Phone";
   private static final String KEYPAD = "Keypad Phone";

   @Test
   public void createAddsTutorialWithNextFreeDefaultNameUnderDeviceAndOpensIt() throws Exception
   {
      TutorialWrapper first = createTutorial(TOUCH);
      TutorialWrapper second = createTutorial(TOUCH);
      for (TutorialWrapper wrapper : new TutorialWrapper[] { first, second })
      {
         String name = wrapper.getGraph().getName();
         // The name is the default name, optionally followed by a space and a number in
         // parentheses, so the second tutorial can take a numbered form rather than a duplicate.
         assertTrue(name.matches(Pattern.quote(TutorialUIDefines.DEFAULT_TUTORIAL_NAME) + "( \\(\\d+\\))?"), name);
         assertEquals(name, wrapper.toString());
         // Exactly one tracked graph has this name, so the two created tutorials never share one.
         assertEquals(1, Arrays.stream(wrapper.getGraph().getDataAccess().getTrackingObjects(Graph.class))
            .filter(g -> name.equals(((Graph)g).getName())).count());
      }
      assertEquals("TUTORIAL", second.getGraph().getGraphTypeID());
      assertEquals(TOUCH, second.getGraph().getDevice().getName());
      assertTrue(viewerShows(second.getGraph()));
   }

   @Test
   public void enterOpensSelectedTutorialWithPhoneStepsAndLoadedMark() throws Exception
   {
      TutorialWrapper first = createTutorial(TOUCH);
      TutorialWrapper second = createTutorial(TOUCH);
      waitFor(() -> viewerShows(second.getGraph()));
      // A single click selects the first tutorial, so that Enter opens it instead of the second
      // one that is showing.
      press(first, MouseEvent.BUTTON1, 1);
      key(KeyEvent.VK_ENTER);
      waitFor(() -> viewerShows(first.getGraph()));
      TutorialViewerPanel viewer = viewer();
      assertFalse(find(viewer, TutorialGraphView.class).isEmpty());
      assertFalse(find(viewer, PhonescoutDevicePanel.class).isEmpty());
      waitFor(() -> stepsTab() && loaded(first));
   }

   @Test
   public void openingStoredTutorialShowsItsNodesWithLastFrameAndTheirLink() throws Exception
   {
      // a tutorial whose panel is closed (moved to the other device), then two screens stored on it
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      Graph graph = wrapper.getGraph();
      // Moving the tutorial to the other device closes its panel, so the later double-click has to
      // open and load it again.
      clickMenu(wrapper, TutorialUIDefines.ACTION_SET_DEVICE);
      answerCombo(KEYPAD + " [MCD 2]", "OK");
      waitFor(() -> find(frame(), TutorialViewerPanel.class).isEmpty());
      GraphNode[] nodes = storeChain(graph);

      // A press with a click count of 1 and then one with a count of 2, matching what the tree
      // receives on a real double-click.
      press(wrapper, MouseEvent.BUTTON1, 1);
      press(wrapper, MouseEvent.BUTTON1, 2);
      waitFor(() -> viewerShows(graph) && loaded(wrapper));
      TutorialGraphView view = find(viewer(), TutorialGraphView.class).get(0);
      // Waits until both stored nodes have views, each with a display image.
      waitFor(() -> views(view, TutorialNodeView.class).size() == 2 && views(view, TutorialNodeView.class).stream()
         .allMatch(v -> v.getTutorialNodeController().getDisplayImage() != null));
      List<TutorialNodeView> nodeViews = views(view, TutorialNodeView.class);
      // The order of the views in the document is not assumed; the first view is the one bound to
      // the root node.
      TutorialNodeView first = nodeViews.get(0).getTutorialNodeController().getGraphNode() == nodes[0] ? nodeViews.get(0) : nodeViews.get(1);
      TutorialNodeView second = first == nodeViews.get(0) ? nodeViews.get(1) : nodeViews.get(0);
      // The root was stored green then red, and its display image is the red, last frame; the next
      // node's is blue.
      assertEquals(Color.RED.getRGB(), first.getTutorialNodeController().getDisplayImage().getRGB(5, 5));
      assertEquals(Color.BLUE.getRGB(), second.getTutorialNodeController().getDisplayImage().getRGB(5, 5));
      assertEquals(second.getTutorialNodeController(), first.getTutorialNodeController().getNextNode());
      List<TutorialLinkView> links = views(view, TutorialLinkView.class);
      assertEquals(1, links.size());
      assertEquals(first, links.get(0).getFromPort().getParentNode());
      assertEquals(second, links.get(0).getToPort().getParentNode());
   }

   @Test
   public void renameShowsNewNameAndIgnoresBlankAndCancel() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      // nanoTime makes the name differ from every earlier rename in the same studio.
      String name = "Rename " + System.nanoTime();
      clickMenu(wrapper, TutorialUIDefines.ACTION_RENAME_TUTORIAL);
      answerText(name, "OK");
      waitFor(() -> name.equals(wrapper.toString()));
      assertEquals(name, wrapper.getGraph().getName());
      // Some label in the main frame must show the new name as well as the tree item.
      waitFor(() -> find(frame(), JLabel.class).stream().anyMatch(l -> name.equals(l.getText())));

      clickMenu(wrapper, TutorialUIDefines.ACTION_RENAME_TUTORIAL);
      // A blank name with OK and a name with Cancel must both leave the name unchanged.
      answerText("   ", "OK");
      clickMenu(wrapper, TutorialUIDefines.ACTION_RENAME_TUTORIAL);
      answerText("Other", "Cancel");
      // Waits for both dialogs to close before reading the name, so the checks do not run while a
      // dialog is still open.
      waitFor(() -> popups().isEmpty() && dialogs().isEmpty());
      assertEquals(name, wrapper.getGraph().getName());
      assertEquals(name, wrapper.toString());
   }

   @Test
   public void editDescriptionStoresHtmlAndCancelKeepsIt() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      Graph graph = wrapper.getGraph();
      clickMenu(wrapper, TutorialUIDefines.ACTION_EDIT_DESCRIPTION);
      answerDescription("Press Menu, then Settings", "OK");
      waitFor(() -> graph.getDescription() != null && graph.getDescription().contains("Press Menu, then Settings"));
      String stored = graph.getDescription();
      // The description is stored as HTML wrapped in a div element.
      assertTrue(stored.startsWith("<div>") && stored.endsWith("</div>"), stored);

      clickMenu(wrapper, TutorialUIDefines.ACTION_EDIT_DESCRIPTION);
      // Cancel must keep the stored HTML exactly as it was.
      JDialog dialog = answerDescription("Something else", "Cancel");
      waitFor(() -> !dialog.isShowing());
      assertEquals(stored, graph.getDescription());
   }

   @Test
   public void setDeviceMovesTutorialUnderChosenDeviceAndClosesItsPanel() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      Graph graph = wrapper.getGraph();
      TutorialViewerPanel oldPanel = viewer();
      clickMenu(wrapper, TutorialUIDefines.ACTION_SET_DEVICE);
      // Cancel keeps the device and the open viewer.
      answerCombo(KEYPAD + " [MCD 2]", "Cancel");
      waitFor(() -> dialogs().isEmpty());
      assertEquals(TOUCH, graph.getDevice().getName());
      assertTrue(viewerShows(graph));

      clickMenu(wrapper, TutorialUIDefines.ACTION_SET_DEVICE);
      answerCombo(KEYPAD + " [MCD 2]", "OK");
      DeviceWrapper keypad = device(KEYPAD);
      // The tree item itself moves: the same wrapper object appears under the keypad device and
      // leaves the touch device.
      waitFor(() -> keypad.getChildrenVec().contains(wrapper));
      assertFalse(device(TOUCH).getChildrenVec().contains(wrapper));
      assertEquals(KEYPAD, graph.getDevice().getName());
      // The panel closes and the item shows as not loaded again, with nothing selected in the main
      // panel.
      waitFor(() -> find(frame(), TutorialViewerPanel.class).isEmpty() && !loaded(wrapper));
      assertNull(mainPanel().getSelectedGraph());
      // The container's map of panels no longer holds the old panel, so reopening builds a new
      // one.
      assertFalse(panels().containsValue(oldPanel));

      // the moved item is closed like one not opened yet: no menu, and Delete removes it from its new device
      press(wrapper, MouseEvent.BUTTON3, 1);
      assertTrue(popups().isEmpty());
      key(KeyEvent.VK_DELETE);
      answer("Yes");
      // The item disappears from the device's children and from the visible rows, and the graph is
      // deleted.
      waitFor(() -> !keypad.getChildrenVec().contains(wrapper) && rowOf(wrapper) < 0 && graph.isDeletedObject());
   }

   @Test
   public void setDeviceOfATutorialNotShownDropsItsOldPanelToo() throws Exception
   {
      TutorialWrapper a = openedTutorial(TOUCH);
      DeviceWrapper keypad = device(KEYPAD), touch = device(TOUCH);
      TutorialViewerPanel touchPanel = viewer();
      TutorialWrapper b = openedTutorial(TOUCH);
      clickMenu(a, TutorialUIDefines.ACTION_SET_DEVICE);
      answerCombo(KEYPAD + " [MCD 2]", "OK");
      waitFor(() -> keypad.getChildrenVec().contains(a));
      // the shown tutorial keeps its Steps tab
      SwingUtilities.invokeAndWait(() -> { });
      assertTrue(viewerShows(b.getGraph()) && onEdt(() -> stepsTab()));
      // A double-click on a tutorial that is not shown opens and loads it under its new device.
      press(a, MouseEvent.BUTTON1, 2);
      waitFor(() -> viewerShows(a.getGraph()) && loaded(a));
      TutorialViewerPanel keypadPanel = viewer();
      clickMenu(a, TutorialUIDefines.ACTION_SET_DEVICE);
      answerCombo(TOUCH + " [MCD 1]", "OK");
      waitFor(() -> touch.getChildrenVec().contains(a) && find(frame(), TutorialViewerPanel.class).isEmpty());
      // Moving it back drops the panel from each device, not only the one showing.
      assertFalse(panels().containsValue(touchPanel) || panels().containsValue(keypadPanel));

      press(a, MouseEvent.BUTTON1, 1);
      press(a, MouseEvent.BUTTON1, 2);
      waitFor(() -> viewerShows(a.getGraph()) && loaded(a) && stepsTab());
      // The reopened tutorial gets a new panel, not the dropped one.
      assertFalse(viewer() == touchPanel);
      // Push on the reopened tutorial must still open a dialog, which is closed with its OK
      // button.
      clickMenu(a, Messages.MSG_COMPONENT_PUSH_GRAPH);
      answer("OK");
   }

   @Test
   public void removeAsksThenDropsTutorialFromTreeModelAndViewer() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      Graph graph = wrapper.getGraph();
      DeviceWrapper touch = device(TOUCH);
      clickMenu(wrapper, TutorialUIDefines.ACTION_REMOVE_TUTORIAL);
      // No must keep the graph and its tree item.
      answer("No");
      waitFor(() -> dialogs().isEmpty());
      assertFalse(graph.isDeletedObject());
      assertTrue(touch.getChildrenVec().contains(wrapper));

      clickMenu(wrapper, TutorialUIDefines.ACTION_REMOVE_TUTORIAL);
      answer("Yes");
      waitFor(() -> graph.isDeletedObject() && !touch.getChildrenVec().contains(wrapper) && rowOf(wrapper) < 0);
      // After Yes the graph is also gone from the objects its data access tracks.
      assertFalse(Arrays.asList(graph.getDataAccess().getTrackingObjects(Graph.class)).contains(graph));
      waitFor(() -> find(frame(), TutorialViewerPanel.class).isEmpty());
   }

   @Test
   public void deleteKeyAsksThenRemovesSelectedTutorial() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      Graph graph = wrapper.getGraph();
      DeviceWrapper touch = device(TOUCH);
      // The item is selected first, because Delete acts on the tree's selection.
      press(wrapper, MouseEvent.BUTTON1, 1);
      key(KeyEvent.VK_DELETE);
      answer("Yes");
      waitFor(() -> graph.isDeletedObject() && !touch.getChildrenVec().contains(wrapper) && rowOf(wrapper) < 0);
      assertFalse(Arrays.asList(graph.getDataAccess().getTrackingObjects(Graph.class)).contains(graph));
      waitFor(() -> find(frame(), TutorialViewerPanel.class).isEmpty());
   }

   @Test
   public void pushRefusesTutorialWithoutRoot() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      clickMenu(wrapper, Messages.MSG_COMPONENT_PUSH_GRAPH);
      // A new tutorial has no nodes, so Push shows the no-root error instead of the push dialog.
      waitFor(() -> dialogs().stream().anyMatch(d -> find(d, JLabel.class).stream()
         .anyMatch(l -> TutorialUIDefines.TEXT_ERROR_NO_ROOT_NODE.equals(l.getText()))));
      answer("OK");
      // No push date is recorded.
      assertTrue(wrapper.getGraph().getGraphPushDates().length == 0);
   }

   @Test
   public void pushRunsToCompletionWithLockAndProgressThenClearsModifiedMark() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(TOUCH);
      Graph graph = wrapper.getGraph();
      // Adding a node gives the graph a root and marks the item modified, so Push is allowed.
      addNodeWithCtrlN(graph);
      waitFor(() -> wrapper.getTooltip().contains(Messages.MSG_COMPONENT_MODIFIED));

      clickMenu(wrapper, Messages.MSG_COMPONENT_PUSH_GRAPH);
      JComboBox<?> environments = pushDialogFor("Staging");
      assertEquals(2, environments.getItemCount());
      answer(Messages.MSG_COMPONENT_PUSH_NOW);
      // While the push runs, the item's tooltip shows it as locked and a progress panel is
      // showing.
      waitFor(() -> wrapper.getTooltip().contains(Messages.MSG_COMPONENT_LOCKED) && !find(frame(), ProgressPanel.class).isEmpty());
      waitFor(() -> !wrapper.getTooltip().contains(Messages.MSG_COMPONENT_LOCKED));
      assertTrue(dialogs().isEmpty());
      assertFalse(wrapper.getTooltip().contains(Messages.MSG_COMPONENT_MODIFIED), wrapper.getTooltip());
      assertEquals(1, graph.getGraphPushDates().length);
      // The one push date records the environment that is first in the combo, and the test expects
      // that to be Staging.
      assertEquals(environments.getItemAt(0), graph.getGraphPushDates()[0].getCustomerEnvironment());
      waitFor(() -> find(frame(), ProgressPanel.class).isEmpty());

      // the dialog tells when it was pushed; a later change marks the tutorial modified again
      clickMenu(wrapper, Messages.MSG_COMPONENT_PUSH_GRAPH);
      pushDialogFor("Staging");
      assertTrue(find(dialogs().get(0), JLabel.class).stream().anyMatch(l -> l.getText().startsWith(Messages.MSG_COMPONENT_LAST_PUSHED_ON)));
      // Closes the second push dialog without pushing again.
      answer(Messages.MSG_COMPONENT_CLOSE_9);
      clickMenu(wrapper, TutorialUIDefines.ACTION_RENAME_TUTORIAL);
      answerText("Pushed " + System.nanoTime(), "OK");
      // A rename after the push is a change, so the modified mark returns.
      waitFor(() -> wrapper.getTooltip().contains(Messages.MSG_COMPONENT_MODIFIED));
   }

   @Test
   public void pushToEnvironmentWithoutTheDeviceAsksFirstAndNoPushesNothing() throws Exception
   {
      TutorialWrapper wrapper = openedTutorial(KEYPAD);
      Graph graph = wrapper.getGraph();
      addNodeWithCtrlN(graph);

      clickMenu(wrapper, Messages.MSG_COMPONENT_PUSH_GRAPH);
      // The keypad device's tutorial is pushed to Production, where that device is expected to be
      // missing, so a confirmation dialog follows.
      pushDialogFor("Production");
      answer(Messages.MSG_COMPONENT_PUSH_NOW);
      waitFor(() -> dialogs().stream().anyMatch(d -> Messages.MSG_COMPONENT_CONFIRM_GRAPH_PUSH.equals(d.getTitle())));
      answer("No");
      waitFor(() -> dialogs().isEmpty());
      // Answering No must leave no push date, no lock and no progress panel.
      assertEquals(0, graph.getGraphPushDates().length);
      assertFalse(wrapper.getTooltip().contains(Messages.MSG_COMPONENT_LOCKED));
      assertTrue(find(frame(), ProgressPanel.class).isEmpty());
   }

   /** Closes what a failed test left open, so the next one starts clean. */
   @AfterEach
   public void closeLeftovers() throws Exception
   {
      onEdt(() -> {
         popups().forEach(p -> p.setVisible(false));
         dialogs().forEach(JDialog::dispose);
         return null;
      });
   }

   // ---- helpers

   private static TutorialTree tree() throws Exception
   {
      // Selects the Tutorials card on every call, so the tree is showing when it is searched.
      selectCard(TutorialUIDefines.TAB_NAME_TUTORIALS);
      return showing(TutorialTree.class);
   }

   private static TutorialMainPanel mainPanel() throws Exception
   {
      return showing(TutorialMainPanel.class);
   }

   private static DeviceWrapper device(String name) throws Exception
   {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree().getModel().getRoot();
      // Searches the children of the root's wrapper rather than the tree rows, so collapsed items
      // are found too; an unknown name fails with AssertionError.
      for (Object child : ((ObjectWrapper)root.getUserObject()).getChildrenVec())
      {
         if (child instanceof DeviceWrapper && name.equals(child.toString())) return (DeviceWrapper)child;
      }
      throw new AssertionError("No device " + name);
   }

   /** Creates a tutorial through the device's menu and returns its new tree item. */
   private static TutorialWrapper createTutorial(String deviceName) throws Exception
   {
      DeviceWrapper device = device(deviceName);
      int before = device.getChildrenVec().size();
      clickMenu(device, TutorialUIDefines.TITLE_CREATE_NEW_TUTORIAL);
      // The new item is appended, so it sits at the index equal to the old child count.
      waitFor(() -> device.getChildrenVec().size() == before + 1);
      TutorialWrapper wrapper = (TutorialWrapper)device.getChildrenVec().get(before);
      waitFor(() -> viewerShows(wrapper.getGraph()));
      return wrapper;
   }

   /** A new tutorial, open and loaded. */
   private static TutorialWrapper openedTutorial(String deviceName) throws Exception
   {
      TutorialWrapper wrapper = createTutorial(deviceName);
      waitFor(() -> loaded(wrapper));
      return wrapper;
   }

   private static boolean loaded(TutorialWrapper wrapper)
   {
      // An item counts as loaded once its tooltip no longer contains the not-loaded text.
      return !wrapper.getTooltip().contains(Messages.MSG_COMPONENT_NOT_LOADED);
   }

   private static TutorialViewerPanel viewer() throws Exception
   {
      return showing(TutorialViewerPanel.class);
   }

   private static boolean viewerShows(Graph graph)
   {
      try
      {
         // All three must hold: the main panel selects this graph, some viewer panel exists, and
         // the selected panel ID starts with "TutorialViewerPanel_", the graph ID and a colon.
         return mainPanel().getSelectedGraph() == graph && !find(frame(), TutorialViewerPanel.class).isEmpty()
            && mainPanel().getSelectedPanelId().startsWith("TutorialViewerPanel_" + graph.getID() + ":");
      }
      catch (Exception e)
      {
         throw new IllegalStateException(e);
      }
   }

   private static boolean stepsTab()
   {
      JTabbedPane tabs = find(find(frame(), TutorialMainPanel.class).get(0), JTabbedPane.class).get(0);
      // Exactly two tabs, the second titled Steps.
      return tabs.getTabCount() == 2 && TutorialUIDefines.TAB_STEPS.equals(tabs.getTitleAt(1));
   }

   /** The tree row of the item. */
   private static Rectangle row(ObjectWrapper wrapper) throws Exception
   {
      TutorialTree tree = tree();
      return onEdt(() -> {
         for (int i = 0; i < tree.getRowCount(); i++)
         {
            TreePath path = tree.getPathForRow(i);
            if (((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() == wrapper)
            {
               // Scrolls the row into view so that its bounds are where a press reaches it; only
               // visible rows are searched, and none matching fails with AssertionError.
               tree.scrollPathToVisible(path);
               return tree.getPathBounds(path);
            }
         }
         throw new AssertionError("No row for " + wrapper);
      });
   }

   private static void press(ObjectWrapper wrapper, int button, int clicks) throws Exception
   {
      TutorialTree tree = tree();
      Rectangle row = row(wrapper);
      // The button mask must match the button; a right press is flagged as the popup trigger on
      // the press itself.
      int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
      onEdt(() -> {
         tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask,
            row.x + 5, row.y + row.height / 2, clicks, button == MouseEvent.BUTTON3, button));
         return null;
      });
   }

   private static void key(int code) throws Exception
   {
      TutorialTree tree = tree();
      // later, as a key handler may open a modal dialog
      SwingUtilities.invokeLater(() ->
         tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
   }

   private static List<JPopupMenu> popups()
   {
      List<JPopupMenu> result = new ArrayList<JPopupMenu>();
      for (Window window : Window.getWindows())
      {
         // Only windows that are showing count, so popups that were hidden are left out.
         if (window.isShowing()) result.addAll(find(window, JPopupMenu.class));
      }
      return result;
   }

   private static List<JDialog> dialogs()
   {
      List<JDialog> result = new ArrayList<JDialog>();
      for (Window window : Window.getWindows())
      {
         if (window instanceof JDialog && window.isShowing()) result.add((JDialog)window);
      }
      return result;
   }

   /** Right-clicks the item and clicks the menu entry of this text (later, on the event thread). */
   private static void clickMenu(ObjectWrapper wrapper, String text) throws Exception
   {
      // No popup or dialog may be open, so the popup found next must be this item's menu.
      waitFor(() -> popups().isEmpty() && dialogs().isEmpty());
      press(wrapper, MouseEvent.BUTTON3, 1);
      waitFor(() -> !popups().isEmpty());
      JPopupMenu menu = popups().get(0);
      for (JMenuItem item : find(menu, JMenuItem.class))
      {
         if (text.equals(item.getText()))
         {
            // The menu is hidden before the click, so the next clickMenu's wait for no popups can
            // pass.
            SwingUtilities.invokeLater(() -> { menu.setVisible(false); item.doClick(0); });
            return;
         }
      }
      // No item with this text fails with AssertionError, and nothing is clicked.
      throw new AssertionError("No menu item " + text);
   }

   /** Stores two screens linked by Down, as an earlier session did: a root with frames green then red, and a blue one. */
   private static GraphNode[] storeChain(Graph graph)
   {
      DataAccess access = graph.getDataAccess();
      // Nodes, frames and the link are created inside one transaction and committed together, as a
      // stored tutorial would be.
      access.beginTransaction("stored tutorial");
      GraphNode root = graph.newGraphNode();
      GraphNode next = graph.newGraphNode();
      graph.setRootGraphNode(root);
      addFrames(root, Color.GREEN, Color.RED);
      addFrames(next, Color.BLUE);
      GraphLink link = root.newGraphLink();
      link.setSourceGraphNode(root);
      link.setDestinationGraphNode(next);
      link.setKeyVirtualID("Down");
      access.commit();
      return new GraphNode[] { root, next };
   }

   private static void addFrames(GraphNode node, Color... colors)
   {
      GraphMediaAnimation animation = MediaAssociationHelper.createGraphMediaAnimation(node, 5);
      for (int i = 0; i < colors.length; i++)
      {
         // Each frame is a solid 40 by 60 image of one colour, so any one pixel identifies it.
         BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
         Graphics2D g = image.createGraphics();
         g.setColor(colors[i]);
         g.fillRect(0, 0, 40, 60);
         g.dispose();
         // nanoTime gives each saved image a checksum different from every earlier one.
         long checksum = System.nanoTime();
         String path = MediaAssociationHelper.saveImage(image, checksum, "png", node.getDataAccess(), "tree-test");
         // Frames are numbered from 1 in the order the colours are given.
         MediaAssociationHelper.createNewMediaFrame(node, animation, i + 1, checksum, path, 10);
      }
   }

   /** The objects of this class in the view's document. */
   private static <T> List<T> views(TutorialGraphView view, Class<T> type)
   {
      List<T> result = new ArrayList<T>();
      // Reads both the default and the last layer of the document; an object in both, as when they
      // are the same layer, is listed once.
      for (JGoLayer layer : new JGoLayer[] { view.getDocument().getDefaultLayer(), view.getDocument().getLastLayer() })
      {
         for (JGoListPosition pos = layer.getFirstObjectPos(); pos != null; pos = layer.getNextObjectPos(pos))
         {
            Object object = layer.getObjectAtPos(pos);
            if (type.isInstance(object) && !result.contains(object)) result.add(type.cast(object));
         }
      }
      return result;
   }

   /** The viewer panels the container tracks, by id. */
   private static Map<?, ?> panels() throws Exception
   {
      Object container = find(mainPanel(), TutorialViewerPanelContainer.class, false).get(0);
      // The panel map is a private field declared on PanelSelect, read by reflection from the
      // container.
      Field field = PanelSelect.class.getDeclaredField("m_displayPanels");
      field.setAccessible(true);
      return (Map<?, ?>)field.get(container);
   }

   private static int rowOf(ObjectWrapper wrapper)
   {
      try
      {
         TutorialTree tree = tree();
         return onEdt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++)
            {
               if (((DefaultMutableTreeNode)tree.getPathForRow(i).getLastPathComponent()).getUserObject() == wrapper) return i;
            }
            // -1 when the item is not among the visible rows, which the delete tests take as
            // removed.
            return -1;
         });
      }
      catch (Exception e)
      {
         throw new IllegalStateException(e);
      }
   }

   /** Picks the device in the Set Device dialog, which lists the other device only, and clicks the button. */
   private static JDialog answerCombo(String item, String button) throws Exception
   {
      waitFor(() -> dialogs().stream().anyMatch(d -> !find(d, JComboBox.class).isEmpty()));
      JComboBox<?> combo = find(dialogs().get(0), JComboBox.class).get(0);
      // Exactly one item, since the dialog lists only the device the tutorial is not on.
      assertEquals(1, combo.getItemCount());
      onEdt(() -> {
         for (int i = 0; i < combo.getItemCount(); i++)
         {
            if (item.equals(String.valueOf(combo.getItemAt(i)))) combo.setSelectedIndex(i);
         }
         return null;
      });
      // Fails when no item's string form equals the requested one.
      assertEquals(item, String.valueOf(combo.getSelectedItem()));
      return answer(button);
   }

   /** Adds a node to the open tutorial with Ctrl+N in its graph view and closes the media dialog that opens. */
   private static void addNodeWithCtrlN(Graph graph) throws Exception
   {
      TutorialGraphView view = find(viewer(), TutorialGraphView.class).get(0);
      onEdt(() -> {
         // Sends Ctrl+N as a key press to the graph view.
         view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_N, KeyEvent.CHAR_UNDEFINED));
         return null;
      });
      // Waits for both the media dialog and the new root node, then disposes the first showing
      // dialog, which is taken to be that media dialog.
      waitFor(() -> dialogs().stream().anyMatch(d -> d instanceof EditNodeMediaDialog) && graph.getRootGraphNode() != null);
      onEdt(() -> { dialogs().get(0).dispose(); return null; });
   }

   /** Waits for the push dialog and picks the environment; returns its combo. */
   private static JComboBox<?> pushDialogFor(String environment) throws Exception
   {
      waitFor(() -> dialogs().stream().anyMatch(d -> d instanceof GraphPushDialog));
      JComboBox<?> combo = find(dialogs().get(0), JComboBox.class).get(0);
      onEdt(() -> {
         for (int i = 0; i < combo.getItemCount(); i++)
         {
            // The combo items are customer environments, matched by name.
            if (environment.equals(((CustomerEnvironment)combo.getItemAt(i)).getName())) combo.setSelectedIndex(i);
         }
         return null;
      });
      assertEquals(environment, ((CustomerEnvironment)combo.getSelectedItem()).getName());
      return combo;
   }

   /** Types the text into the showing dialog's text field and clicks the button. */
   private static JDialog answerText(String text, String button) throws Exception
   {
      waitFor(() -> dialogs().stream().anyMatch(d -> !find(d, JTextField.class).isEmpty()));
      JTextField field = find(dialogs().get(0), JTextField.class).get(0);
      // Replaces the field's whole text, so a blank entry is sent as typed.
      onEdt(() -> { field.setText(text); return null; });
      return answer(button);
   }

   private static JDialog answerDescription(String text, String button) throws Exception
   {
      waitFor(() -> dialogs().stream().anyMatch(d -> d instanceof InputDialog));
      HTMLTextArea area = find(dialogs().get(0), HTMLTextArea.class).get(0);
      // Select all, then replace the selection, so the new text takes the place of the whole old
      // description.
      onEdt(() -> { area.selectAll(); area.replaceSelection(text); return null; });
      return answer(button);
   }
}
