/*
 * Drives the Steps tab of a new tutorial with three nodes. It adds a step, links nodes to it
 * through Select and a Ctrl-click in the graph, fills in its label and HTML text, and checks the
 * TutorialStep saved in the graph model. It then cancels one new step, adds and reorders a second,
 * and removes it after first refusing the confirmation. Finally it checks that focusing the first
 * step's label reselects its node in the graph. Private helpers find the step panel belonging to
 * this view's context and read steps from the model by their step order.
 */
package com.mc.phonescout.tutorial.edit;

import static com.mc.phonescout.StudioFixture.*;
import static com.mc.phonescout.tutorial.edit.EditSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mc.obmodel.Graph;
import com.mc.obmodel.TutorialStep;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialStepPanel;
import com.mc.phonescout.tutorial.ui.TutorialStepView;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.components.text_inputs.HTMLTextArea;

import java.awt.event.*;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.*;

import org.junit.jupiter.api.Test;

/**
 * The Steps tab of an open tutorial.
 */
public class StepsTest
{
   @Test
   public void addEditSelectNodesMoveRemoveAndFocusSteps() throws Exception
   {
      TutorialGraphView view = openNewTutorial();
      List<TutorialNodeController> nodes = addNodes(view, 3);
      Graph graph = context(view).getTutorialGraphController().getGraph();
      TutorialStepPanel panel = stepPanel(view);

      TutorialStepView first = addStep(panel);
      // A new card opens in edit mode, so its fields can be filled in straight away.
      assertTrue(first.isInEditMode());
      // Node 0 is selected before Select is pressed, and node 1 is then added with a Ctrl-click.
      // The step should end up with both nodes, in that order.
      click(view, nodes.get(0), MouseEvent.BUTTON1, 1);
      button(first, TutorialUIDefines.TEXT_SELECT);
      mouse(view, MouseEvent.BUTTON1, InputEvent.CTRL_DOWN_MASK, 1, center(nodes.get(1)));
      onEdt(() -> {
         find(first, JTextField.class, false).get(0).setText("Open the menu");
         find(first, HTMLTextArea.class, false).get(0).setText("Press <b>Menu</b>");
         return null;
      });
      button(first, TutorialUIDefines.TEXT_OK);
      // Label and node count are awaited together, since the model is updated only after OK.
      waitFor(() -> steps(graph).length == 1 && "Open the menu".equals(steps(graph)[0].getLabel()) && steps(graph)[0].getTutorialStepGraphNodes().length == 2);
      assertTrue(steps(graph)[0].getText().contains("Menu"));
      assertEquals(Arrays.asList(nodes.get(0), nodes.get(1)), first.getStepController().getStepNodes());

      TutorialStepView discarded = addStep(panel);
      // Cancel discards the unsaved card, so the model still holds one step.
      button(discarded, TutorialUIDefines.TEXT_CANCEL);
      waitFor(() -> steps(graph).length == 1);

      TutorialStepView second = addStep(panel);
      onEdt(() -> { find(second, JTextField.class, false).get(0).setText("Done"); return null; });
      button(second, TutorialUIDefines.TEXT_OK);
      // The new step takes order 2, after the existing step.
      waitFor(() -> steps(graph).length == 2 && "Done".equals(step(graph, 2).getLabel()));
      // Moving up swaps orders 1 and 2, and moving down swaps them back.
      toolButton(second, TutorialUIDefines.TEXT_MOVE_STEP_UP);
      waitFor(() -> "Done".equals(step(graph, 1).getLabel()) && "Open the menu".equals(step(graph, 2).getLabel()));
      toolButton(second, TutorialUIDefines.TEXT_MOVE_STEP_DOWN);
      waitFor(() -> "Done".equals(step(graph, 2).getLabel()) && "Open the menu".equals(step(graph, 1).getLabel()));

      // The click runs in the background because the removal asks for confirmation, which answer
      // then replies to.
      inBackground(() -> { toolButton(second, TutorialUIDefines.TEXT_REMOVE_TUTORIAL_STEP); return null; });
      answer("No");
      assertEquals(2, steps(graph).length);
      inBackground(() -> { toolButton(second, TutorialUIDefines.TEXT_REMOVE_TUTORIAL_STEP); return null; });
      answer("Yes");
      // The remaining step is renumbered to order 1.
      waitFor(() -> steps(graph).length == 1 && step(graph, 1) != null);
      assertEquals("Open the menu", step(graph, 1).getLabel());

      // Node 2 is selected first, so that a later change of selection to node 0 can only come from
      // the label gaining focus.
      click(view, nodes.get(2), MouseEvent.BUTTON1, 1);
      waitFor(() -> view.getSelectedNodes().equals(Arrays.asList(nodes.get(2))));
      onEdt(() -> {
         JTextField label = find(first, JTextField.class, false).get(0);
         // The FocusEvent is dispatched directly instead of requesting focus.
         label.dispatchEvent(new FocusEvent(label, FocusEvent.FOCUS_GAINED));
         return null;
      });
      waitFor(() -> view.getSelectedNodes().equals(Arrays.asList(nodes.get(0))));
   }

   private static TutorialStepPanel stepPanel(TutorialGraphView view) throws Exception
   {
      // Several step panels can exist, and the one for this view is matched by comparing its
      // m_context with the view's context by identity.
      waitFor(() -> find(frame(), TutorialStepPanel.class, false).stream().anyMatch(p -> field(p, TutorialStepPanel.class, "m_context") == context(view)));
      TutorialStepPanel panel = find(frame(), TutorialStepPanel.class, false).stream().filter(p -> field(p, TutorialStepPanel.class, "m_context") == context(view)).findFirst().get();
      onEdt(() -> {
         JTabbedPane tabs = (JTabbedPane)SwingUtilities.getAncestorOfClass(JTabbedPane.class, panel);
         // Brings the panel's tab to the front so its cards are showing.
         tabs.setSelectedComponent(panel);
         return null;
      });
      return panel;
   }

   /** Add step, and the new card once it shows. */
   private static TutorialStepView addStep(TutorialStepPanel panel) throws Exception
   {
      // The new card is found as the one missing from this list.
      List<TutorialStepView> before = find(panel, TutorialStepView.class, false);
      button(panel, TutorialUIDefines.TEXT_ADD_STEP);
      waitFor(() -> find(panel, TutorialStepView.class, false).stream().anyMatch(v -> !before.contains(v)));
      return find(panel, TutorialStepView.class, false).stream().filter(v -> !before.contains(v)).findFirst().get();
   }

   private static void toolButton(TutorialStepView view, String tooltip) throws Exception
   {
      onEdt(() -> {
         // Tool buttons carry no text, so they are matched by their tooltip.
         AbstractButton button = find(view, AbstractButton.class, false).stream().filter(b -> tooltip.equals(b.getToolTipText())).findFirst().get();
         assertTrue(button.isEnabled(), tooltip + " disabled");
         button.doClick();
         return null;
      });
   }

   private static TutorialStep[] steps(Graph graph)
   {
      TutorialStep[] steps = graph.getTutorialSteps();
      // Sorts the array that getTutorialSteps returned in place, so index 0 holds the lowest step
      // order.
      Arrays.sort(steps, Comparator.comparingInt(TutorialStep::getStepOrder));
      return steps;
   }

   private static TutorialStep step(Graph graph, int order)
   {
      // Returns null when no step has this order, which lets waitFor conditions test for absence.
      return Arrays.stream(graph.getTutorialSteps()).filter(s -> s.getStepOrder() == order).findFirst().orElse(null);
   }
}
