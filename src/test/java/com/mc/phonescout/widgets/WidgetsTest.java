/*
 * Drives the running studio through its Swing UI to check widget features: the widget library tree
 * and editor, the palette, the widget selector with its Configure widget dialog, and widget graphs
 * that a phone crawl fills. Every step reaches the application through StudioFixture, opening
 * windows by running a view's key binding or a tree node's context-menu item, then answering the
 * dialogs that appear by title and button text. Most crawl tests call generate, which makes a
 * fresh graph view, stores an abstract widget configured by list or grid, creates a concrete
 * widget from it, and presses Start; waitForCrawl then polls the graph's node and media counts.
 * generate leaves its view and the phone's frame at crawl start in static fields that screens and
 * the box checks read later, so those calls must follow generate within the same test.
 */
package com.mc.phonescout.widgets;

import static org.junit.jupiter.api.Assertions.*;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.FrameData;
import com.mc.common.ensemble.FrameFetcher;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.Widget;
import com.mc.phonescout.StudioFixture;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.freenav.tree.FreeNavGraphViewTest;
import com.mc.phonescout.freenav.ui.jgo.AbstractWidgetArea;
import com.mc.phonescout.freenav.ui.jgo.CollapsedGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.panels.WidgetsPanel;
import com.mc.phonescout.freenav.ui.tree.DeviceWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;
import com.mc.phonescout.widgets.helpers.*;
import com.mc.phonescout.widgets.impl.*;
import com.mc.phonescout.widgets.ui.components.*;
import com.nwoods.jgo.JGoListPosition;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * Widget jobs: the library, the palette, creating a widget, and generating and crawling each widget type.
 */
public class WidgetsTest
{
   /** The view of the last graph made by generate. */
   private static FreeNavGraphView s_view;
   /** The phone's frame when generate started the crawl. */
   private static int s_startFrame;

   /**
    * Walks one abstract widget through the library tree's context menu: it is created under the
    * List Menu node, refused a name containing a slash, renamed, cloned, and the clone removed.
    * Each menu click is queued on the event thread, so every step is followed by a wait for its
    * result.
    */
   @Test
   public void libraryCreatesRenamesClonesAndRemovesAbstractWidgets() throws Exception
   {
      // The library opens from a fresh Keypad Phone graph view; its first JTree holds the widget
      // nodes, which node looks up by their text.
      JTree tree = StudioFixture.find(openLibrary(newGraphView("Keypad Phone")), JTree.class).get(0);
      // System.nanoTime keeps names apart across tests sharing one customer's data, so lookups by
      // exact name such as widget and node find only this widget.
      String name = "Lib " + System.nanoTime();
      menu(tree, "List Menu", Messages.MSG_COMPONENT_CREATE_NEW_WIDGET);
      input("Rename", name);
      // Both the stored widget and its tree node must exist before going on, because the next menu
      // calls find the node by this name.
      StudioFixture.waitFor(() -> widget(name) != null && node(tree, name) != null);
      Widget widget = widget(name);
      // A widget created from the library is stored with class ID ABSTRACT, and its node sits
      // under the interface node whose menu created it.
      assertEquals("ABSTRACT", widget.getWidgetClassID());
      assertEquals("List Menu", node(tree, name).getParent().toString());

      menu(tree, name, Messages.MSG_COMPONENT_RENAME_WIDGET);
      input("Rename", "bad/name");
      // The refusal dialog's message is the illegal-name text followed by the quoted name; after
      // OK the stored name must be unchanged.
      StudioFixture.answer(null, Messages.MSG_COMPONENT_ILLEGAL_WIDGET_NAME + "\"bad/name\"", "OK");
      assertEquals(name, widget.getName());
      menu(tree, name, Messages.MSG_COMPONENT_RENAME_WIDGET);
      input("Rename", name + " r");
      StudioFixture.waitFor(() -> widget.getName().equals(name + " r"));

      // Cloning with the input left as suggested (null text) names the copy after the renamed
      // widget plus the copy suffix, and its XML must equal the original's.
      menu(tree, name + " r", Messages.MSG_COMPONENT_CLONE_WIDGET);
      input("Rename", null);
      String copy = name + " r " + Messages.MSG_COMPONENT_COPY_4;
      StudioFixture.waitFor(() -> widget(copy) != null && node(tree, copy) != null);
      assertEquals(widget.getXml(), widget(copy).getXml());

      // The copy is held in a variable before removal because widget() skips deleted objects and
      // would return null afterward.
      Widget copied = widget(copy);
      menu(tree, copy, Messages.MSG_COMPONENT_REMOVE_WIDGET_2);
      // The held reference still answers isDeletedObject, and the tree must have dropped the
      // copy's node by then.
      StudioFixture.waitFor(() -> copied.isDeletedObject() && node(tree, copy) == null);
      // The library window is disposed on the event thread so no library stays open for the
      // following tests.
      StudioFixture.onEdt(() -> { SwingUtilities.getWindowAncestor(tree).dispose(); return null; });
   }

   /**
    * Checks the library editor for a List Menu widget: its Prompt user boxes, the Save button, and
    * the save question raised on switching to another widget or closing the library.
    */
   @Test
   public void libraryEditorSavesAndAsksBeforeDroppingEdits() throws Exception
   {
      String first = "Ed " + System.nanoTime();
      // values of each kind, text with tabs, line breaks and markup, and fields never set
      abstractWidget("List Menu", first, c -> {
         list((ListMenuConfiguration)c, 3);
         ((ListMenuConfiguration)c).setIsCyclic(true);
         ((ListMenuConfiguration)c).setOrientation("\tvertical\n  <a & \"b\"> ");
         ((ListMenuConfiguration)c).setUpKey("Up\t");
         ((ListMenuConfiguration)c).setWidgetCategory("Menus");
      });
      // A second widget gives the tree another node to switch to, so the save question can be
      // raised.
      abstractWidget("List Menu", first + " b", c -> list((ListMenuConfiguration)c, 3));
      WidgetLibrary library = openLibrary(newGraphView("Keypad Phone"));
      JTree tree = StudioFixture.find(library, JTree.class).get(0);
      select(tree, first);
      // The editor shows one Prompt user box per configuration field, fourteen for this interface,
      // and every one starts checked for a widget made by abstractWidget.
      List<JCheckBox> prompts = promptBoxes(library);
      assertEquals(14, prompts.size());
      assertTrue(prompts.stream().allMatch(JCheckBox::isSelected));
      JButton save = button(library, Messages.MSG_COMPONENT_SAVE_8);
      // Save stays disabled until some box changes.
      assertFalse(save.isEnabled());

      // Save stores the edit; the configuration reads back exactly
      StudioFixture.onEdt(() -> { prompts.get(0).doClick(); save.doClick(); return null; });
      // Clearing the first box and saving marks MenuLength saved, so the first Prompt user box
      // belongs to MenuLength; Save is disabled again afterward.
      assertTrue(saved(first, "MenuLength"));
      assertFalse(save.isEnabled());
      ListMenuConfiguration read = (ListMenuConfiguration)configuration(first);
      assertEquals(3, (int)read.getMenuLength());
      assertTrue(read.getIsCyclic());
      // The orientation starts with a tab and ends with a space, so any trimming or escaping lost
      // in storage would show in this comparison.
      assertEquals("\tvertical\n  <a & \"b\"> ", read.getOrientation());
      assertEquals("Up\t", read.getUpKey());
      assertEquals("Menus", read.getWidgetCategory());
      assertNull(read.getAltUpKey(), "a value never written stays unset");
      assertNull(read.getAltDownKey());
      // Only the field whose box was cleared is saved; IsCyclic still prompts until its own box is
      // cleared below.
      assertFalse(read.isSaved("IsCyclic"));

      // switching away with an edit asks; Yes saves
      StudioFixture.onEdt(() -> { promptBoxes(library).get(1).doClick(); return null; });
      // The selection runs through inBackground so this thread stays free to answer the save
      // question that the switch raises.
      StudioFixture.inBackground(() -> { select(tree, first + " b"); return null; });
      StudioFixture.answer(Messages.MSG_COMPONENT_SAVE_WIDGET, null, "Yes");
      // Yes saved the pending edit, the second box, IsCyclic, on the first widget rather than on
      // the newly selected one.
      StudioFixture.waitFor(() -> saved(first, "IsCyclic"));

      // closing with an edit asks; Cancel keeps the library open, No closes without saving
      StudioFixture.onEdt(() -> { promptBoxes(library).get(0).doClick(); return null; });
      // Close is queued with invokeLater so answer can find and click the save question it raises.
      JButton close = button(library, Messages.MSG_COMPONENT_CLOSE_11);
      SwingUtilities.invokeLater(close::doClick);
      StudioFixture.answer(Messages.MSG_COMPONENT_SAVE_WIDGET, null, "Cancel");
      StudioFixture.waitFor(() -> true);
      // Cancel leaves the library open with the edit still pending, which is why the next Close
      // asks again.
      assertTrue(library.isShowing());
      SwingUtilities.invokeLater(close::doClick);
      StudioFixture.answer(Messages.MSG_COMPONENT_SAVE_WIDGET, null, "No");
      StudioFixture.waitFor(() -> !library.isShowing());
      // No closed the library without saving, so the MenuLength edit made on the second widget
      // after switching to it never reached storage.
      assertFalse(saved(first + " b", "MenuLength"));
   }

   /**
    * Checks that the library editor opens the editor matching each interface: a touchscreen mask
    * editor for Touch List Menu, a plain mask editor for Overlay Menu, and the action list editor
    * for Action Menu, where the nested widget changes only when its Configure widget dialog closes
    * with OK.
    */
   @Test
   public void libraryEditorOpensMaskAndActionEditors() throws Exception
   {
      String touch = "Mask " + System.nanoTime();
      abstractWidget("Touch List Menu", touch, c -> list((ListMenuConfiguration)c, 3));
      String overlay = "Overlay " + System.nanoTime();
      abstractWidget("Overlay Menu", overlay, c -> list((ListMenuConfiguration)c, 3));
      String action = "Actions " + System.nanoTime();
      WidgetActionList actions = actions();
      abstractWidget("Action Menu", action, c -> {
         list((ListMenuConfiguration)c, 4);
         ((ActionMenuConfiguration)c).setWidgetActions(actions);
      });
      // All three widgets are opened from a Touch Phone graph view.
      WidgetLibrary library = openLibrary(newGraphView("Touch Phone"));
      JTree tree = StudioFixture.find(library, JTree.class).get(0);

      select(tree, touch);
      // Select mask is queued later so this thread can find the editor dialog by title and cancel
      // it.
      SwingUtilities.invokeLater(button(library, Messages.MSG_COMPONENT_SELECT_MASK)::doClick);
      JDialog maskDialog = StudioFixture.answer(Messages.MSG_COMPONENT_TOUCHSCREEN_MASK_EDITOR, null, "Cancel");
      assertFalse(StudioFixture.find(maskDialog, TouchscreenMaskEditor.class, false).isEmpty());

      select(tree, overlay);
      SwingUtilities.invokeLater(button(library, Messages.MSG_COMPONENT_SELECT_MASK)::doClick);
      maskDialog = StudioFixture.answer(Messages.MSG_COMPONENT_MASK_EDITOR, null, "Cancel");
      assertFalse(StudioFixture.find(maskDialog, MaskEditor.class, false).isEmpty());

      // the action list editor; item 4 is the nested widget: its "Configure widget" writes back only on OK
      select(tree, action);
      SwingUtilities.invokeLater(button(library, Messages.MSG_COMPONENT_EDIT_ACTION_LIST)::doClick);
      JDialog listDialog = dialog(Messages.MSG_COMPONENT_WIDGET_ACTION_EDITOR);
      // The nested widget is the data object behind action 3, looked up by its widget ID; its XML
      // before editing is the baseline for the Cancel check.
      Widget nested = (Widget)StudioFixture.frame().getDataAccess().findObject(Widget.class, actions.getWidgetAction(3).getWidgetId());
      String xml = nested.getXml();
      JButton next = button(listDialog, Messages.MSG_COMPONENT_NEXT_2);
      // Three Next clicks move from action 0 to action 3, the nested list menu.
      StudioFixture.onEdt(() -> { next.doClick(); next.doClick(); next.doClick(); return null; });
      JButton configure = button(listDialog, Messages.MSG_COMPONENT_CONFIGURE_WIDGET_2);
      // Cancel first, then OK, each after typing 5 into the configure dialog's first text field;
      // only OK may change the stored XML.
      for (String answer : new String[] { "Cancel", "OK" })
      {
         SwingUtilities.invokeLater(configure::doClick);
         JDialog configureDialog = dialog(Messages.MSG_COMPONENT_CONFIGURE_WIDGET);
         StudioFixture.onEdt(() -> { StudioFixture.find(configureDialog, JTextField.class).get(0).setText("5"); return null; });
         StudioFixture.answer(Messages.MSG_COMPONENT_CONFIGURE_WIDGET, null, answer);
         // Waiting for this dialog to close keeps the next pass from finding the old dialog by its
         // title.
         StudioFixture.waitFor(() -> !configureDialog.isShowing());
         if (answer.equals("Cancel")) assertEquals(xml, nested.getXml());
      }
      StudioFixture.waitFor(() -> !xml.equals(nested.getXml()));
      // Reloaded through a new WidgetManager, the nested widget now has menu length 5 instead of
      // 2, so the first text field was the menu length.
      assertEquals(5, ((ListMenuConfiguration)new WidgetManager(nested.getCustomer()).loadWidget(nested.getID()).getConfigurationCopy()).getMenuLength());
      // The action list editor is cancelled and the library disposed, leaving no windows open.
      StudioFixture.answer(Messages.MSG_COMPONENT_WIDGET_ACTION_EDITOR, null, "Cancel");
      StudioFixture.onEdt(() -> { library.dispose(); return null; });
   }

   /**
    * Checks the palette: five abstract widgets in a new category appear in one area in the order
    * they were made, and dragging the first icon onto the graph creates and crawls that widget.
    */
   @Test
   public void paletteListsAbstractWidgetsAndDropStartsCreation() throws Exception
   {
      String category = "Palette " + System.nanoTime();
      // The widgets are made from 5 down to 1, so the first made is named category 5; a sort by
      // name would put it last instead of first.
      for (int i = 5; i >= 1; i--)
      {
         abstractWidget("List Menu", category + " " + i, c -> {
            list((ListMenuConfiguration)c, 2);
            ((ListMenuConfiguration)c).setWidgetCategory(category);
         });
      }
      FreeNavGraphView view = newGraphView("Keypad Phone");
      // Ctrl+2 in the view opens the palette window; the same key closes it at the end.
      WidgetsPanel palette = keyOpens(view, "ctrl 2", WidgetsPanel.class);
      // the category's five icons all lie inside its area, four to a row
      AbstractWidgetArea area = null;
      // The category's area is the one whose top-left icon shows the first widget made as its tool
      // tip.
      for (AbstractWidgetArea a : StudioFixture.find(palette, AbstractWidgetArea.class))
      {
         if ((category + " 5").equals(a.getToolTipText(mouseAt(a, 0, 0)))) area = a;
      }
      assertNotNull(area);
      for (int i = 0; i < 5; i++)
      {
         // Icon i sits at column i % 4 and row i / 4; for example i = 4 gives column 0, row 1, and
         // its tool tip must be category 1.
         assertEquals(category + " " + (5 - i), area.getToolTipText(mouseAt(area, i % 4, i / 4)), "icon " + i);
      }

      // drag the first icon onto the graph: the "Configure widget" dialog opens, OK makes the widget
      Point from = area.getLocationOnScreen();
      // The press lands 30 pixels into the area on both axes, the same point mouseAt gives for
      // column 0, row 0.
      from.translate(5 + 25, 5 + 25);
      // The drop point must lie on the view where no other showing window covers it, or the
      // release would land on the palette or a dialog.
      Point to = freePoint(view);
      Robot robot = new Robot();
      robot.setAutoDelay(20);
      robot.mouseMove(from.x, from.y);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      // The Robot moves in 20 even steps instead of one jump; step i sits i/20 of the way, so step
      // 10 is halfway between the two points.
      for (int i = 1; i <= 20; i++) robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      // The drop opens Configure widget; OK there and Start in the ready dialog create the widget
      // and begin its crawl.
      StudioFixture.answer(Messages.MSG_COMPONENT_CONFIGURE_WIDGET, null, "OK");
      StudioFixture.answer(Messages.MSG_COMPONENT_READY_FOR_PHONE_TRAVERSAL, null, "Start");
      Graph parent = view.getGraphController().getGraph();
      StudioFixture.waitFor(() -> widgetGraph(parent, category + " 5") != null);
      // The two-item list yields two nodes, both with phone media.
      waitForCrawl(widgetGraph(parent, category + " 5"), 2, 2);
      key(view, "ctrl 2");
      StudioFixture.waitFor(() -> !palette.isShowing());
   }

   /**
    * Checks creation through Ctrl+W: Cancel in the selector removes the temporary widget box, and
    * Configure widget refuses first an illegal name and then an unset field, creating nothing,
    * before succeeding once the field is chosen.
    */
   @Test
   public void createWidgetCancelLeavesNothingAndInvalidInputKeepsDialogOpen() throws Exception
   {
      FreeNavGraphView view = newGraphView("Keypad Phone");
      String name = "Cfg " + System.nanoTime();
      // DownKey is set to null so Configure widget has a field with no value for the user to fill.
      abstractWidget("List Menu", name, c -> {
         list((ListMenuConfiguration)c, 2);
         ((ListMenuConfiguration)c).setDownKey(null);
      });
      // The customer's widget count before creation; it must be unchanged while the dialog refuses
      // input.
      int widgets = StudioFixture.frame().getDataAccess().getCustomer().getWidgets().length;

      // Cancel in the selector removes the temporary box
      selectWidget(view, name);
      // Opening the selector places one collapsed box in the view before any widget exists.
      StudioFixture.waitFor(() -> collapsedBoxes(view) == 1);
      StudioFixture.answer(Messages.MSG_COMPONENT_SELECT_WIDGET, null, "Cancel");
      StudioFixture.waitFor(() -> collapsedBoxes(view) == 0);

      // an illegal name, then the field left to the user unset: each refused with its message, the dialog stays
      selectWidget(view, name);
      StudioFixture.answer(Messages.MSG_COMPONENT_SELECT_WIDGET, null, "OK");
      JDialog configure = dialog(Messages.MSG_COMPONENT_CONFIGURE_WIDGET);
      List<JTextField> fields = StudioFixture.find(configure, JTextField.class);
      // The name field starts as the abstract name followed by the instance suffix.
      assertEquals(name + " " + Messages.MSG_COMPONENT_INSTANCE, fields.get(0).getText());
      StudioFixture.onEdt(() -> { fields.get(0).setText("a;b"); return null; });
      StudioFixture.answer(Messages.MSG_COMPONENT_CONFIGURE_WIDGET, null, "OK");
      // A name containing a semicolon is refused with the illegal-name message in an error dialog.
      StudioFixture.answer(Messages.MSG_COMPONENT_ERROR_10, Messages.MSG_COMPONENT_ILLEGAL_WIDGET_NAME, "OK");
      StudioFixture.onEdt(() -> { fields.get(0).setText(name + " x"); return null; });
      StudioFixture.answer(Messages.MSG_COMPONENT_CONFIGURE_WIDGET, null, "OK");
      JDialog error = dialog(Messages.MSG_COMPONENT_ERROR_10);
      // The error names the missing field as its label, a colon, and the no-value text.
      assertTrue(StudioFixture.find(error, JLabel.class).stream().anyMatch(l -> (Messages.MSG_COMPONENT_DOWN_KEY_3 + ": " + Messages.MSG_COMPONENT_NO_VALUE_PROVIDED).equals(l.getText())));
      StudioFixture.answer(Messages.MSG_COMPONENT_ERROR_10, null, "OK");
      assertTrue(configure.isShowing());
      assertEquals(widgets, StudioFixture.frame().getDataAccess().getCustomer().getWidgets().length);

      // the down key chosen: the widget is made with it
      StudioFixture.onEdt(() -> {
         // The down key's combo box is found as the one with nothing selected, not by its position
         // in the dialog.
         StudioFixture.find(configure, JComboBox.class).stream().filter(b -> b.getSelectedIndex() < 0).findFirst().get().setSelectedItem("Down");
         return null;
      });
      StudioFixture.answer(Messages.MSG_COMPONENT_CONFIGURE_WIDGET, null, "OK");
      StudioFixture.answer(Messages.MSG_COMPONENT_READY_FOR_PHONE_TRAVERSAL, null, "Start");
      Graph parent = view.getGraphController().getGraph();
      StudioFixture.waitFor(() -> widgetGraph(parent, name) != null);
      waitForCrawl(widgetGraph(parent, name), 2, 2);
      // The concrete widget keeps the name typed in the dialog; widgetGraph finds it because that
      // name starts with the abstract name and a space.
      assertEquals(name + " x", widgetGraph(parent, name).getWidget().getName());
   }

   /**
    * Checks a crawl that fails partway: the crawl error and the menu-length mismatch are shown,
    * and the graph is kept with its nodes.
    */
   @Test
   public void crawlFailureShowsItsMessageAndKeepsTheGraph() throws Exception
   {
      // the down key leads nowhere, so the crawl finds one item of three
      Graph graph = generate("Keypad Phone", "List Menu", c -> {
         list((ListMenuConfiguration)c, 3);
         ((ListMenuConfiguration)c).setDownKey("");
         ((ListMenuConfiguration)c).setAltDownKey("Right");
         ((WidgetConfigurationBase)c).setSaved("DownKey", true);
      });
      StudioFixture.waitFor(() -> messages().contains(Messages.MSG_COMPONENT_ERROR_WHILE_CRAWLING_PHONE));
      // messages gathers the text of every showing label that contains a colon; it is also passed
      // as the assertion's failure text.
      assertTrue(messages().contains("doesn't match menu length"), messages());
      // The graph still holds three nodes, one per configured item, and has not been deleted.
      assertEquals(3, graph.getGraphNodes().length);
      assertFalse(graph.isDeletedObject());
   }

   /**
    * Checks a three-item List Menu: three nodes with three different screens, and a widget box in
    * the view that unlocks when the crawl ends.
    */
   @Test
   public void listMenuGeneratesAndCrawls() throws Exception
   {
      // The phone's frame counter before generating; each Down the crawl sends must move it on.
      int frame = phone("Keypad Phone").getVideoFrameID();
      Graph graph = generate("Keypad Phone", "List Menu", c -> list((ListMenuConfiguration)c, 3));
      waitForCrawl(graph, 3, 3);
      // a new phone frame for each Down key sent, and each node shows its own screen
      assertTrue(phone("Keypad Phone").getVideoFrameID() >= frame + 3);
      // Checksums are counted distinct across every frame of every node, so two nodes sharing a
      // screen would give fewer than 3.
      assertEquals(3, Arrays.stream(graph.getGraphNodes()).flatMap(n -> Arrays.stream(n.getGraphMedias()))
         .flatMap(m -> Arrays.stream(m.getGraphMediaAnimations())).flatMap(a -> Arrays.stream(a.getGraphMediaFrames()))
         .map(f -> f.getChecksum()).distinct().count());
      // the widget box stands in the view, unlocked once done
      GraphController box = s_view.getGraphController().getChildGraphs().stream().filter(g -> g.getGraph() == graph).findFirst().get();
      StudioFixture.waitFor(() -> !box.isLocked());
      assertEquals(1, collapsedBoxes(s_view));
   }

   @Test
   public void scrollingListMenuGeneratesAndCrawls() throws Exception
   {
      // Four items with two on screen; setItemsOnScreen belongs to the scrolling subclass of the
      // list configuration.
      Graph graph = generate("Keypad Phone", "Scrolling List Menu", c -> {
         list((ListMenuConfiguration)c, 4);
         ((ScrollingListMenuConfiguration)c).setItemsOnScreen(2);
      });
      // one node per item and screen position: items 0 and 1 on the first screen, then 1..3 and 0..2 at the other position
      waitForCrawl(graph, 6, 6);
   }

   /**
    * Checks a 2x2 Grid Menu on the keypad phone: four nodes, each holding the screen of its own
    * grid place.
    */
   @Test
   public void gridMenuGeneratesAndCrawls() throws Exception
   {
      Graph graph = generate("Keypad Phone", "Grid Menu", c -> grid((GridMenuConfiguration)c));
      waitForCrawl(graph, 4, 4);
      assertTwoByTwoScreens("Keypad Phone", graph);
   }

   @Test
   public void scrollingGridMenuGeneratesAndCrawls() throws Exception
   {
      // A 2x2 grid showing one row at a time, so moving down scrolls the screen.
      Graph graph = generate("Keypad Phone", "Scrolling Grid Menu", c -> {
         grid((GridMenuConfiguration)c);
         ((ScrollingGridMenuConfiguration)c).setRowsOnScreen(1);
      });
      waitForCrawl(graph, 4, 4);
      // along the first row, right and left twice back, down, along the second row
      List<String> screens = screens("Keypad Phone");
      GraphNode topLeft = graph.getRootGraphNode();
      assertScreen(screens, 0, topLeft);
      assertScreen(screens, 1, topLeft, "Right");
      assertScreen(screens, 5, topLeft, "Down");
      assertScreen(screens, 6, topLeft, "Down", "Right");
   }

   /**
    * Checks a Touch List Menu on the touch phone: one touch area per item, no new node per touch,
    * and Select as the step-in key.
    */
   @Test
   public void touchListMenuGeneratesAndCrawls() throws Exception
   {
      Graph graph = generate("Touch Phone", "Touch List Menu", c -> {
         list((ListMenuConfiguration)c, 3);
         TouchListMenuConfiguration t = (TouchListMenuConfiguration)c;
         t.setPaginatedLinkMask(touchAreas(3));
         t.setNewNodeOnTouch(false);
         t.setStepInKey("Select");
      });
      // Read after generate has pressed Start; at least two more frames must follow during the
      // crawl.
      int frame = phone("Touch Phone").getVideoFrameID();
      waitForCrawl(graph, 3, 3);
      assertTrue(phone("Touch Phone").getVideoFrameID() >= frame + 2);
   }

   @Test
   public void touchGridMenuGeneratesAndCrawls() throws Exception
   {
      // Checks a Touch Grid Menu with one touch area per cell of the 2x2 grid, then checks its
      // screens like the keypad grid.
      Graph graph = generate("Touch Phone", "Touch Grid Menu", c -> {
         grid((GridMenuConfiguration)c);
         TouchGridMenuConfiguration t = (TouchGridMenuConfiguration)c;
         t.setPaginatedLinkMask(touchAreas(4));
         t.setNewNodeOnTouch(false);
         t.setStepInKey("Select");
      });
      waitForCrawl(graph, 4, 4);
      assertTwoByTwoScreens("Touch Phone", graph);
   }

   @Test
   public void overlayMenuGeneratesAndCrawls() throws Exception
   {
      // Checks an Overlay Menu whose transparent mask is one 50-pixel square at the top-left;
      // every crawled node must be marked an overlay.
      Graph graph = generate("Keypad Phone", "Overlay Menu", c -> {
         list((ListMenuConfiguration)c, 3);
         Mask mask = new Mask();
         mask.addRectangle(new Rectangle(0, 0, 50, 50));
         ((OverlayMenuConfiguration)c).setTransparentMask(mask);
      });
      waitForCrawl(graph, 3, 3);
      assertTrue(Arrays.stream(graph.getGraphNodes()).allMatch(GraphNode::getIsOverlay));
   }

   /**
    * Checks an Action Menu whose four items each run a different action kind from actions(), with
    * all four on one screen, no scrolling and no shared action nodes.
    */
   @Test
   public void actionMenuGeneratesAndCrawlsEachActionType() throws Exception
   {
      WidgetActionList actions = actions();
      Graph graph = generate("Keypad Phone", "Action Menu", c -> {
         list((ListMenuConfiguration)c, 4);
         ActionMenuConfiguration a = (ActionMenuConfiguration)c;
         a.setItemsOnScreen(4);
         a.setIsScrolling(false);
         a.setIsCommonActionNodes(false);
         a.setWidgetActions(actions);
      });
      // 4 menu nodes, a snapshot, a smart snapshot, an empty node and the nested list menu's 2 nodes
      waitForCrawl(graph, 9, 4 + 2 + 2);
   }

   @Test
   public void actionGridMenuGeneratesAndCrawlsEachActionType() throws Exception
   {
      // a 3 x 2 grid; item 5 an empty node, item 6 a snapshot: each item gets its own action
      WidgetActionList actions = actions();
      // Slots 4 and 5 extend the four actions from actions(), so each of the six grid items has an
      // action.
      actions.setWidgetAction(4, WidgetAction.createNodeOnlyWidgetAction("Select", "Back"));
      actions.setWidgetAction(5, WidgetAction.createSnapshotWidgetAction("Select", "Back", false, false, 10));
      Graph graph = generate("Keypad Phone", "Action Grid Menu", c -> {
         grid((GridMenuConfiguration)c);
         ActionGridMenuConfiguration a = (ActionGridMenuConfiguration)c;
         a.setMenuWidth(3);
         a.setRowsOnScreen(2);
         a.setIsScrolling(false);
         a.setIsCommonActionNodes(false);
         a.setWidgetActions(actions);
      });
      // Nodes: six items, a snapshot, a smart snapshot, an empty node, the nested menu's two,
      // another empty node and a snapshot, 13 in all; media drops the two empty nodes, giving 11.
      waitForCrawl(graph, 6 + 1 + 1 + 1 + 2 + 1 + 1, 6 + 1 + 1 + 2 + 1);
      // down the first column, up the second, down the third; at each item Select runs its own action:
      // a snapshot and Back, the nested menu (its two items, Down after each) and Back, nothing for an
      // empty node, a smart snapshot and Back; Clear
      List<String> screens = screens("Keypad Phone");
      GraphNode topLeft = graph.getRootGraphNode();
      assertScreen(screens, 0, topLeft);
      assertScreen(screens, 1, topLeft, "Select");
      assertScreen(screens, 3, topLeft, "Down");
      assertScreen(screens, 4, topLeft, "Down", "Select");
      assertScreen(screens, 5, topLeft, "Down", "Select", "Down");
      assertScreen(screens, 8, topLeft, "Down", "Right");
      // Select on an empty node leads to a node with no frames at all, checked as screen -1.
      assertScreen(screens, -1, topLeft, "Down", "Right", "Select");
      assertScreen(screens, 9, topLeft, "Right");
      assertScreen(screens, 10, topLeft, "Right", "Select");
      assertScreen(screens, 13, topLeft, "Right", "Right");
      assertScreen(screens, -1, topLeft, "Right", "Right", "Select");
      assertScreen(screens, 14, topLeft, "Right", "Right", "Down");
      assertScreen(screens, 15, topLeft, "Right", "Right", "Down", "Select");
   }

   /**
    * Checks a Clone Graph widget made in the library: Configure widget asks for its source graph,
    * and the clone gets the source's nodes, links and screens.
    */
   @Test
   public void cloneGraphCopiesAnotherGraph() throws Exception
   {
      // The source is a crawled two-item list menu graph on the keypad phone.
      Graph source = generate("Keypad Phone", "List Menu", c -> list((ListMenuConfiguration)c, 2));
      waitForCrawl(source, 2, 2);
      // Made in the library, it has no source graph yet: Configure widget asks for it.
      FreeNavGraphView view = newGraphView("Keypad Phone");
      WidgetLibrary library = openLibrary(view);
      JTree tree = StudioFixture.find(library, JTree.class).get(0);
      String name = "Clone " + System.nanoTime();
      menu(tree, "Clone Graph", Messages.MSG_COMPONENT_CREATE_NEW_WIDGET);
      input("Rename", name);
      StudioFixture.waitFor(() -> widget(name) != null && node(tree, name) != null);
      StudioFixture.onEdt(() -> { library.dispose(); return null; });
      selectWidget(view, name);
      StudioFixture.answer(Messages.MSG_COMPONENT_SELECT_WIDGET, null, "OK");
      JDialog configure = dialog(Messages.MSG_COMPONENT_CONFIGURE_WIDGET);
      StudioFixture.onEdt(() -> {
         JComboBox picker = StudioFixture.find(configure, JComboBox.class).get(0);
         picker.setSelectedItem(source);
         // The picker's renderer shows a graph by its name, checked by rendering the selected item
         // into a throwaway JList.
         assertEquals(source.getName(), ((JLabel)picker.getRenderer().getListCellRendererComponent(new JList(), picker.getSelectedItem(), 0, false, false)).getText());
         // Every check box other than the Prompt user boxes is clicked.
         StudioFixture.find(configure, JCheckBox.class).stream().filter(b -> !Messages.MSG_COMPONENT_PROMPT_USER.equals(b.getText())).forEach(AbstractButton::doClick);
         return null;
      });
      // Unlike other widgets, no ready-for-traversal dialog is answered here before the clone
      // graph appears.
      StudioFixture.answer(Messages.MSG_COMPONENT_CONFIGURE_WIDGET, null, "OK");
      StudioFixture.waitFor(() -> widgetGraph(view.getGraphController().getGraph(), name) != null);
      Graph graph = widgetGraph(view.getGraphController().getGraph(), name);
      waitForCrawl(graph, 2, 2);
      // The first node holds one source graph link, copied along with the nodes.
      assertEquals(1, graph.getGraphNodes()[0].getSourceGraphLinks().length);
      // Its box opens on both links and both screens.
      Point box = FreeNavGraphViewTest.corner(view, FreeNavGraphViewTest.boxes(view).stream().filter(b -> b.getGraphId() == graph.getID()).findFirst().get());
      // One click and then a double click on the box's corner open the graph inside the box.
      FreeNavGraphViewTest.mouse(view, box, MouseEvent.BUTTON1, 1);
      FreeNavGraphViewTest.mouse(view, box, MouseEvent.BUTTON1, 2);
      StudioFixture.waitFor(() -> FreeNavGraphViewTest.currentView().getGraphController().getGraph() == graph);
      FreeNavGraphView inside = FreeNavGraphViewTest.currentView();
      // Inside, both nodes and both links are drawn, and every node has an image to show.
      StudioFixture.waitFor(() -> FreeNavGraphViewTest.nodes(inside).size() == 2 && FreeNavGraphViewTest.links(inside).size() == 2
         && FreeNavGraphViewTest.nodes(inside).stream().allMatch(n -> n.getDisplayImage() != null));
   }

   // --- helpers ---

   /** A new graph on the device, an abstract widget of the interface with this setup, and Ctrl+W through to Start. */
   private static Graph generate(String device, String interfaceName, Consumer<WidgetConfiguration> setup) throws Exception
   {
      // The view is kept in s_view for tests that look at the widget box after the crawl.
      FreeNavGraphView view = newGraphView(device);
      s_view = view;
      String name = interfaceName + " " + System.nanoTime();
      abstractWidget(interfaceName, name, setup);
      Graph graph = createWidget(view, name);
      // Clone Graph widgets raise no ready-for-traversal dialog, so only other interfaces wait for
      // it and press Start.
      if (!interfaceName.equals("Clone Graph"))
      {
         dialog(Messages.MSG_COMPONENT_READY_FOR_PHONE_TRAVERSAL);
         // The frame is read while the ready dialog waits, before Start sends any key, so index 0
         // of screens is the screen shown at crawl start.
         s_startFrame = phone(device).getVideoFrameID();
         StudioFixture.answer(Messages.MSG_COMPONENT_READY_FOR_PHONE_TRAVERSAL, null, "Start");
      }
      return graph;
   }

   private static void list(ListMenuConfiguration l, int length)
   {
      // A short vertical list moved with Up and Down, not cyclic and not a menu group, with 10 for
      // every wait time and the frame rate, and animation capture off.
      l.setMenuLength(length); l.setIsCyclic(false); l.setAnimationWaitTime(10); l.setCaptureAnimation(false); l.setFrameRate(10);
      l.setOrientation("Vertical"); l.setUpKey("Up"); l.setDownKey("Down"); l.setKeyPressWaitTime(10); l.setIsMenuGroup(false);
   }

   private static void grid(GridMenuConfiguration g)
   {
      // A 2x2 grid moved with the four arrow keys, using the same wait, frame rate and capture
      // values as list.
      g.setMenuWidth(2); g.setMenuHeight(2); g.setAnimationWaitTime(10); g.setCaptureAnimation(false); g.setFrameRate(10);
      g.setUpKey("Up"); g.setDownKey("Down"); g.setLeftKey("Left"); g.setRightKey("Right"); g.setKeyPressWaitTime(10); g.setIsMenuGroup(false);
   }

   private static PaginatedRectangleList touchAreas(int count)
   {
      PaginatedRectangleList areas = new PaginatedRectangleList();
      // One 100x30 rectangle per item at x 10, stacked every 40 pixels from y 10, with first index
      // 0 and second index i; for example item 2 spans y 90 to 120.
      for (int i = 0; i < count; i++) areas.addRectangle(0, i, new Rectangle(10, 10 + 40 * i, 100, 30));
      return areas;
   }

   /** Snapshot, smart snapshot, empty node and a nested two-item list menu. */
   private static WidgetActionList actions() throws Exception
   {
      String nested = "Nested " + System.nanoTime();
      // The nested widget is stored as a two-item abstract List Menu, then found again by name
      // through WidgetManager to make a concrete instance.
      abstractWidget("List Menu", nested, c -> list((ListMenuConfiguration)c, 2));
      AbstractWidget abstractWidget = new WidgetManager(StudioFixture.app().getDataAccess().getCustomer()).getAbstractWidgets().stream()
         .filter(w -> nested.equals(w.getWidget().getName())).findFirst().get();
      WidgetActionList actions = new WidgetActionList();
      // Every action steps in with Select and out with Back; both snapshots use 10 with both flags
      // false, and the smart one adds its own key text.
      actions.setWidgetAction(0, WidgetAction.createSnapshotWidgetAction("Select", "Back", false, false, 10));
      actions.setWidgetAction(1, WidgetAction.createSmartSnapshotWidgetAction("Select", "Back", false, false, 10, "Back; Clear"));
      actions.setWidgetAction(2, WidgetAction.createNodeOnlyWidgetAction("Select", "Back"));
      // The fourth action wraps a concrete copy of the nested widget named with an instance
      // suffix, so its crawl adds the nested menu's two nodes.
      actions.setWidgetAction(3, WidgetAction.createWidgetAction("Select", "Back",
         abstractWidget.createConcreteWidget(nested + " instance", abstractWidget.getConfigurationCopy())));
      return actions;
   }

   /**
    * The screens of the named phone since generate started the crawl: the one shown then, then one for each key
    * since, as the checksums its frames are stored under.
    */
   private static List<String> screens(String device) throws Exception
   {
      // Frames are added by the fetcher's processor and read here after the wait, so the list and
      // the flag are thread-safe types.
      List<String> screens = new CopyOnWriteArrayList<String>();
      AtomicBoolean done = new AtomicBoolean();
      DeviceIF phone = phone(device);
      // Both ends of the requested range are offset by the same 100 from the recorded start frame
      // and the phone's current frame.
      new FrameFetcher(phone).requestFrames(new FrameFetcher.FrameFetchRequest(s_startFrame - 100, phone.getVideoFrameID() - 100, 1, true),
         new FrameFetcher.FrameProcessor()
         {
            public void processFrame(FrameData frameData, int frameNumber)
            {
               // Each screen is kept as its regional checksum with null for the other arguments,
               // in the form assertScreen compares against media frame checksums.
               screens.add(String.valueOf(PhoneScoutUtils.calculateRegionalChecksum(null, frameData.getImage().getBufferedImage(), null)));
            }

            public void processingFinished()
            {
               done.set(true);
            }
         }, null);
      // Only processingFinished sets the flag, so the list is returned with every requested frame
      // in it.
      StudioFixture.waitFor(done::get);
      return screens;
   }

   /** Asserts that the node reached from start by the links of these keys has the screen of this index as its only frame (none for -1). */
   /** Down the first column, right, up the second: each node of the 2x2 grid has the screen of its own place. */
   private static void assertTwoByTwoScreens(String device, Graph graph) throws Exception
   {
      List<String> screens = screens(device);
      GraphNode topLeft = graph.getRootGraphNode();
      assertScreen(screens, 0, topLeft);
      assertScreen(screens, 1, topLeft, "Down");
      assertScreen(screens, 2, topLeft, "Down", "Right");
      assertScreen(screens, 3, topLeft, "Right");
   }

   private static void assertScreen(List<String> screens, int screen, GraphNode start, String... keys)
   {
      GraphNode node = start;
      // Each key follows the node's link for that key through WidgetGraphHelper, starting at the
      // given node.
      for (String key : keys) node = WidgetGraphHelper.getNodeForVKey(node, key);
      List<String> frames = Arrays.stream(node.getGraphMedias()).flatMap(m -> Arrays.stream(m.getGraphMediaAnimations()))
         .flatMap(a -> Arrays.stream(a.getGraphMediaFrames())).map(f -> f.getChecksum()).collect(Collectors.toList());
      // Index -1 expects an empty frame list; the keys, joined by commas, name the path in the
      // failure message.
      assertEquals(screen < 0 ? List.of() : List.of(screens.get(screen)), frames, "screen of " + String.join(", ", keys));
   }

   /** Waits until the widget graph has this many nodes and this many of them have media from the phone. */
   private static void waitForCrawl(Graph graph, int nodes, int withMedia) throws Exception
   {
      try
      {
         // Both counts must hold in the same poll; a node without frames, such as an empty node,
         // counts toward nodes only.
         StudioFixture.waitFor(() -> graph.getGraphNodes().length == nodes
            && Arrays.stream(graph.getGraphNodes()).filter(WidgetsTest::hasFrames).count() == withMedia);
      }
      catch (AssertionError e)
      {
         // On timeout the counts last seen and the showing messages are added so a failure shows
         // how far the crawl got.
         throw new AssertionError("nodes " + graph.getGraphNodes().length + ", with media "
            + Arrays.stream(graph.getGraphNodes()).filter(WidgetsTest::hasFrames).count() + messages(), e);
      }
   }

   /** Ctrl+W and the abstract widget picked in the selector (left open). */
   private static void selectWidget(FreeNavGraphView view, String widgetName) throws Exception
   {
      WidgetSelectorDialog selector = keyOpens(view, "ctrl W", WidgetSelectorDialog.class);
      StudioFixture.onEdt(() -> {
         List<JList> lists = StudioFixture.find(selector, JList.class);
         // The first list holds categories; the widget is looked for in the default category, and
         // the assertion fails if it is not listed there.
         lists.get(0).setSelectedValue(WidgetConfigurationBase.s_defaultCategory, true);
         JList<?> widgets = lists.get(1);
         for (int i = 0; i < widgets.getModel().getSize(); i++)
         {
            // Every entry is checked, so if several had the name the last would stay selected.
            if (widgetName.equals(((WidgetImplementation)widgets.getModel().getElementAt(i)).getWidget().getName())) widgets.setSelectedIndex(i);
         }
         assertEquals(widgetName, ((WidgetImplementation)widgets.getSelectedValue()).getWidget().getName());
         return null;
      });
   }

   private static int collapsedBoxes(FreeNavGraphView view)
   {
      int count = 0;
      // Walks every object of the document's default layer and counts the collapsed graph boxes
      // among them.
      for (JGoListPosition pos = view.getDocument().getDefaultLayer().getFirstObjectPos(); pos != null; pos = view.getDocument().getDefaultLayer().getNextObjectPos(pos))
      {
         if (view.getDocument().getDefaultLayer().getObjectAtPos(pos) instanceof CollapsedGraphView) count++;
      }
      return count;
   }

   /** A point of the view on the screen that no other window covers. */
   private static Point freePoint(Component view)
   {
      Point origin = view.getLocationOnScreen();
      // Scans from the bottom-right toward the top-left in 30-pixel steps, staying 40 pixels from
      // the far edges and more than 20 from the near ones.
      for (int y = view.getHeight() - 40; y > 20; y -= 30)
      {
         for (int x = view.getWidth() - 40; x > 20; x -= 30)
         {
            Point p = new Point(origin.x + x, origin.y + y);
            // The main frame doesn't count as covering, since the view itself lies inside it.
            if (Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w != StudioFixture.frame() && w.getBounds().contains(p))) return p;
         }
      }
      throw new AssertionError("The view is covered");
   }

   private static DeviceIF phone(String name) throws Exception
   {
      // The device is found by name among the app's tracked Device objects; the ensemble manager's
      // interface for it gives frame numbers and frames.
      Device device = Arrays.stream((Device[])StudioFixture.app().getDataAccess().getTrackingObjects(Device.class)).filter(d -> name.equals(d.getName())).findFirst().get();
      return StudioFixture.frame().getEnsembleManager().getDeviceInterface(device);
   }

   private static boolean hasFrames(GraphNode node)
   {
      // True when any animation of any media holds at least one frame.
      return Arrays.stream(node.getGraphMedias()).flatMap(m -> Arrays.stream(m.getGraphMediaAnimations())).anyMatch(a -> a.getGraphMediaFrames().length > 0);
   }

   private static MouseEvent mouseAt(Component area, int column, int row)
   {
      // A mouse-move at 5 pixels of margin, a 55-pixel pitch and 25 pixels in; for example column
      // 1, row 1 gives (85, 85).
      return new MouseEvent(area, MouseEvent.MOUSE_MOVED, 0, 0, 5 + 55 * column + 25, 5 + 55 * row + 25, 0, false);
   }

   private static String messages()
   {
      StringBuilder text = new StringBuilder();
      for (Window w : Window.getWindows())
      {
         // Each label text containing a colon from every showing window is appended after " | ",
         // so error dialogs and crawl messages appear in failure texts.
         if (w.isShowing()) for (javax.swing.JLabel l : StudioFixture.find(w, javax.swing.JLabel.class)) if (l.getText() != null && l.getText().contains(":")) text.append(" | ").append(l.getText());
      }
      return text.toString();
   }

   /** Creates an abstract widget under the named interface widget with this configuration (the library's data). */
   private static void abstractWidget(String interfaceName, String name, Consumer<WidgetConfiguration> setup) throws Exception
   {
      WidgetManager manager = new WidgetManager(StudioFixture.app().getDataAccess().getCustomer());
      // The interface widget is found by exact name; setup edits a copy of its configuration,
      // which then becomes the new abstract widget's stored configuration.
      InterfaceWidget parent = manager.getInterfaceWidgets().stream().filter(w -> interfaceName.equals(w.getWidget().getName())).findFirst().get();
      WidgetConfiguration configuration = parent.getConfigurationCopy();
      setup.accept(configuration);
      // A null result from createAbstractWidget fails the test at once.
      assertNotNull(parent.createAbstractWidget(name, configuration));
   }

   /** Ctrl+W in the view, picks category and widget in the selector, OK, OK in "Configure widget", Start; returns the widget graph. */
   private static Graph createWidget(FreeNavGraphView view, String widgetName) throws Exception
   {
      // The parent graph is taken before creation; widgetGraph then finds the new widget graph
      // among its children.
      Graph parent = view.getGraphController().getGraph();
      selectWidget(view, widgetName);
      StudioFixture.answer(Messages.MSG_COMPONENT_SELECT_WIDGET, null, "OK");
      StudioFixture.answer(Messages.MSG_COMPONENT_CONFIGURE_WIDGET, null, "OK");
      StudioFixture.waitFor(() -> widgetGraph(parent, widgetName) != null);
      return widgetGraph(parent, widgetName);
   }

   private static Graph widgetGraph(Graph parent, String abstractName)
   {
      for (com.mc.obmodel.Widget w : parent.getDataAccess().getCustomer().getWidgets())
      {
         // A concrete widget's name starts with the abstract name and a space, while the abstract
         // widget's own name doesn't; for example Cfg 9 is skipped and Cfg 9 x matches.
         if (!w.getName().startsWith(abstractName + " ")) continue;
         for (Graph g : w.getGraphs())
         {
            // The first graph of the widget whose parent is this graph is returned; null if none
            // exists yet.
            if (g.getParentGraph() == parent) return g;
         }
      }
      return null;
   }

   private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws Exception
   {
      try
      {
         StudioFixture.waitFor(condition);
      }
      catch (AssertionError e)
      {
         StringBuilder shown = new StringBuilder(what + "; showing:");
         // Same wait as StudioFixture.waitFor, but a timeout also names what was awaited and lists
         // the titles of showing dialogs plus the showing messages.
         for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) shown.append(" [").append(((JDialog)w).getTitle()).append("]");
         throw new AssertionError(shown + messages(), e);
      }
   }

   private static JDialog dialog(String title) throws Exception
   {
      AtomicReference<JDialog> found = new AtomicReference<JDialog>();
      waitFor("dialog " + title, () -> {
         for (Window window : Window.getWindows())
         {
            // Matches on exact title among showing dialogs; if several match, the last in
            // Window.getWindows order is kept.
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog)window).getTitle())) found.set((JDialog)window);
         }
         return found.get() != null;
      });
      return found.get();
   }

   /** Fills the text field of the input dialog with this title (keeps its text when null) and clicks OK. */
   private static void input(String title, String text) throws Exception
   {
      JDialog dialog = dialog(title);
      if (text != null) StudioFixture.onEdt(() -> { StudioFixture.find(dialog, JTextField.class).get(0).setText(text); return null; });
      StudioFixture.answer(title, null, "OK");
      // Waiting for the close keeps a later call with the same title from finding this dialog
      // again.
      StudioFixture.waitFor(() -> !dialog.isShowing());
   }

   private static WidgetLibrary openLibrary(FreeNavGraphView view) throws Exception
   {
      // Ctrl+Shift+W in the graph view opens the widget library window.
      return keyOpens(view, "ctrl shift W", WidgetLibrary.class);
   }

   /** Runs the view's key binding and returns the window of this type that it shows. */
   private static <T extends Window> T keyOpens(JComponent view, String keyStroke, Class<T> type) throws Exception
   {
      List<Window> before = new ArrayList<Window>();
      // Windows already showing are recorded first so an open window of the same type is not
      // mistaken for the new one.
      for (Window w : Window.getWindows()) if (w.isShowing()) before.add(w);
      key(view, keyStroke);
      AtomicReference<T> found = new AtomicReference<T>();
      StudioFixture.waitFor(() -> {
         for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing() && !before.contains(w)) found.set(type.cast(w));
         return found.get() != null;
      });
      return found.get();
   }

   private static DefaultMutableTreeNode node(JTree tree, String name)
   {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
      // Searches depth-first from the root for the first node whose user object prints as the
      // name; null if none matches.
      for (Enumeration<?> e = root.preorderEnumeration(); e.hasMoreElements();)
      {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
         if (name.equals(String.valueOf(node.getUserObject()))) return node;
      }
      return null;
   }

   /** Clicks the item of the tree item's context menu; later, so a dialog it opens can be answered. */
   private static void menu(JTree tree, String name, String item) throws Exception
   {
      StudioFixture.waitFor(() -> node(tree, name) != null);
      // The node's wrapper builds the context menu on the event thread, and the item is matched by
      // exact text.
      JMenuItem menuItem = StudioFixture.onEdt(() -> menuItem(((ObjectWrapper)node(tree, name).getUserObject()).getContextMenu(), item));
      SwingUtilities.invokeLater(menuItem::doClick);
   }

   private static void select(JTree tree, String name) throws Exception
   {
      StudioFixture.waitFor(() -> node(tree, name) != null);
      // Selecting the path sets the library's current widget; the editor checks rely on it to load
      // the editor and raise the save question.
      StudioFixture.onEdt(() -> { tree.setSelectionPath(new TreePath(node(tree, name).getPath())); return null; });
   }

   private static List<JCheckBox> promptBoxes(Container container)
   {
      List<JCheckBox> result = new ArrayList<JCheckBox>();
      for (JCheckBox box : StudioFixture.find(container, JCheckBox.class))
      {
         // Only boxes labelled Prompt user are kept, in find's order, which the editor checks
         // index into.
         if (Messages.MSG_COMPONENT_PROMPT_USER.equals(box.getText())) result.add(box);
      }
      return result;
   }

   private static JButton button(Container container, String text) throws Exception
   {
      // Waits until a button with this exact text exists, then returns the first such button.
      StudioFixture.waitFor(() -> StudioFixture.find(container, JButton.class).stream().anyMatch(b -> text.equals(b.getText())));
      return StudioFixture.find(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
   }

   private static Widget widget(String name)
   {
      // Deleted widgets are skipped, so a name freed by removal resolves to null.
      return Arrays.stream(StudioFixture.frame().getDataAccess().getCustomer().getWidgets()).filter(w -> name.equals(w.getName()) && !w.isDeletedObject()).findFirst().orElse(null);
   }

   /** The stored configuration of the named widget, as the program loads it. */
   private static WidgetConfigurationBase configuration(String name)
   {
      Widget widget = widget(name);
      // The configuration is loaded from storage through a new WidgetManager rather than read from
      // the editor, so it shows what Save wrote.
      return (WidgetConfigurationBase)new WidgetManager(widget.getCustomer()).loadWidget(widget.getID()).getConfigurationCopy();
   }

   /** Whether the stored configuration of the named widget saves this field (its "Prompt user" box cleared). */
   private static boolean saved(String name, String field)
   {
      return configuration(name).isSaved(field);
   }

   /** Creates a graph through the device's context menu "Create new graph" and returns its view once shown. */
   private static FreeNavGraphView newGraphView(String deviceName) throws Exception
   {
      // The FreeNav builder card must be shown before its tree can be found.
      StudioFixture.selectCard(Messages.MSG_COMPONENT_FREENAV_BUILDER);
      FreeNavTree tree = StudioFixture.showing(FreeNavTree.class);
      // Views present before are recorded so the new view can be told apart from them.
      List<FreeNavGraphView> before = StudioFixture.onEdt(() -> StudioFixture.find(StudioFixture.frame(), FreeNavGraphView.class, false));
      DeviceWrapper device = StudioFixture.onEdt(() -> {
         DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
         for (Enumeration<?> e = root.preorderEnumeration(); e.hasMoreElements();)
         {
            Object user = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
            if (user instanceof DeviceWrapper && deviceName.equals(user.toString())) return (DeviceWrapper)user;
         }
         return null;
      });
      assertNotNull(device, deviceName);
      // The device node's own Create new graph menu item is clicked directly on the event thread.
      StudioFixture.onEdt(() -> { menuItem(device.getContextMenu(), Messages.MSG_COMPONENT_CREATE_NEW_GRAPH).doClick(); return null; });
      StudioFixture.waitFor(() -> StudioFixture.find(StudioFixture.frame(), FreeNavGraphView.class).stream().anyMatch(v -> !before.contains(v)));
      return StudioFixture.find(StudioFixture.frame(), FreeNavGraphView.class).stream().filter(v -> !before.contains(v)).findFirst().get();
   }

   private static JMenuItem menuItem(javax.swing.JPopupMenu menu, String text)
   {
      for (Component c : menu.getComponents())
      {
         // Only direct children of the popup are checked, so an item inside a submenu is not found
         // and the call fails.
         if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())) return (JMenuItem)c;
      }
      throw new AssertionError("No menu item " + text);
   }

   /** Runs the action bound to this keystroke in the component's focused input map, as the key does. */
   private static void key(JComponent component, String keyStroke) throws Exception
   {
      StudioFixture.onEdt(() -> {
         // The keystroke is resolved through the WHEN_FOCUSED input map only, and a missing action
         // fails assertNotNull with the keystroke text.
         Object name = component.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke(keyStroke));
         Action action = component.getActionMap().get(name);
         assertNotNull(action, keyStroke);
         // The action runs directly with the keystroke text as its command, without focus or a
         // real key event.
         action.actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, keyStroke));
         return null;
      });
   }
}
