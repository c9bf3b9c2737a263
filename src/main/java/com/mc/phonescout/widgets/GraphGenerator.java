package com.mc.phonescout.widgets;

import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;

import java.awt.Point;

/**
 *  The interface that allows a widget to return a behavioral graph for 
 *  remote controlling of the emulator or the device.
 * 
 * 
 */
public interface GraphGenerator {
	/**
	 * Generate a graph node.
	 * @param parentGraph the parent graph to generate the graph on, never null
	 * @param location the location to place the start node of the graph
	 * @return the generated and added graph, never null
	 */
	Graph generateGraph(Graph parentGraph, Point location);
	
	/**
	 * Attempts to cancel the graph generation behavior. 
	 */
	void cancelGeneration();
	
	
	/**
	 * Get the start node of the generated graph.
	 * @return the start node or null if generateGraph has not been called
	 */
	GraphNode getStartNode();
	
	/**
	 * Add a graph generation listener.
	 * @param listener the graph generation listener or null to ignore
	 */
	void addListener(ProgressListener listener);
}
