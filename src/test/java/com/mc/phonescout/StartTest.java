package com.mc.phonescout;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.ui.FreeNavMainPanel;
import com.mc.phonescout.tutorial.ui.TutorialMainPanel;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;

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
      StudioFixture.waitFor(() -> StudioFixture.find(StudioFixture.frame(), FreeNavMainPanel.class).isEmpty());
      assertTrue(StudioFixture.find(StudioFixture.frame(), TutorialMainPanel.class).isEmpty());
   }
}
