/*
 * Tree of tutorial graphs that turns gestures on a selected tutorial node into calls on one action
 * listener. A double-click or Enter asks to load the graph, and Delete asks to remove it.
 * Selections that are not TutorialWrapper objects are ignored. fireGraphDeviceChanged is not tied
 * to any gesture and just forwards a device change for callers. With no listener set, every fire
 * method does nothing.
 */
package com.mc.phonescout.tutorial.ui;

import com.mc.classic.ui.components.trees.TreeMouse;
import com.mc.obmodel.Graph;
import com.mc.phonescout.tutorial.ui.tree.RootWrapper;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.trees.TreeBase;
import com.mc.ui.framework.components.trees.TreeObject;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TutorialTree extends TreeBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only one listener is held; setSelectionListener replaces any earlier one.
	 */
	private TutorialTreeActionListener m_selectionListener;
	
	public interface TutorialTreeActionListener {
		
		void graphLoadRequested(Graph graph);
		
		void graphRemoveRequested(Graph graph);
		
		void graphDeviceChanged(Graph graph);
	}
	
	public TutorialTree(MainFrame mainFrame, RootWrapper rootOWrapper) {
		super(rootOWrapper, false);
		
		// The shared TreeMouse handler is added before this tree's own mouse listener.
		addMouseListener(new TreeMouse(this, mainFrame));
		setBorder(UIDefines.INSET_EMPTY_BORDER);
		
		MouseListener mouseListener = new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				
				TutorialWrapper selectedGraphWrapper = getSelectedGraphWrapper();
				
				if(selectedGraphWrapper != null) {
					// Load fires on the press that has click count 2; single clicks do nothing
					// here.
					if(e.getClickCount() == 2) {
						fireGraphLoadRequested(selectedGraphWrapper);
					}
				}
			}
		};
		
		addMouseListener(mouseListener);
		
		KeyListener keyListener = new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {

				TutorialWrapper selectedGraphWrapper = getSelectedGraphWrapper();

				if(selectedGraphWrapper != null) {
					if(e.getKeyCode() == KeyEvent.VK_ENTER) {
						fireGraphLoadRequested(selectedGraphWrapper);

					} else if(e.getKeyCode() == KeyEvent.VK_DELETE) {
						fireGraphRemoveRequested(selectedGraphWrapper);
					}
				}
			}
		};
		
		addKeyListener(keyListener);
	}
	
	public void setSelectionListener(TutorialTreeActionListener listener) {
		m_selectionListener = listener;
	}
	
	public void fireGraphDeviceChanged(Graph graph) {
		if(m_selectionListener != null) {
			m_selectionListener.graphDeviceChanged(graph);
		}
	}
	
	public void fireGraphLoadRequested(TutorialWrapper graph) {
		if(m_selectionListener != null) {
			// The wrapper's data object is cast to Graph before being passed on.
			m_selectionListener.graphLoadRequested((Graph)graph.getDataObject());
		}
	}
	
	public void fireGraphRemoveRequested(TutorialWrapper graph) {
		if(m_selectionListener != null) {
			m_selectionListener.graphRemoveRequested((Graph)graph.getDataObject());
		}
	}
	
	private TutorialWrapper getSelectedGraphWrapper() {
		TreeObject selectedObject = getSelectedNode();
		TutorialWrapper selectedGraphWrapper = null;
		
		// Returns null when nothing is selected or when the selected node is not a tutorial
		// wrapper.
		if((selectedObject != null) && selectedObject instanceof TutorialWrapper) {
			selectedGraphWrapper = (TutorialWrapper)selectedObject;
		}
		
		return selectedGraphWrapper;
	}
}
