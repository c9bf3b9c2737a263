/*
 * Exercises the node media dialog, the link editor, the preferences dialog and the Refresh action
 * by reaching their Swing components by type or by message text. Component changes run on the
 * event dispatch thread through onEdt. A button that opens a modal file chooser is pressed
 * inBackground, so the test can then fill in the chooser and approve it. After each dialog closes,
 * the tests check the model: frames and their sleep times, the animation loop count, the link's
 * virtual key, the stored configuration and the reloaded view.
 */
package com.mc.phonescout.tutorial.edit;

import static com.mc.phonescout.StudioFixture.*;
import static com.mc.phonescout.tutorial.edit.EditSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.common.resource.Messages;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.phonescout.common.ui.EditNodeMediaDialog;
import com.mc.phonescout.common.ui.MediaPlaybackPanel;
import com.mc.phonescout.common.ui.PhoneLinksImage;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.dialogs.PreferencesDialog;
import com.mc.phonescout.tutorial.ui.dialogs.TutorialEditLinkDialog;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.Test;

/**
 * The node media dialog, the link editor, Preferences and Refresh.
 */
public class DialogsTest
{
   @Test
   public void editFramesDeletesAndPlaybackChangesSpeedAndLoopCount() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      TutorialNodeController node = addNodes(view, 1).get(0);
      // importFrames returns the imported images in order, and the node shows the last one.
      List<BufferedImage> images = importFrames(view, node, 3);
      assertSameImage(images.get(2), node.getDisplayImage());
      GraphMediaFrame first = frames(node)[0];
      EditNodeMediaDialog dialog = openMediaDialog(view, node);
      onEdt(() -> {
         // The first thumbnail is found by its class's simple name, and a mouse release on its
         // parent selects it, so the delete below removes the first frame.
         Component preview = find(dialog, JLabel.class, false).stream().filter(c -> c.getClass().getSimpleName().equals("ImagePreview")).findFirst().get().getParent();
         preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
         return null;
      });
      button(dialog, Messages.MSG_COMPONENT_DELETE_SELECTED);
      tab(dialog, Messages.MSG_COMPONENT_EDIT_PLAYBACK);
      MediaPlaybackPanel playback = find(dialog, MediaPlaybackPanel.class).get(0);
      JButton play = find(playback, JButton.class).get(0);
      Icon idle = play.getIcon();
      AtomicInteger shown = new AtomicInteger();
      find(playback, JLabel.class).get(0).addPropertyChangeListener("icon", e -> shown.incrementAndGet());
      // The first spinner is set to 3 passes; with two frames left after the delete, one full run
      // shows 3 x 2 = 6 images, counted through the icon listener on the first label.
      onEdt(() -> { find(dialog, JSpinner.class).get(0).setValue(3); play.doClick(); return null; });
      // paused in the second pass and played to the end, the next play shows all 3 x 2 frames
      waitFor(() -> shown.get() >= 3);
      // Pause and resume, then let the run finish, which the idle icon signals.
      onEdt(() -> { play.doClick(); play.doClick(); return null; });
      waitFor(() -> play.getIcon() == idle);
      // The count starts again from zero, so the next complete run must show exactly 6 images.
      shown.set(0);
      onEdt(() -> { play.doClick(); return null; });
      waitFor(() -> play.getIcon() == idle);
      assertEquals(6, shown.get());
      button(dialog, Messages.MSG_COMPONENT_FASTER);
      button(dialog, Messages.MSG_COMPONENT_FASTER);
      button(dialog, Messages.MSG_COMPONENT_LOOP_INFINITELY);
      // looping without end, a pause and play goes on playing once the paused thread has ended
      onEdt(() -> { play.doClick(); return null; });
      // The count was 6 after the finite run, so more than 7 means the endless loop is showing
      // images again.
      waitFor(() -> shown.get() > 7);
      onEdt(() -> { play.doClick(); play.doClick(); return null; });
      // Half a second after the pause and play, the button still does not show the idle icon, so
      // playback has not stopped.
      Thread.sleep(500);
      assertNotSame(idle, play.getIcon());
      onEdt(() -> { find(playback, JButton.class).get(1).doClick(); return null; });
      button(dialog, Messages.MSG_COMPONENT_SAVE_6);
      // After two presses of Faster, the saved frames are expected to sleep 51 each.
      waitFor(() -> frames(node).length == 2 && frames(node)[1].getSleepTime() == 51);
      GraphMediaFrame[] frames = frames(node);
      assertFalse(java.util.Arrays.asList(frames).contains(first));
      assertEquals(51, frames[0].getSleepTime());
      // A loop count of -1 is what the model stores for looping without end.
      assertEquals(-1, node.getGraphNode().getGraphMedias()[0].getGraphMediaAnimations()[0].getLoopCount());
   }

   @Test
   public void recordFramesStoresTheScreensBetweenStartAndStop() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      addNodes(view, 0);
      // With no nodes, Ctrl+N opens the media dialog for a new node, which becomes the chain's
      // first node on save.
      EditNodeMediaDialog dialog = opened(EditNodeMediaDialog.class, () -> key(view, KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
      button(dialog, Messages.MSG_COMPONENT_START_RECORDING_5);
      pressPhoneKey(view, "1");
      pressPhoneKey(view, "2");
      button(dialog, Messages.MSG_COMPONENT_STOP_RECORDING_6);
      button(dialog, Messages.MSG_COMPONENT_SAVE_6);
      TutorialNodeController node = chain(view).get(0);
      // Two phone key presses between Start and Stop give three frames, and the last one matches
      // the screen now shown.
      waitFor(() -> frames(node).length == 3 && node.getDisplayImage() != null);
      assertSameImage(context(view).getDeviceIF().getImageManager().getVisibleImage().getBufferedImage(), node.getDisplayImage());
   }

   @Test
   public void takeSnapshotInTheDialogAndExportTheFrameToPng() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      TutorialNodeController node = addNodes(view, 1).get(0);
      pressPhoneKey(view, "5");
      EditNodeMediaDialog dialog = openMediaDialog(view, node);
      // Before the snapshot, the preview label shows the no-image text; the snapshot clears that
      // text, which the wait below uses as its signal.
      JLabel preview = find(dialog, JLabel.class).stream().filter(l -> Messages.MSG_COMPONENT_NO_IMAGE.equals(l.getText())).findFirst().get();
      button(dialog, Messages.MSG_COMPONENT_TAKE_SNAPSHOT_3);
      waitFor(() -> preview.getText().isEmpty());
      button(dialog, Messages.MSG_COMPONENT_SAVE_6);
      waitFor(() -> frames(node).length == 1);
      BufferedImage screen = context(view).getDeviceIF().getImageManager().getVisibleImage().getBufferedImage();
      assertSameImage(screen, node.getDisplayImage());
      EditNodeMediaDialog again = openMediaDialog(view, node);
      File target = new File(Files.createTempDirectory("export").toFile(), "shot");
      inBackground(() -> { button(again, Messages.MSG_COMPONENT_EXPORT_FRAME); return null; });
      JFileChooser chooser = fileChooser();
      onEdt(() -> { chooser.setSelectedFile(target); chooser.approveSelection(); return null; });
      // The chosen name has no extension, and the export appends ".png".
      File png = new File(target.getPath() + ".png");
      waitFor(() -> read(png) != null);
      assertSameImage(screen, read(png));
      button(again, Messages.MSG_COMPONENT_CANCEL_53);
   }

   @Test
   public void exportSelectedFramesNamesEachFileAfterTheNodeAndFrameOrder() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      TutorialNodeController node = addNodes(view, 1).get(0);
      List<BufferedImage> images = importFrames(view, node, 2);
      EditNodeMediaDialog dialog = openMediaDialog(view, node);
      onEdt(() -> {
         for (JLabel label : find(dialog, JLabel.class, false))
         {
            Component preview = label.getParent();
            // Every thumbnail gets a mouse release, so all frames are selected for the export.
            if (label.getClass().getSimpleName().equals("ImagePreview")) preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
         }
         return null;
      });
      File folder = Files.createTempDirectory("export").toFile();
      inBackground(() -> { button(dialog, Messages.MSG_COMPONENT_EXPORT_SELECTED); return null; });
      JFileChooser chooser = fileChooser();
      onEdt(() -> { chooser.setSelectedFile(folder); chooser.approveSelection(); return null; });
      GraphMediaFrame[] frames = frames(node);
      for (int i = 0; i < 2; i++)
      {
         // Each file is named from the graph node id and the frame order padded to eight digits,
         // e.g. node 12, order 3 gives "12-00000003.png".
         File png = new File(folder, String.format("%d-%08d.png", node.getGraphNodeId(), frames[i].getFrameOrder()));
         waitFor(() -> read(png) != null);
         assertSameImage(images.get(i), read(png));
      }
      button(dialog, Messages.MSG_COMPONENT_CANCEL_53);
   }

   @Test
   public void linkEditorStoresTheChosenKeyOrADrawnTouchArea() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      TutorialNodeController a = nodes.get(0);
      click(view, a, MouseEvent.BUTTON1, 1);
      key(view, KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK);
      waitFor(() -> a.getDisplayImage() != null);
      Point link = linkPoint(a);
      // A double click on the link point opens the link editor.
      TutorialEditLinkDialog dialog = opened(TutorialEditLinkDialog.class, () -> click(view, link, MouseEvent.BUTTON1, 2));
      JComboBox<?> keys = find(dialog, JComboBox.class, false).get(0);
      // The last key in the combo box is chosen, so the saved value is not the default.
      String chosen = (String)keys.getItemAt(keys.getItemCount() - 1);
      onEdt(() -> { keys.setSelectedItem(chosen); return null; });
      button(dialog, Messages.MSG_COMPONENT_SAVE_6);
      // Both the controller's link and the model's single outgoing link must carry the chosen key.
      waitFor(() -> chosen.equals(a.getLinkToNext().getVirualKey()) && storedKey(a) != null);
      assertEquals(chosen, storedKey(a));

      TutorialEditLinkDialog second = opened(TutorialEditLinkDialog.class, () -> click(view, link, MouseEvent.BUTTON1, 2));
      PhoneLinksImage image = find(second, PhoneLinksImage.class, false).get(0);
      onEdt(() -> {
         // A press at (10, 20) dragged to (30, 50) draws a touch area, which is stored as a key
         // starting with "Touch" in place of the chosen key.
         image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 20, 1, false, MouseEvent.BUTTON1));
         image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 30, 50, 0, false, 0));
         image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 30, 50, 1, false, MouseEvent.BUTTON1));
         return null;
      });
      button(second, Messages.MSG_COMPONENT_SAVE_6);
      waitFor(() -> storedKey(a) != null && storedKey(a).startsWith("Touch"));
   }

   @Test
   public void preferencesAreStoredForTheNextStart() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      TutorialConfiguration configuration = TutorialConfiguration.getInstance();
      try
      {
         preferences(view, 25, TutorialUIDefines.TEXT_IMAGE_SIZE_SMALL, TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE, TutorialUIDefines.TEXT_ENABLED);
         // For these choices, the configuration is expected to read a frame rate of 25, a touch
         // radius of 10, a preview width of 400 and parking on.
         assertEquals("25 10 400 true", configuration.getFrameRate() + " " + configuration.getTouchscreedAreaRadius() + " "
            + configuration.getPreviewImageWidth() + " " + configuration.isParkingEnabled());
         Properties saved = new Properties();
         try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".phonescout-studio.properties")))
         {
            saved.load(in);
         }
         // The same four values must also be in the properties file in the user's home folder, so
         // the next start reads them back.
         assertEquals("25 10 400 true", saved.getProperty("tutorial.framerate") + " " + saved.getProperty("tutorial.touchradius") + " "
            + saved.getProperty("tutorial.image.height") + " " + saved.getProperty("tutorial.parking"));
      }
      finally
      {
         // Sets frame rate 10, the large and medium sizes and parking off, so later tests start
         // from these settings.
         preferences(view, 10, TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE, TutorialUIDefines.TEXT_IMAGE_SIZE_MEDIUM, TutorialUIDefines.TEXT_DISABLED);
      }
   }

   @Test
   public void refreshReloadsTheTutorialFromTheModel() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      backgroundMenu(view, new Point(20, 20), TutorialUIDefines.ACTION_REFRESH);
      waitFor(() -> find(frame(), TutorialGraphView.class).stream().anyMatch(v -> v != view));
      TutorialGraphView reloaded = find(frame(), TutorialGraphView.class).stream().filter(v -> v != view).findFirst().get();
      waitFor(() -> chain(reloaded).size() == 2);
      // The reloaded chain keeps the node ids but holds new controller instances, so it was built
      // again from the model.
      assertEquals(nodes.get(1).getGraphNodeId(), chain(reloaded).get(1).getGraphNodeId());
      assertNotSame(nodes.get(1), chain(reloaded).get(1));
      assertTrue(reloaded.isShowing());
   }

   @Test
   public void cancelLeavesFramesLinkKeyAndPreferencesUnchanged() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 2);
      TutorialNodeController a = nodes.get(0);
      importFrames(view, a, 2);
      EditNodeMediaDialog media = openMediaDialog(view, a);
      // Ctrl+A on the dialog selects every frame; deleting them and then cancelling must leave
      // both frames in the model.
      key(media.getRootPane(), KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
      button(media, Messages.MSG_COMPONENT_DELETE_SELECTED);
      button(media, Messages.MSG_COMPONENT_CANCEL_53);
      assertFalse(media.isShowing());
      assertEquals(2, frames(a).length);

      Point link = linkPoint(a);
      TutorialEditLinkDialog editor = opened(TutorialEditLinkDialog.class, () -> click(view, link, MouseEvent.BUTTON1, 2));
      JComboBox<?> keys = find(editor, JComboBox.class, false).get(0);
      onEdt(() -> { keys.setSelectedIndex(keys.getItemCount() - 1); return null; });
      // Escape closes the editor without saving, so the newly chosen key never reaches the link or
      // the model.
      key(editor.getRootPane(), KeyEvent.VK_ESCAPE, 0);
      assertFalse(editor.isShowing());
      assertNull(a.getLinkToNext().getVirualKey());
      assertNull(storedKey(a));

      int frameRate = TutorialConfiguration.getInstance().getFrameRate();
      PreferencesDialog preferences = opened(PreferencesDialog.class, () -> backgroundMenu(view, new Point(20, 20), TutorialUIDefines.ACTION_EDIT_PREFERENCES));
      // The frame rate is raised by one and then cancelled, so the configuration must keep its old
      // value.
      onEdt(() -> { find(preferences, JSpinner.class, false).get(0).setValue(frameRate + 1); return null; });
      button(preferences, Messages.MSG_COMPONENT_CANCEL_53);
      assertEquals(frameRate, TutorialConfiguration.getInstance().getFrameRate());
   }

   private static void tab(Container dialog, String title) throws Exception
   {
      onEdt(() -> {
         JTabbedPane tabs = find(dialog, JTabbedPane.class, false).get(0);
         tabs.setSelectedIndex(tabs.indexOfTab(title));
         return null;
      });
   }

   private static BufferedImage read(File png)
   {
      try
      {
         // Returns null while the file does not exist yet, so waitFor can keep polling until the
         // export has written it.
         return png.isFile() ? ImageIO.read(png) : null;
      }
      catch (IOException e)
      {
         // A read failure is treated as not written yet, which keeps the polling going instead of
         // failing the test.
         return null;
      }
   }

   private static String storedKey(TutorialNodeController source)
   {
      GraphLink[] links = source.getGraphNode().getSourceGraphLinks();
      // Gives the key only when the node has exactly one outgoing link, and null otherwise,
      // including before any link is stored.
      return links.length == 1 ? links[0].getKeyVirtualID() : null;
   }
}
