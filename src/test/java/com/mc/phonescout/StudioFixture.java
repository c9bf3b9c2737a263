package com.mc.phonescout;

import com.mc.studio.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the feature once per test run the way the start does (through the host's MainFrame), with
 * the settings file in a temporary home, and helps tests drive it as a user would.
 */
public final class StudioFixture
{
   private static MainFrame s_frame;

   private StudioFixture()
   {
   }

   public static synchronized MainFrame app() throws Exception
   {
      if (s_frame == null)
      {
         System.setProperty("user.home", Files.createTempDirectory("phonescout-home").toString());
         s_frame = MainFrame.start();
         waitFor(() -> ((PhoneScoutEditor)s_frame.retrieveEditor(PhoneScoutEditor.class)).getChildActions().length > 0
            && !find(s_frame, com.mc.phonescout.tutorial.ui.TutorialMainPanel.class, false).isEmpty()
            && !find(s_frame, com.mc.phonescout.freenav.ui.FreeNavMainPanel.class, false).isEmpty());
      }
      return s_frame;
   }

   public static MainFrame frame()
   {
      return s_frame;
   }

   public static PhoneScoutEditor editor() throws Exception
   {
      return (PhoneScoutEditor)app().retrieveEditor(PhoneScoutEditor.class);
   }

   /** Runs the editor's card action with this name, as its menu item does. */
   public static void selectCard(String name) throws Exception
   {
      app();
      for (Action action : editor().getChildActions())
      {
         if (name.equals(action.getValue(Action.NAME)))
         {
            onEdt(() -> { action.actionPerformed(null); return null; });
            return;
         }
      }
      throw new IllegalArgumentException("No card " + name);
   }

   public static <T> T onEdt(Callable<T> callable) throws Exception
   {
      AtomicReference<T> result = new AtomicReference<T>();
      AtomicReference<Exception> error = new AtomicReference<Exception>();
      SwingUtilities.invokeAndWait(() -> {
         try
         {
            result.set(callable.call());
         }
         catch (Exception e)
         {
            error.set(e);
         }
      });
      if (error.get() != null) throw error.get();
      return result.get();
   }

   public static void waitFor(BooleanSupplier condition) throws Exception
   {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean())
      {
         if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
         Thread.sleep(50);
      }
      SwingUtilities.invokeAndWait(() -> { });
   }

   /** The showing components of this class under root, in tree order. */
   public static <T> List<T> find(Container root, Class<T> type)
   {
      return find(root, type, true);
   }

   public static <T> List<T> find(Container root, Class<T> type, boolean showingOnly)
   {
      List<T> result = new ArrayList<T>();
      for (Component component : root.getComponents())
      {
         if (type.isInstance(component) && (component.isShowing() || !showingOnly)) result.add(type.cast(component));
         if (component instanceof Container) result.addAll(find((Container)component, type, showingOnly));
      }
      return result;
   }

   /** The showing component of this class, once there is one. */
   public static <T> T showing(Class<T> type) throws Exception
   {
      waitFor(() -> !find(s_frame, type).isEmpty());
      return find(s_frame, type).get(0);
   }

   /**
    * Waits for a showing dialog with a button of this text, clicks it and returns the dialog.
    * Meant to run beside the call that opens a modal dialog.
    */
   public static JDialog answer(String buttonText) throws Exception
   {
      return answer(null, null, buttonText);
   }

   /** As answer(buttonText), for a dialog with this title (any when null) and option pane message (any when null). */
   public static JDialog answer(String title, String message, String buttonText) throws Exception
   {
      AtomicReference<JDialog> found = new AtomicReference<JDialog>();
      waitFor(() -> {
         for (Window window : Window.getWindows())
         {
            if (window instanceof JDialog && window.isShowing() && (title == null || title.equals(((JDialog)window).getTitle()))
               && (message == null || find((JDialog)window, JOptionPane.class).stream().anyMatch(p -> message.equals(String.valueOf(p.getMessage())))))
            {
               for (AbstractButton button : find((JDialog)window, AbstractButton.class))
               {
                  if (buttonText.equals(button.getText()))
                  {
                     found.set((JDialog)window);
                     SwingUtilities.invokeLater(button::doClick);
                     return true;
                  }
               }
            }
         }
         return false;
      });
      return found.get();
   }

   /** Starts the call on a background thread, so a modal dialog it opens can be answered. */
   public static Thread inBackground(Callable<?> callable)
   {
      Thread thread = new Thread(() -> {
         try
         {
            callable.call();
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
      thread.start();
      return thread;
   }
}
