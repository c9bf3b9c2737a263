/*
 * Shared labels and image locations for the PhoneScout interface: tab names, action captions for
 * graph operations such as rename, delete, type and parent changes, selection dialog texts, and
 * icon URLs. Every field is a static final constant. The URLs are resolved through
 * Config.getFullUrl while the class initializes, so they are fixed from the first time any member
 * is used.
 */
package com.mc.phonescout;

import com.mc.common.Config;

import java.net.URL;

/**
 * Static constants used by PhoneScout
 */
public class Defines {

    public static final String TAB_NAME_GRAPH_GENERATOR     = "Graph Generator";

    public static final String TAB_NAME_ADMIN_CONSOLE       = "Administration Console";

    public static final String ACTION_TEXT_RENAME_GRAPH = "Rename Graph";
    public static final String ACTION_TEXT_DELETE_GRAPH = "Delete Graph";
    public static final String ACTION_TEXT_SET_GRAPH_TYPE = "Set Graph Type";
    public static final String ACTION_TEXT_SET_GRAPH_PARENT = "Set Parent Graph";
    public static final String ACTION_TEXT_ADD_WIDGET = "Add Widget";
    public static final String ACTION_TEXT_SET_GRAPH_DEVICE = "Set Device";
    /**
     * The four graph type captions that follow sit next to ACTION_TEXT_SET_GRAPH_TYPE and read as
     * its choices.
     */
    public static final String ACTION_TEXT_GRAPH_TYPE_PRIMARY = "Primary";
    public static final String ACTION_TEXT_GRAPH_TYPE_SECONDARY = "Secondary";
    public static final String ACTION_TEXT_GRAPH_TYPE_ENDPOINT = "Endpoint";
    public static final String ACTION_TEXT_GRAPH_TYPE_TUTORIAL = "Tutorial";
    public static final String ACTION_TEXT_SET_GRAPH_CONFIG = "Graph Configuration";
    public static final String ACTION_TEXT_SHOW_WIDGET_LIBRARY = "Show Widget Library";
    public static final String ACTION_TEXT_USE_UNIQUE_CONFIG = "Use Unique Configuration";
    /**
     * Ends with a colon and a space, so it reads as a prefix for text appended after it.
     */
    public static final String ACTION_TEXT_INHERIT_CONFIG = "Inherit Configuration From: ";



    public static final String TEXT_SELECT_DEVICE = "Select Device";
    public static final String TEXT_SELECT_PARENT_GRAPH = "Select Parent Graph";

    public static final String TEXT_SELECT_DEVICE_FROM_LIST = "Select new device from the list:";
    public static final String TEXT_SELECT_PARENT_GRAPH_FROM_LIST = "Select new parent graph from the list:";
    /**
     * The trailing ellipsis on both "Different" texts marks entries that lead on to a further
     * choice.
     */
    public static final String TEXT_DIFFERENT_DEVICE = "Different Device...";
    public static final String TEXT_DIFFERENT_PARENT = "Different Parent...";

    /**
     * Placeholder image that PanelSelectRightComponent.createEmptyPanel shows when no device is
     * selected.
     */
    public static final URL IMG_NO_DEVICE_SELECTED = Config.getFullUrl("images/video/img_no_device_selected.png");
    public static final URL IMG_DELETE_GRAPH = Config.getFullUrl("images/Delete16.gif");
    public static final URL IMG_GRAPH_TYPE = Config.getFullUrl("images/ArrowRight16.png");
    public static final URL IMG_PHONESCOUT_GRAPH = Config.getFullUrl("images/Device16.png");
}
