// Stand-in for the Studio framework's controller interface.
package com.mc.ui.framework.controllers;

/** A controller mediates between model objects and their views. */
public interface Controller
{
	String getName();
}
