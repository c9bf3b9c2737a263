/*
 * Drives the studio the way a user would, so that tutorial editing tests can run against real
 * Swing components. It opens a new tutorial from the Tutorials tree, then sends synthetic key,
 * mouse and menu events to its graph view. It reads results back through the view's context, which
 * it reaches by reflection. Swing work is wrapped in onEdt, and results are awaited with waitFor,
 * so callers act and then wait for the model to change rather than sleeping. Window helpers take a
 * snapshot of the showing windows before an action, so the dialog that the action opened can be
 * told apart from those already up. Document points are converted to view pixels by toView before
 * any mouse event is dispatched.
 */
package com.mc.phonescout.tutorial.edit;

import static com.mc.phonescout.StudioFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.resource.Messages;
import com.mc.netobjects.FastKey;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.PhonescoutClipboard;
import com.mc.phonescout.common.ui.EditNodeMediaDialog;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialTree;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.dialogs.PreferencesDialog;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.phonescout.tutorial.ui.tree.RootWrapper;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * What the tests of this area share: a new tutorial made and opened through the Tutorials tree, and
 * the user's keys, clicks, drags and menus on its graph view.
 */
final class EditSupport
{
   /**
    * Holds only static helpers, so it is never instantiated.
    */
   private EditSupport()
   {
   }

   /** Creates a tutorial through the first device's context menu (first entry) and waits for its view. */
   static TutorialGraphView openNewTutorial() throws Exception
   {
      selectCard(TutorialUIDefines.TAB_NAME_TUTORIALS);
      waitFor(() -> !find(frame(), TutorialTree.class, false).isEmpty());
      TutorialTree tree = find(frame(), TutorialTree.class, false).get(0);
      // Views that exist now are recorded, so the new view can be found afterwards as the one
      // missing from this list.
      List<TutorialGraphView> before = find(frame(), TutorialGraphView.class, false);
      onEdt(() -> {
         JTabbedPane tabs = (JTabbedPane)SwingUtilities.getAncestorOfClass(JTabbedPane.class, tree);
         // Selects the TAB_GRAPHS tab of the tab pane that holds the tree before the menu is used.
         tabs.setSelectedIndex(tabs.indexOfTab(TutorialUIDefines.TAB_GRAPHS));
         RootWrapper root = (RootWrapper)((DefaultMutableTreeNode)tree.getModel().getRoot()).getUserObject();
         JPopupMenu menu = root.getChildrenVec().get(0).getContextMenu();
         // The click is posted with invokeLater instead of being run inside this onEdt block. This
         // lets onEdt return even if the menu action then blocks the event thread.
         SwingUtilities.invokeLater(((JMenuItem)menu.getComponent(0))::doClick);
         return null;
      });
      waitFor(() -> find(frame(), TutorialGraphView.class).stream().anyMatch(v -> !before.contains(v)));
      TutorialGraphView view = find(frame(), TutorialGraphView.class).stream().filter(v -> !before.contains(v)).findFirst().get();
      // Waits for the graph controller to finish loading, so that callers reading the chain or the
      // graph see the loaded state.
      waitFor(() -> context(view).getTutorialGraphController().isLoaded());
      return view;
   }

   static TutorialContext context(TutorialGraphView view)
   {
      // The view exposes no getter for its context, so the private m_context field is read
      // directly.
      return (TutorialContext)field(view, TutorialGraphView.class, "m_context");
   }

   /** A private field the class gives no getter for. */
   static Object field(Object object, Class<?> type, String name)
   {
      try
      {
         // getDeclaredField searches only the given class and not its superclasses, so type must
         // be the class that declares the field, not the object's runtime class.
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(object);
      }
      catch (ReflectiveOperationException e)
      {
         // Wraps the checked reflection failure, so callers inside lambdas need no throws clause.
         throw new IllegalStateException(e);
      }
   }

   /** Ctrl+N count times, saving each new node's media dialog as it opens. */
   static List<TutorialNodeController> addNodes(TutorialGraphView view, int count) throws Exception
   {
      for (int i = 0; i < count; i++)
      {
         // The size is taken before each key press. The wait below then requires exactly one more
         // node in the chain, so each pass confirms a single append.
         int size = chain(view).size();
         // Ctrl+N opens the new node's media dialog, and opened returns that dialog rather than
         // any other one already showing.
         EditNodeMediaDialog dialog = opened(EditNodeMediaDialog.class, () -> key(view, KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
         button(dialog, Messages.MSG_COMPONENT_SAVE_6);
         waitFor(() -> !dialog.isShowing() && chain(view).size() == size + 1);
      }
      // Returns the whole chain, not just the added nodes. For a fresh tutorial and a count of 2,
      // this is the two new nodes.
      return chain(view);
   }

   static void key(Component component, int code, int modifiers) throws Exception
   {
      onEdt(() -> {
         // Only a KEY_PRESSED event is sent, with no KEY_TYPED or KEY_RELEASED, and it is
         // delivered straight to the component whatever holds the focus.
         component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
         return null;
      });
   }

   /** Mouse press, drags through the points and release, in document points, with these buttons and keys held. */
   static void mouse(TutorialGraphView view, int button, int modifiers, int clicks, Point... doc) throws Exception
   {
      onEdt(() -> {
         // The button's down mask is added to the caller's modifiers. Any button other than
         // BUTTON1 gets BUTTON3's mask.
         int mask = modifiers | (button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK);
         // Only the first and last points are used, so any points in between are ignored and the
         // drag runs in a straight line.
         Point a = toView(view, doc[0]), b = toView(view, doc[doc.length - 1]);
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, a.x, a.y, clicks, false, button));
         // A single point gives no drag events. Two or more give ten, each a further tenth of the
         // way with integer division: from x 100 to 200 the drags land at 110, 120, and so on up
         // to 200.
         for (int i = 1; i <= 10 && doc.length > 1; i++)
         {
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, mask, a.x + (b.x - a.x) * i / 10, a.y + (b.y - a.y) * i / 10, 0, false, 0));
         }
         view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, mask, b.x, b.y, clicks, false, button));
         return null;
      });
   }

   /** A click (clicks 2: a double-click) at the document point. */
   static void click(TutorialGraphView view, Point doc, int button, int clicks) throws Exception
   {
      // Each press and release carries a rising click count, 1 and then 2 for a double-click, as a
      // real double-click would.
      for (int i = 1; i <= clicks; i++) mouse(view, button, 0, i, doc);
   }

   static void click(TutorialGraphView view, TutorialNodeController node, int button, int clicks) throws Exception
   {
      click(view, center(node), button, clicks);
   }

   static void drag(TutorialGraphView view, Point from, Point to) throws Exception
   {
      mouse(view, MouseEvent.BUTTON1, 0, 1, from, to);
   }

   static Point toView(TutorialGraphView view, Point doc)
   {
      // Subtracts the visible top-left document point, scales, then adds the insets. For example,
      // doc x 300 with view x 100, scale 0.8 and left inset 2 gives round(160) + 2 = 162.
      return new Point((int)Math.round((doc.x - view.getViewPosition().x) * view.getScale()) + view.getInsets().left,
         (int)Math.round((doc.y - view.getViewPosition().y) * view.getScale()) + view.getInsets().top);
   }

   static Point center(TutorialNodeController node)
   {
      Rectangle r = node.getNodeView().getBoundingRect();
      // Truncates the bounding rectangle's centre to whole points.
      return new Point((int)r.getCenterX(), (int)r.getCenterY());
   }

   /** A point on the link from the node to the next one, below the node's view. */
   static Point linkPoint(TutorialNodeController node)
   {
      // Needs a next node. The point lies midway between this node's bottom edge and the next
      // node's top edge.
      double bottom = node.getNodeView().getBoundingRect().getMaxY(), top = node.getNextNode().getNodeView().getBoundingRect().getMinY();
      // The cast applies to the sum before the integer division: bottom 100.0 and top 151.0 give
      // 251 / 2 = 125.
      return new Point(center(node).x + 10, (int)(bottom + top) / 2);
   }

   /** Zooms out with Ctrl+- until the view shows the parking lot right of the divider. */
   static int showParkingLot(TutorialGraphView view) throws Exception
   {
      // The divider is in document coordinates. Each Ctrl+- lowers the scale until the document x
      // at divider + 600 maps inside the view's width.
      int divider = context(view).getTutorialLayoutManager().getParkDividerLocation();
      while (toView(view, new Point(divider + 600, 0)).x > view.getWidth()) key(view, KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK);
      return divider;
   }

   static PhonescoutClipboard clipboard(TutorialGraphView view)
   {
      // The clipboard instance is looked up by the graph's device.
      return PhonescoutClipboard.getInstance(context(view).getTutorialGraphController().getGraph().getDevice());
   }

   /** Opens Preferences from the background menu, sets what is not null and saves. */
   static void preferences(TutorialGraphView view, Integer frameRate, String radius, String size, String parking) throws Exception
   {
      // The background menu is opened at document point (20, 20).
      PreferencesDialog dialog = opened(PreferencesDialog.class, () -> backgroundMenu(view, new Point(20, 20), TutorialUIDefines.ACTION_EDIT_PREFERENCES));
      onEdt(() -> {
         // The frame rate goes into the dialog's first spinner.
         if (frameRate != null) find(dialog, JSpinner.class, false).get(0).setValue(frameRate);
         String[] values = { radius, size, parking };
         for (int i = 0; i < 3; i++)
         {
            // The combo boxes are matched by position: the first three are set to radius, size and
            // parking in that order. A null value leaves that combo as it is.
            if (values[i] != null) find(dialog, JComboBox.class, false).get(i).setSelectedItem(values[i]);
         }
         return null;
      });
      button(dialog, Messages.MSG_COMPONENT_SAVE_6);
      waitFor(() -> !dialog.isShowing());
   }

   static void pressPhoneKey(TutorialGraphView view, String key)
   {
      FastKey fastKey = new FastKey();
      fastKey.setKeyCode(key);
      // Sends the key to the device interface directly, bypassing the view, and does not wait for
      // any effect.
      context(view).getDeviceIF().sendFastKey(fastKey);
   }

   static void nodeMenu(TutorialGraphView view, TutorialNodeController node, String... path) throws Exception
   {
      onEdt(() -> null);
      click(view, node, MouseEvent.BUTTON3, 1);
      menu(path);
   }

   static void backgroundMenu(TutorialGraphView view, Point doc, String... path) throws Exception
   {
      click(view, doc, MouseEvent.BUTTON3, 1);
      menu(path);
   }

   /** The item at this path of the popup menu showing, or null; clicks the last one when click is set. */
   static JMenuItem menuItem(boolean click, String... path) throws Exception
   {
      return onEdt(() -> {
         // The right-click is expected to have left a popup menu at the head of the current
         // selection path.
         MenuElement[] selected = MenuSelectionManager.defaultManager().getSelectedPath();
         assertTrue(selected.length > 0 && selected[0] instanceof JPopupMenu, "no popup menu");
         JMenuItem item = null;
         for (int i = 0; i < path.length; i++)
         {
            // Level 0 searches the popup itself, and each later level searches the submenu of the
            // item found one level up. So every path element except the last must name a JMenu.
            Container menu = i == 0 ? (JPopupMenu)selected[0] : ((JMenu)item).getPopupMenu();
            item = null;
            for (Component c : menu.getComponents())
            {
               // If several items share the text, the last one found wins.
               if (c instanceof JMenuItem && path[i].equals(((JMenuItem)c).getText())) item = (JMenuItem)c;
            }
            assertNotNull(item, "no menu item " + path[i]);
         }
         // The menu is closed before the click, so the chosen action runs with no popup showing.
         MenuSelectionManager.defaultManager().clearSelectedPath();
         if (click)
         {
            // A disabled item fails the test here, because doClick on it would otherwise pass
            // without doing anything.
            assertTrue(item.isEnabled(), path[path.length - 1] + " disabled");
            item.doClick();
         }
         return item;
      });
   }

   static void menu(String... path) throws Exception
   {
      menuItem(true, path);
   }

   static void button(Container root, String text) throws Exception
   {
      onEdt(() -> {
         // Matches the first button whose text is exactly this. If none matches, get() throws.
         find(root, AbstractButton.class, false).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
         return null;
      });
   }

   /**
    * Like Runnable, but allowed to throw checked exceptions, so user actions can call the helpers
    * here.
    */
   interface UserAction
   {
      void run() throws Exception;
   }

   /** Runs the user's action and returns the window of this type that it opened. */
   static <T> T opened(Class<T> type, UserAction action) throws Exception
   {
      // The snapshot excludes any window of the same type that was already showing, so only a
      // window opened by the action is returned.
      List<Window> before = Arrays.stream(Window.getWindows()).filter(Window::isShowing).collect(Collectors.toList());
      action.run();
      waitFor(() -> window(type, before) != null);
      return window(type, before);
   }

   static <T> T window(Class<T> type, List<Window> except)
   {
      return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing() && !except.contains(w)).map(type::cast).findFirst().orElse(null);
   }

   static JFileChooser fileChooser() throws Exception
   {
      // Searches every showing window for a JFileChooser component, since the chooser sits inside
      // a dialog rather than being a window type itself.
      waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && !find(w, JFileChooser.class).isEmpty()));
      return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing()).flatMap(w -> find(w, JFileChooser.class).stream()).findFirst().get();
   }

   static String dialogText(Container dialog)
   {
      // String.valueOf turns a label with null text into "null" instead of failing.
      return find(dialog, JLabel.class, false).stream().map(l -> String.valueOf(l.getText())).collect(Collectors.joining(" "));
   }

   /** The chain from the root, by following each node's next node. */
   static List<TutorialNodeController> chain(TutorialGraphView view)
   {
      List<TutorialNodeController> result = new ArrayList<TutorialNodeController>();
      // Starts at the root and stops at null or at a node already listed, so a cycle in the next
      // links ends the list instead of looping.
      for (TutorialNodeController node = context(view).getTutorialGraphController().getRootNode(); node != null && !result.contains(node); node = node.getNextNode())
      {
         result.add(node);
      }
      return result;
   }

   static int graphNodes(TutorialGraphView view)
   {
      // Counts the model's nodes, which can differ from the chain length when some nodes are not
      // linked into it.
      return context(view).getTutorialGraphController().getGraph().getGraphNodes().length;
   }

   static GraphMediaFrame[] frames(TutorialNodeController node)
   {
      GraphNode graphNode = node.getGraphNode();
      // Only the first media item's frames are read, in the order getOrderedFrames gives. A node
      // with no graph node or no media yields an empty array.
      return graphNode == null || graphNode.getGraphMedias().length == 0 ? new GraphMediaFrame[0]
         : PhoneScoutUtils.getOrderedFrames(graphNode.getGraphMedias()[0]);
   }

   static EditNodeMediaDialog openMediaDialog(TutorialGraphView view, TutorialNodeController node) throws Exception
   {
      return opened(EditNodeMediaDialog.class, () -> click(view, node, MouseEvent.BUTTON1, 2));
   }

   /** Double-clicks the node and imports count PNG files through Import Frames, then Save. */
   static List<BufferedImage> importFrames(TutorialGraphView view, TutorialNodeController node, int count) throws Exception
   {
      // Each import gets its own temporary folder, so the chooser selects only these files.
      File folder = Files.createTempDirectory("frames").toFile();
      List<BufferedImage> images = new ArrayList<BufferedImage>();
      for (int i = 0; i < count; i++)
      {
         // The images are 40 by 60 and differ only in the one pixel at (i, i), so count must stay
         // below 40 for setRGB to remain in range.
         BufferedImage image = new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB);
         image.setRGB(i, i, 0xFF0000 + i);
         ImageIO.write(image, "png", new File(folder, "f" + i + ".png"));
         images.add(image);
      }
      EditNodeMediaDialog dialog = openMediaDialog(view, node);
      // The click runs in the background, leaving this thread free to find and answer the file
      // chooser that the click opens.
      inBackground(() -> { button(dialog, Messages.MSG_COMPONENT_IMPORT_FRAMES); return null; });
      JFileChooser chooser = fileChooser();
      onEdt(() -> { chooser.setSelectedFiles(folder.listFiles()); chooser.approveSelection(); return null; });
      // Waits for the dialog's labels to report the count followed by the images-imported message.
      waitFor(() -> dialogText(dialog).contains(count + Messages.MSG_COMPONENT__IMAGES_IMPORTED));
      button(dialog, Messages.MSG_COMPONENT_SAVE_6);
      // A positive sleep time on the last frame is taken as the sign that the save has reached the
      // model.
      waitFor(() -> frames(node).length == count && frames(node)[count - 1].getSleepTime() > 0);
      return images;
   }

   static void assertSameImage(BufferedImage expected, BufferedImage actual)
   {
      int w = expected.getWidth(), h = expected.getHeight();
      // Sizes are compared as "WxH" strings, so a failure shows both sizes at once.
      assertEquals(w + "x" + h, actual.getWidth() + "x" + actual.getHeight());
      assertArrayEquals(expected.getRGB(0, 0, w, h, null, 0, w), actual.getRGB(0, 0, w, h, null, 0, w));
   }
}
