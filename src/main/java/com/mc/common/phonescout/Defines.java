package com.mc.common.phonescout;

import com.mc.common.Config;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Constants shared by the graph tools: graph configuration keys with their titles, defaults and
 * bounds (parallel arrays; entries from 9 on are the autoscout settings), default key sequences,
 * the auto-scout indicator icons and the mask colour that marks transparent pixels.
 */
public class Defines
{
   public static final Icon ICON_GO = new ImageIcon(Config.getFullUrl("images/phonescout/go16.png"));
   public static final Icon ICON_STOP = new ImageIcon(Config.getFullUrl("images/phonescout/stop16.png"));

   /**
    * Opaque, since it is compared with the RGB of TYPE_INT_RGB pixels.
    */
   public static final Color TRANSPARENT_COLOR = new Color(255, 0, 255);

   public static final String[] DEFAULT_BACK_TO_ROOT_SEQUENCE = { "End", "End" };
   public static final String[] DEFAULT_BACK_TO_PREVIOUS_SEQUENCE = { "Back" };

   public static String[] s_configKeys =
   {
      "FRAME_DELAY", "SETTLE_TIME", "MAX_FRAMES", "MATCH_THRESHOLD", "KEY_DELAY", "TOUCH_DELAY",
      "SCREEN_TIMEOUT", "MAX_RETRIES", "IMAGE_QUALITY",
      "AUTOSCOUT_MAX_DEPTH", "AUTOSCOUT_MAX_NODES", "AUTOSCOUT_KEY_DELAY", "AUTOSCOUT_SETTLE_TIME"
   };
   public static String[] s_configTitles =
   {
      "Frame delay (ms)", "Settle time (ms)", "Maximum frames", "Match threshold (%)", "Key delay (ms)",
      "Touch delay (ms)", "Screen timeout (ms)", "Maximum retries", "Image quality (%)",
      "Autoscout maximum depth", "Autoscout maximum nodes", "Autoscout key delay (ms)",
      "Autoscout settle time (ms)"
   };
   public static int[] s_configDefaults = { 100, 1000, 50, 95, 500, 500, 5000, 3, 80, 5, 100, 500, 1000 };
   public static int[] s_configMins = { 0, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0 };
   public static int[] s_configMaxs = { 10000, 60000, 1000, 100, 10000, 10000, 600000, 100, 100, 100, 10000, 10000, 60000 };
}
