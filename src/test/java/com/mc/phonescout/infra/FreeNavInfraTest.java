package com.mc.phonescout.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.FrameData;
import com.mc.common.ensemble.FrameFetcher;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListenerAdapter;
import com.mc.device.access.views.device.PhoneButton;
import com.mc.device.access.views.device.image.layers.DeviceKeyInputLayer;
import com.mc.phonescout.StudioFixture;
import com.mc.phonescout.common.helpers.PhoneImageHelper;
import com.mc.phonescout.common.ui.GraphPushDialog;
import com.mc.phonescout.common.ui.PhonescoutDeviceImage;
import com.mc.phonescout.common.ui.components.MessagePanel;
import com.mc.phonescout.common.ui.components.ProgressPanel;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.phonescout.freenav.controllers.FreeNavLinkController;
import com.mc.phonescout.freenav.controllers.FreeNavNodeController;
import com.mc.phonescout.freenav.ui.FreeNavViewerPanel;
import com.mc.phonescout.freenav.ui.jgo.FreeNavGraphView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavLinkView;
import com.mc.phonescout.freenav.ui.jgo.FreeNavNodeView;
import com.mc.phonescout.freenav.ui.panels.PhonePanel;
import com.mc.phonescout.freenav.ui.tree.DeviceWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;
import com.mc.ui.framework.controllers.DataOperation;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoView;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/**
 * The phone, the server link and JGo as the Widget Builder uses them: each test opens its own new
 * graph from the device item's "Create new graph" menu and fills it through the editor's controllers.
 */
public class FreeNavInfraTest
{
   /** Phone panel (issue 6): a click on a key of the project's phone panel changes the screen; frames of a range come back; a touch is a new frame too. */
   @Test
   public void phonePanelKeyChangesScreenAndFramesOfRangeAreFetched() throws Exception
   {
      openNewGraph();
      PhonescoutDeviceImage image = phoneImage();
      DeviceIF phone = image.getDeviceIF();
      int before = phone.getVideoFrameID();
      BufferedImage screenBefore = image.getScreenImage();

      PhoneButton key = ((DeviceKeyInputLayer)image.getLayer(DeviceKeyInputLayer.LAYER_ID)).retrieveButtons().iterator().next();
      double zoom = image.getWidth() / (double)image.getPhoneSize().width;
      Rectangle b = key.getBounds();
      click(image, (int)(b.getCenterX() * zoom), (int)(b.getCenterY() * zoom));

      StudioFixture.waitFor(() -> phone.getVideoFrameID() > before && image.getScreenImage() != screenBefore);
      int after = phone.getVideoFrameID();
      assertFalse(samePixels(screenBefore, image.getScreenImage()), "the screen shows the key");

      List<FrameData> frames = new CopyOnWriteArrayList<FrameData>();
      AtomicBoolean finished = new AtomicBoolean();
      AtomicBoolean completed = new AtomicBoolean();
      new FrameFetcher(phone).requestFrames(new FrameFetcher.FrameFetchRequest(before - 100, after - 100, 1, true),
         new FrameFetcher.FrameProcessor()
         {
            public void processFrame(FrameData frameData, int frameNumber)
            {
               assertFalse(SwingUtilities.isEventDispatchThread());
               frames.add(frameData);
            }

            public void processingFinished()
            {
               finished.set(!completed.get());
            }
         },
         new ProgressListenerAdapter()
         {
            @Override
            public void notifyCompleted()
            {
               completed.set(true);
            }
         });
      StudioFixture.waitFor(completed::get);
      assertTrue(finished.get(), "processingFinished comes before notifyCompleted");
      assertEquals(2, frames.size(), "the frame before and the frame after the key");
      assertTrue(samePixels(image.getScreenImage(), frames.get(frames.size() - 1).getImage().getBufferedImage()));
      assertTrue(samePixels(screenBefore, frames.get(0).getImage().getBufferedImage()));

      Rectangle screen = image.getScreenBounds();
      click(image, (int)(screen.getCenterX() * zoom), (int)(screen.getCenterY() * zoom));
      StudioFixture.waitFor(() -> phone.getVideoFrameID() > after);
   }

   /**
    * JGo (issue 8): nodes with images and a labelled link; a click selects, a drag moves (the editor saves the
    * place and the link follows), a rubber band selects both nodes, a background click clears the selection.
    */
   @Test
   public void graphViewShowsNodesAndLinkAndClickSelectsDragMoves() throws Exception
   {
      FreeNavViewerPanel panel = openNewGraph();
      FreeNavGraphView view = StudioFixture.find(panel, FreeNavGraphView.class).get(0);
      FreeNavNodeController[] nodes = addNodesAndLink(panel, view.getGraphController());
      FreeNavContext context = panel.getContext();
      DeviceIF phone = context.getDeviceIF();
      DataOperation media = context.getDataManager().createDataOperation("infra media");
      AtomicBoolean associated = new AtomicBoolean();
      context.getMediaAssociationManager().associateMedia(nodes[0], phone.getVideoFrameID(), phone.getVideoFrameID(),
         PhoneImageHelper.getPhoneImageState(phone), 8, media, new ProgressListenerAdapter()
         {
            @Override
            public void notifyCompleted()
            {
               media.commit();
               associated.set(true);
            }
         });
      StudioFixture.waitFor(() -> associated.get() && nodes[0].getGraphNode().getGraphMedias().length == 1);

      List<FreeNavNodeView> nodeViews = objects(view, FreeNavNodeView.class);
      List<FreeNavLinkView> linkViews = objects(view, FreeNavLinkView.class);
      assertEquals(2, nodeViews.size());
      assertEquals(1, linkViews.size());
      assertEquals("Down", ((JGoText)linkViews.get(0).getToLabel()).getText().trim());
      FreeNavNodeView first = nodeViews.get(0).getNodeId() == nodes[0].getGraphNodeId() ? nodeViews.get(0) : nodeViews.get(1);
      int screenColour = phone.getImageManager().getVisibleImage().getBufferedImage().getRGB(3, 3);
      StudioFixture.waitFor(() -> contains(render(view), toView(view, first.getBoundingRect()), screenColour));

      Rectangle r = toView(view, first.getBoundingRect());
      Point grab = new Point(r.x + r.width / 4, r.y + r.height / 2);
      click(view, grab.x, grab.y);
      StudioFixture.waitFor(() -> view.getSelectedNodes().size() == 1);
      assertEquals(nodes[0], view.getSelectedNodes().get(0));

      Rectangle linkBefore = linkViews.get(0).getBoundingRect();
      int yBefore = nodes[0].getGraphNode().getLayoutY();
      StudioFixture.onEdt(() -> {
         mouse(view, MouseEvent.MOUSE_PRESSED, grab.x, grab.y);
         for (int i = 1; i <= 5; i++) mouse(view, MouseEvent.MOUSE_DRAGGED, grab.x, grab.y + i * 40);
         mouse(view, MouseEvent.MOUSE_RELEASED, grab.x, grab.y + 200);
         return null;
      });
      StudioFixture.waitFor(() -> nodes[0].getGraphNode().getLayoutY() == yBefore + 200);
      assertNotEquals(linkBefore, linkViews.get(0).getBoundingRect(), "the link follows the node");

      Rectangle all = toView(view, first.getBoundingRect().union(nodeViews.get(0) == first ? nodeViews.get(1).getBoundingRect() : nodeViews.get(0).getBoundingRect()));
      StudioFixture.onEdt(() -> {
         mouse(view, MouseEvent.MOUSE_PRESSED, all.x - 20, all.y - 20);
         mouse(view, MouseEvent.MOUSE_DRAGGED, all.x + all.width / 2, all.y + all.height / 2);
         mouse(view, MouseEvent.MOUSE_DRAGGED, all.x + all.width + 20, all.y + all.height + 20);
         mouse(view, MouseEvent.MOUSE_RELEASED, all.x + all.width + 20, all.y + all.height + 20);
         return null;
      });
      StudioFixture.waitFor(() -> view.getSelectedNodes().size() == 2);
      click(view, all.x + all.width + 40, all.y - 30);
      StudioFixture.waitFor(() -> view.getSelectedNodes().isEmpty());
   }

   /** Server link (issue 7): the push dialog takes the graph to 100 %; a second push cancelled from the viewer ends as cancelled. */
   @Test
   public void pushDialogPushesTo100AndCancelEndsCancelled() throws Exception
   {
      FreeNavViewerPanel panel = openNewGraph();
      FreeNavGraphView view = StudioFixture.find(panel, FreeNavGraphView.class).get(0);
      FreeNavGraphController graph = view.getGraphController();
      addNodesAndLink(panel, graph);

      List<Integer> progress = new CopyOnWriteArrayList<Integer>();
      List<String> captions = new CopyOnWriteArrayList<String>();
      push(graph, 0);
      ProgressPanel progressPanel = progressPanel(panel);
      JProgressBar bar = StudioFixture.find(progressPanel, JProgressBar.class).get(0);
      JLabel caption = StudioFixture.find(progressPanel, JLabel.class).get(0);
      progress.add(bar.getValue());
      bar.addChangeListener(e -> progress.add(bar.getValue()));
      caption.addPropertyChangeListener("text", e -> captions.add(String.valueOf(e.getNewValue())));
      assertTrue(graph.isLocked());
      StudioFixture.waitFor(() -> graph.getGraph().getGraphPushDates().length == 1 && !graph.isLocked()
         && StudioFixture.find(panel, ProgressPanel.class).isEmpty());
      assertEquals(100, (int)progress.get(progress.size() - 1));
      for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1), progress.toString());
      assertTrue(progress.stream().anyMatch(p -> p > 20 && p < 100), progress.toString());
      assertTrue(captions.stream().anyMatch(c -> c.contains("complete")), captions.toString());

      push(graph, 0);
      progressPanel = progressPanel(panel);
      JProgressBar secondBar = StudioFixture.find(progressPanel, JProgressBar.class).get(0);
      StudioFixture.waitFor(() -> secondBar.getValue() >= 20); // the push is under way
      JButton cancel = StudioFixture.find(progressPanel, JButton.class).get(0);
      StudioFixture.onEdt(() -> { cancel.doClick(); return null; });
      StudioFixture.waitFor(() -> !graph.isLocked() && StudioFixture.find(panel, ProgressPanel.class).isEmpty());
      StudioFixture.waitFor(() -> StudioFixture.find(panel, MessagePanel.class).stream().anyMatch(m -> StudioFixture.find(m, JLabel.class)
         .stream().anyMatch(l -> String.valueOf(l.getText()).contains(Messages.MSG_COMPONENT_GRAPH_PUSH_CANCELED))));
      assertEquals(1, graph.getGraph().getGraphPushDates().length);
   }

   // ---- helpers

   /** Runs "Create new graph" on the first device item and returns the viewer panel it opens. */
   private static FreeNavViewerPanel openNewGraph() throws Exception
   {
      StudioFixture.selectCard(Messages.MSG_COMPONENT_FREENAV_BUILDER);
      FreeNavTree tree = StudioFixture.showing(FreeNavTree.class);
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
      DeviceWrapper device = (DeviceWrapper)((DefaultMutableTreeNode)root.getChildAt(0)).getUserObject();
      Set<FreeNavViewerPanel> before = new HashSet<FreeNavViewerPanel>(StudioFixture.find(StudioFixture.frame(), FreeNavViewerPanel.class, false));
      JMenuItem create = (JMenuItem)StudioFixture.onEdt(device::getContextMenu).getComponent(0);
      StudioFixture.onEdt(() -> { create.doClick(); return null; });
      StudioFixture.waitFor(() -> StudioFixture.find(StudioFixture.frame(), FreeNavViewerPanel.class).stream()
         .anyMatch(p -> !before.contains(p) && !StudioFixture.find(p, FreeNavGraphView.class).isEmpty()));
      return StudioFixture.find(StudioFixture.frame(), FreeNavViewerPanel.class).stream().filter(p -> !before.contains(p)).findFirst().get();
   }

   /** Two committed nodes (the first the root) and a "Down" link between them, made as the editor's actions make them. */
   private static FreeNavNodeController[] addNodesAndLink(FreeNavViewerPanel panel, FreeNavGraphController graph) throws Exception
   {
      FreeNavContext context = panel.getContext();
      DataOperation create = context.getDataManager().createDataOperation("infra nodes");
      FreeNavNodeController a = FreeNavNodeController.createNewNodeController(graph, new Point(100, 100), create, context);
      FreeNavNodeController b = FreeNavNodeController.createNewNodeController(graph, new Point(400, 100), create, context);
      create.commit();
      StudioFixture.waitFor(() -> a.getGraphNodeId() > 0 && b.getGraphNodeId() > 0 && !a.isLocked() && !b.isLocked());
      DataOperation link = context.getDataManager().createDataOperation("infra link");
      FreeNavLinkController.createLinkControllerInstance(a, b, context).addNewVirtualKey("Down", 0, link);
      graph.setNewRootNode(a, link);
      link.commit();
      a.refreshViews();
      StudioFixture.waitFor(() -> a.getGraphNode().getSourceGraphLinks().length == 1 && graph.getGraph().getRootGraphNode() == a.getGraphNode());
      return new FreeNavNodeController[] { a, b };
   }

   /** "Push graph" from the graph's tree item, the environment chosen in the dialog, then "Push Now". */
   private static void push(FreeNavGraphController graph, int environment) throws Exception
   {
      FreeNavTree tree = StudioFixture.showing(FreeNavTree.class);
      ObjectWrapper item = null;
      for (Enumeration<?> e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();)
      {
         Object o = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
         if (o instanceof ObjectWrapper && ((ObjectWrapper)o).getDataObject() == graph.getGraph()) item = (ObjectWrapper)o;
      }
      JPopupMenu menu = StudioFixture.onEdt(item::getContextMenu);
      JMenuItem push = null;
      for (Component c : menu.getComponents())
      {
         if (c instanceof JMenuItem && Messages.MSG_COMPONENT_PUSH_GRAPH.equals(((JMenuItem)c).getText())) push = (JMenuItem)c;
      }
      assertTrue(push.isEnabled());
      SwingUtilities.invokeLater(push::doClick);
      StudioFixture.waitFor(() -> pushDialog() != null);
      JComboBox<?> environments = StudioFixture.find(pushDialog(), JComboBox.class).get(0);
      StudioFixture.onEdt(() -> { environments.setSelectedIndex(environment); return null; });
      StudioFixture.answer(Messages.MSG_COMPONENT_PUSH_NOW);
   }

   private static GraphPushDialog pushDialog()
   {
      for (Window w : Window.getWindows())
      {
         if (w instanceof GraphPushDialog && w.isShowing()) return (GraphPushDialog)w;
      }
      return null;
   }

   private static ProgressPanel progressPanel(FreeNavViewerPanel panel) throws Exception
   {
      StudioFixture.waitFor(() -> !StudioFixture.find(panel, ProgressPanel.class).isEmpty());
      return StudioFixture.find(panel, ProgressPanel.class).get(0);
   }

   private static PhonescoutDeviceImage phoneImage() throws Exception
   {
      StudioFixture.waitFor(() -> phoneImages().size() == 1);
      return phoneImages().get(0);
   }

   private static List<PhonescoutDeviceImage> phoneImages()
   {
      List<PhonescoutDeviceImage> result = new ArrayList<PhonescoutDeviceImage>();
      for (Window w : Window.getWindows())
      {
         if (w instanceof PhonePanel && w.isShowing()) result.addAll(StudioFixture.find(w, PhonescoutDeviceImage.class));
      }
      return result;
   }

   private static <T> List<T> objects(JGoView view, Class<T> type)
   {
      List<T> result = new ArrayList<T>();
      JGoLayer layer = view.getDocument().getDefaultLayer();
      for (JGoListPosition p = layer.getFirstObjectPos(); p != null; p = layer.getNextObjectPos(p))
      {
         JGoObject o = layer.getObjectAtPos(p);
         if (type.isInstance(o)) result.add(type.cast(o));
      }
      return result;
   }

   private static Rectangle toView(JGoView view, Rectangle doc)
   {
      Insets in = view.getInsets();
      Point v = view.getViewPosition();
      double s = view.getScale();
      return new Rectangle((int)Math.round((doc.x - v.x) * s) + in.left, (int)Math.round((doc.y - v.y) * s) + in.top,
         (int)Math.round(doc.width * s), (int)Math.round(doc.height * s));
   }

   private static void click(Component c, int x, int y) throws Exception
   {
      StudioFixture.onEdt(() -> {
         mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
         mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
         return null;
      });
   }

   private static void mouse(Component c, int id, int x, int y)
   {
      int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
      c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
   }

   private static BufferedImage render(Component c)
   {
      BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
      try
      {
         SwingUtilities.invokeAndWait(() -> c.paint(image.getGraphics()));
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
      return image;
   }

   private static boolean contains(BufferedImage image, Rectangle area, int rgb)
   {
      for (int x = Math.max(0, area.x); x < Math.min(image.getWidth(), area.x + area.width); x++)
      {
         for (int y = Math.max(0, area.y); y < Math.min(image.getHeight(), area.y + area.height); y++)
         {
            if ((image.getRGB(x, y) & 0xffffff) == (rgb & 0xffffff)) return true;
         }
      }
      return false;
   }

   private static boolean samePixels(BufferedImage a, BufferedImage b)
   {
      if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
      for (int x = 0; x < a.getWidth(); x++)
      {
         for (int y = 0; y < a.getHeight(); y++)
         {
            if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
         }
      }
      return true;
   }
}
