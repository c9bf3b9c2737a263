/*
 * Drives the shared studio window that StudioFixture starts. The first test switches cards through
 * the editor's actions and checks that the Welcome action hides both the Tutorials and the Widget
 * Builder cards. The second moves the Widget Builder's divider, calls unloadConfig and reads the
 * settings file back from the temporary home. It then builds a second editor on a new host and
 * checks that it reopens on the same card, with the divider at the saved place, after its loading
 * dialog reaches 100.
 */
package com.mc.phonescout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.ui.FreeNavMainPanel;
import com.mc.phonescout.tutorial.ui.TutorialMainPanel;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.studio.views.frame.panes.DCCardPane;
import com.mc.studio.views.sidebar.panels.PanelEditor;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.components.dialogs.ProgressDialog;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.swing.JProgressBar;
import javax.swing.JSplitPane;

import org.junit.jupiter.api.Test;

/**
 * The start: the editor loads its cards, and the menu's card actions and Getting Started switch them.
 */
public class StartTest
{
   @Test
   public void menuSwitchesCardsAndGettingStartedShowsWelcome() throws Exception
   {
      StudioFixture.selectCard(TutorialUIDefines.TAB_NAME_TUTORIALS);
      StudioFixture.showing(TutorialMainPanel.class);
      StudioFixture.selectCard(Messages.MSG_COMPONENT_FREENAV_BUILDER);
      StudioFixture.showing(FreeNavMainPanel.class);
      StudioFixture.onEdt(() -> { StudioFixture.editor().getWelcomeAction().actionPerformed(null); return null; });
      // The Welcome action runs on the event thread and the card panels go away later, so the test
      // polls instead of asserting at once.
      StudioFixture.waitFor(() -> StudioFixture.find(StudioFixture.frame(), FreeNavMainPanel.class).isEmpty());
      assertTrue(StudioFixture.find(StudioFixture.frame(), TutorialMainPanel.class).isEmpty());
   }

   /**
    * The card shown when the window closes (unloadConfig, as the host calls it on closing) is the one
    * a new editor shows once its loading dialog has run to its end, as at the next start; so is the
    * place the Widget Builder's divider was moved to.
    */
   @Test
   public void cardAndDividerPlaceAtCloseAreShownAtNextStart() throws Exception
   {
      StudioFixture.selectCard(Messages.MSG_COMPONENT_FREENAV_BUILDER);
      JSplitPane split = StudioFixture.find(StudioFixture.showing(FreeNavMainPanel.class), JSplitPane.class).get(0);
      // Moved 17 pixels from wherever it stands, so the saved value must come from this move: a
      // divider at 300 must be saved as "317".
      int old = split.getDividerLocation();
      StudioFixture.onEdt(() -> { split.setDividerLocation(old + 17); return null; });
      // unloadConfig writes the properties file into user.home, which StudioFixture pointed at a
      // temporary directory.
      StudioFixture.onEdt(() -> { StudioFixture.editor().unloadConfig(); return null; });
      Properties saved = new Properties();
      try (InputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".phonescout-studio.properties")))
      {
         saved.load(in);
      }
      assertEquals(Messages.MSG_COMPONENT_FREENAV_BUILDER, saved.getProperty("LastSelectedPanel"), "kept for the next JVM");
      assertEquals(String.valueOf(old + 17), saved.getProperty("freenav.mainDivLoc"), "kept for the next JVM");

      // Windows present before the second editor is made, so the loading dialog it opens can be
      // picked out as the new one.
      List<Window> before = Arrays.asList(Window.getWindows());
      PanelEditor next = StudioFixture.onEdt(() -> {
         // The instance initializer sets the host's m_mainFrame to the shared frame.
         PanelParent host = new PanelParent(null, null, "NEXT-START") { { m_mainFrame = StudioFixture.frame(); } };
         PanelSelect select = new PanelSelect(host)
         {
            // Throws with the id, so any call to it ends the block and onEdt rethrows the
            // exception, failing the test.
            public PanelParent createPanel(String panelID) { throw new IllegalArgumentException(panelID); }
            public void createEmptyPanel() { new PanelParent(m_parentPanel, this, ""); }
            public void removePanel(String panelID) { unTrackAvailablePanel(panelID); }
         };
         PanelEditor editor = new PhonescoutFeatureProvider().createEditor(host, select);
         editor.loadConfig();
         editor.panelVisible();
         return editor;
      });
      // Searched with showingOnly false, since the second editor is not placed in any showing
      // window.
      DCCardPane cards = StudioFixture.find(next, DCCardPane.class, false).get(0);
      StudioFixture.waitFor(() -> Messages.MSG_COMPONENT_FREENAV_BUILDER.equals(cards.getSelected()));

      List<ProgressDialog> loading = Arrays.stream(Window.getWindows()).filter(w -> w instanceof ProgressDialog && !before.contains(w))
         .map(w -> (ProgressDialog)w).collect(Collectors.toList());
      assertEquals(1, loading.size());
      StudioFixture.waitFor(() -> !loading.get(0).isShowing());
      // A bar at 100 after the dialog has closed shows the load ran to its end.
      assertEquals(100, StudioFixture.find(loading.get(0), JProgressBar.class, false).get(0).getValue());
      assertFalse(StudioFixture.find(next, FreeNavMainPanel.class, false).isEmpty());
      int nextPlace = StudioFixture.find(StudioFixture.find(next, FreeNavMainPanel.class, false).get(0), JSplitPane.class, false).get(0).getDividerLocation();
      // The shared frame's divider is put back before the final assert, so a failure does not
      // leave it moved for later tests.
      StudioFixture.onEdt(() -> { split.setDividerLocation(old); return null; });
      assertEquals(old + 17, nextPlace);
   }
}
