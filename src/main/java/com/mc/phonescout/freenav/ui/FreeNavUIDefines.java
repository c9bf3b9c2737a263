/*
 * Holds the welcome page resource path and the fixed text pieces for prompts and messages. Most
 * come in _1/_2 pairs that go before and after an inserted name or count, for example
 * QUESTION_REMOVE_GRAPHS_1 + count + QUESTION_REMOVE_GRAPHS_2.
 */
package com.mc.phonescout.freenav.ui;

public class FreeNavUIDefines
{

   /**
    * A classpath resource that createEmptyPanel loads through the class loader; if it is absent,
    * the fallback image is shown.
    */
   public static final String PATH_WELCOME_PANEL =
      "images/phonescout/welcome_freenav.html";
   
   public static final String TEXT_CLICK_TO_GO_TO_GRAPH_1 = 
      "Click here to go to graph \"";
   public static final String TEXT_CLICK_TO_GO_TO_GRAPH_2 = 
      "\"";
   
   public static final String TEXT_RENAME_GRAPH_1 = 
      "New name for graph \"";
   public static final String TEXT_RENAME_GRAPH_2 = 
      "\":";
   
   /**
    * Two endings for removal questions that differ only in the space before the question mark.
    */
   public static final String QUESTION_REMOVE_2 = "?";
   public static final String QUESTION_REMOVE_NODE_2 = " ?";
   public static final String QUESTION_REMOVE_NODES_1 = 
      "Are you sure you want to remove ";
   public static final String QUESTION_REMOVE_NODES_2 = " nodes?";
   
   public static final String QUESTION_REMOVE_LINK_1 = 
      "Are you sure you want to remove ";
   public static final String QUESTION_REMOVE_LINK_2 = 
      "selected link?";
   public static final String QUESTION_REMOVE_LINKS_1 = 
      "Are you sure you want to remove ";
   public static final String QUESTION_REMOVE_LINKS_2 = 
      " links?";

   public static final String QUESTION_REMOVE_GRAPH_1 = 
      "Are you sure you want to remove graph \"";
   public static final String QUESTION_REMOVE_GRAPH_2 = 
      "\"?";
   public static final String QUESTION_REMOVE_GRAPHS_1 = 
      "Are you sure you want to remove ";
   public static final String QUESTION_REMOVE_GRAPHS_2 = 
      " graphs?";
   
   public static final String QUESTION_MERGE_NODES_1 = 
      "Are you sure you want to merge ";
   public static final String QUESTION_MERGE_NODES_2 = 
      " selected nodes?";
   

   
   /**
    * These go before and after a node reference to report a node whose graph is not loaded.
    */
   public static final String TEXT_ERROR_NODE_NOT_LOADED_1 = "Node ";
   public static final String TEXT_ERROR_NODE_NOT_LOADED_2 = " belongs to not loaded graph";
}
