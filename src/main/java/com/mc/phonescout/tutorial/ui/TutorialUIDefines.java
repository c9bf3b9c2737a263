/*
 * Holds the fixed English texts of the Tutorials editor as public string constants: card and tab
 * names, dialog titles, action names, a confirmation question, labels, error and help messages,
 * warnings and tooltips. Nothing here is computed, and other code reads the fields directly.
 * TAB_NAME_TUTORIALS is matched with equals against an action's name, as StartTest does when it
 * selects the card, so changing a text changes what such lookups find.
 */
package com.mc.phonescout.tutorial.ui;

/**
 * Texts of the Tutorials editor: card and tab names, action names, messages and tooltips.
 */
public class TutorialUIDefines
{
   /**
    * Card name of the Tutorials editor; differs from the Widget Builder's and the admin console's.
    */
   public static final String TAB_NAME_TUTORIALS = "Tutorials";
   /**
    * The tab texts differ from each other and from the card name, so a lookup by text tells them
    * apart.
    */
   public static final String TAB_GRAPHS = "Graphs";
   public static final String TAB_STEPS = "Steps";

   /**
    * Holds the same text as TAB_NAME_TUTORIALS, so a search for a component by its text alone can
    * match either the card action or something carrying this title.
    */
   public static final String TITLE_TUTORIALS = "Tutorials";
   public static final String TITLE_CREATE_NEW_TUTORIAL = "Create new tutorial";
   public static final String TITLE_PREFERENCES = "Tutorial Preferences";
   /**
    * Same text as ACTION_REMOVE, so the title and the action cannot be told apart by their text.
    */
   public static final String TITLE_REMOVE_SELECTED = "Remove Selected";
   /**
    * Same text as ACTION_RENAME_TUTORIAL, although the field name speaks of a graph.
    */
   public static final String TITLE_RENAME_GRAPH = "Rename Tutorial";

   /**
    * Name for a tutorial made without one; nothing here makes it unique, so two new tutorials can
    * carry the same name.
    */
   public static final String DEFAULT_TUTORIAL_NAME = "New Tutorial";

   public static final String ACTION_ADD_LAST_NODE = "Add Last Node";
   public static final String ACTION_ADD_NODE_AFTER = "Add Node After";
   public static final String ACTION_ADD_NODE_BEFORE = "Add Node Before";
   public static final String ACTION_COPY = "Copy";
   public static final String ACTION_CUT = "Cut";
   public static final String ACTION_EDIT_DESCRIPTION = "Edit Description";
   public static final String ACTION_EDIT_LINK = "Edit Link";
   public static final String ACTION_EDIT_NODE_MEDIA = "Edit Node Media";
   public static final String ACTION_EDIT_PREFERENCES = "Preferences...";
   public static final String ACTION_OPEN_WIDGET_LIB = "Widget Library";
   /**
    * The three paste texts differ, so each paste action can be found by its own name.
    */
   public static final String ACTION_PASTE_NODE = "Paste Node";
   public static final String ACTION_PASTE_NODES = "Paste Nodes";
   public static final String ACTION_PASTE_NODE_AFTER = "Paste After";
   public static final String ACTION_REFRESH = "Refresh";
   public static final String ACTION_REMOVE = "Remove Selected";
   public static final String ACTION_REMOVE_TUTORIAL = "Remove Tutorial";
   public static final String ACTION_RENAME_TUTORIAL = "Rename Tutorial";
   public static final String ACTION_SELECT_ALL = "Select All";
   public static final String ACTION_SET_DEVICE = "Set Device";
   public static final String ACTION_SPLIT_LAST_FRAME = "Split Last Frame";
   public static final String ACTION_TAKE_SNAPSHOT = "Take Snapshot";

   /**
    * A yes/no question ending with a question mark, unlike the TEXT_ labels below.
    */
   public static final String QUESTION_REMOVE_TUTORIAL_STEP = "Are you sure you want to remove this tutorial step?";

   public static final String TEXT_ADD_STEP = "Add Step";
   public static final String TEXT_CANCEL = "Cancel";
   public static final String TEXT_CANCEL_LOADING_TUTORIAL = "Cancel loading tutorial";
   public static final String TEXT_CANCEL_LOADING_TUTORIAL_IMAGES = "Cancel loading tutorial images";
   public static final String TEXT_CAPTURE_FRAMES = "Capture Frames";
   public static final String TEXT_CAPTURE_VIDEO = "Capture Video";
   public static final String TEXT_DISABLED = "Disabled";
   public static final String TEXT_EDIT = "Edit";
   /**
    * Ends with a colon, like the frame rate, image size, parking lot and touch radius labels,
    * which stand before an input.
    */
   public static final String TEXT_EDIT_DESCRIPTION = "Tutorial description:";
   public static final String TEXT_EDIT_TUTORIAL_STEP = "Edit Tutorial Step";
   public static final String TEXT_ENABLED = "Enabled";
   public static final String TEXT_ERROR_LOAD_IMAGES = "Unable to load the tutorial images";
   public static final String TEXT_ERROR_NOT_ALL_NODES_PROCESSED = "Not all nodes could be laid out";
   public static final String TEXT_ERROR_NO_ROOT_NODE = "The tutorial has no root node";
   public static final String TEXT_ERROR_TOO_MANY_STEP_NODES = "A tutorial step holds too many nodes";
   public static final String TEXT_ERROR_UNABLE_TO_CLONE_MEDIA = "Unable to clone the node media";
   public static final String TEXT_ERROR_UNABLE_TO_CREATE_STEP = "Unable to create the tutorial step";
   public static final String TEXT_ERROR_UNABLE_TO_DISPLAY_OBJECT = "Unable to display the object";
   public static final String TEXT_FRAME_RATE = "Frame rate:";
   public static final String TEXT_HAS_UNCOMMITTED_OBJECTS = "The tutorial has changes that are not saved yet";
   /**
    * The TEXT_HELP_ texts are full sentences ending with a period, while the TEXT_ERROR_ texts
    * have none.
    */
   public static final String TEXT_HELP_INVALID_TUTORIAL = "Correct the tutorial and try again.";
   public static final String TEXT_HELP_REMOVE_ADD_TUTORIAL_STEP = "Remove the step and add it again.";
   public static final String TEXT_HELP_UNABLE_TO_CLONE_MEDIA = "Check the source node's media and try again.";
   public static final String TEXT_IMAGE_SIZE = "Image size:";
   /**
    * The three sizes are compared with equals, so they must differ.
    */
   public static final String TEXT_IMAGE_SIZE_LARGE = "Large";
   public static final String TEXT_IMAGE_SIZE_MEDIUM = "Medium";
   public static final String TEXT_IMAGE_SIZE_SMALL = "Small";
   public static final String TEXT_LOADING_TUTORIAL = "Loading tutorial";
   public static final String TEXT_LOADING_TUTORIAL_IMAGES = "Loading tutorial images";
   public static final String TEXT_MOVE_STEP_DOWN = "Move step down";
   public static final String TEXT_MOVE_STEP_UP = "Move step up";
   public static final String TEXT_MOVE_TUTORIAL_STEP = "Move Tutorial Step";
   public static final String TEXT_NODE = "Node";
   public static final String TEXT_NODES = "Nodes";
   public static final String TEXT_OK = "OK";
   public static final String TEXT_PARKED = "Parked";
   public static final String TEXT_PARKING_ENABLED = "Parking lot:";
   public static final String TEXT_REMOVE_TUTORIAL_STEP = "Remove Tutorial Step";
   public static final String TEXT_SELECT = "Select";
   /**
    * Lower case, unlike the other labels.
    */
   public static final String TEXT_SELECTED = "selected";
   public static final String TEXT_SELECT_STEP_NODES = "Select the step's nodes";
   public static final String TEXT_START_LISTENING = "Start Listening";
   public static final String TEXT_STOP_LISTENING = "Stop Listening";
   public static final String TEXT_TOUCH_RADIUS = "Touch radius:";
   public static final String TEXT_TUTORIAL_STEP = "Tutorial Step";
   public static final String TEXT_UNKNOWN = "Unknown";
   /**
    * Both warnings end without a space or colon, so any name shown after them needs its own
    * separator.
    */
   public static final String TEXT_WARN_IMAGE_LOAD_CANCELED = "Loading of the images was canceled for";
   public static final String TEXT_WARN_TUTORIAL_LOAD_CANCELED = "Loading was canceled for tutorial";

   /**
    * The two capture tooltips describe what a new node gets in each mode: the current frame or the
    * frames since the previous key.
    */
   public static final String TOOLTIP_CAPTURE_FRAMES = "Each new node gets the current frame";
   public static final String TOOLTIP_CAPTURE_VIDEO = "Each new node gets the frames since the previous key";
   public static final String TOOLTIP_ENABLE_PARKING_LOT = "Enable the parking lot right of the divider";
   public static final String TOOLTIP_FRAME_RATE = "Frames per second of the node animations";
   /**
    * Ends with a space, so a name appended to it follows after that space, e.g. "Graph " plus
    * "Main" gives "Graph Main".
    */
   public static final String TOOLTIP_GRAPH = "Graph ";
   public static final String TOOLTIP_IMAGE_SIZE = "Size of the node images";
   public static final String TOOLTIP_TOUCH_RADIUS = "Radius of the touch marks";
}
