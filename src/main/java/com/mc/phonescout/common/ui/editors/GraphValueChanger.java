/*
 * Lets the user pick a graph from every graph returned through the data access, sorted by name,
 * and stores the chosen graph's ID. The constructor preselects the current ID. If the current
 * value is missing or not positive, it uses the last ID confirmed in any graph editor, kept in a
 * static counter shared by all instances. validateAndChange writes the ID and updates that shared
 * value.
 */
package com.mc.phonescout.common.ui.editors;

import com.mc.common.resource.Messages;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.helpers.GraphHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class GraphValueChanger implements ValueChanger
{
	/**
	 * Static and atomic, so every graph editor in the process reads and writes one remembered ID.
	 */
	private static AtomicInteger	s_lastSelection	= new AtomicInteger(0);
	protected JComboBox				m_graphCombobox;
	protected boolean				m_required;

	public GraphValueChanger(final boolean required, final DataAccess dataAccess)
	{
		m_required = required;
		final Vector<Graph> graphs = new Vector<Graph>(GraphHelper.getAllGraphs(dataAccess));
		// Sorting by name fixes the list order, and therefore the indexes the search loop below
		// records.
		Collections.sort(graphs, new Comparator<Graph>()
		{
			@Override
			public int compare(final Graph o1, final Graph o2)
			{

				return o1.getName().compareTo(o2.getName());
			}
		});

		final int currentValue = getValue() != null ? getValue() : 0;
		Integer selectedIndex = -1;
		// A current value that is unset, zero or below means none is set, so the last graph
		// confirmed in any editor is preselected.
		final Integer selectedGraphId = currentValue > 0 ? currentValue : s_lastSelection.get();
		int count = 0;
		// Finds the graph's position in the sorted list; if several graphs share the ID, the last
		// one wins. Example: last confirmed ID 7 and no current value, so the graph with ID 7 is
		// selected.
		for (final Graph graph : graphs)
		{
			if (graph.getID() == selectedGraphId)
			{
				selectedIndex = count;
			}
			count++;
		}

		m_graphCombobox = new JComboBox(graphs);
		// With no match, no index is set, and a combo built from a non-empty vector keeps its
		// first graph selected.
		if (selectedIndex >= 0)
		{
			m_graphCombobox.setSelectedIndex(selectedIndex);
		}
		m_graphCombobox.setEditable(false);
	}

	@Override
	public JComponent getComponent()
	{
		return m_graphCombobox;
	}

	@Override
	public boolean isRequired()
	{
		return m_required;
	}

	@Override
	public String validateAndChange()
	{
		// Fails only when nothing is selected, which can happen when there are no graphs at all.
		if (m_graphCombobox.getSelectedIndex() < 0 || m_graphCombobox.getSelectedItem() == null)
		{
			return Messages.MSG_COMPONENT_NO_VALUE_PROVIDED;
		}
		else
		{
			final int selectedGraphId = ((Graph) m_graphCombobox.getSelectedItem()).getID();
			setValue(selectedGraphId);
			// Remembered only after a successful confirm, so browsing the list without confirming
			// does not change the next default.
			s_lastSelection.set(selectedGraphId);
		}

		return null;
	}

	@Override
	public void addChangeListener(final ChangeListener changeListener)
	{

		m_graphCombobox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				changeListener.stateChanged(new ChangeEvent(m_graphCombobox));
			}
		});

	}

	protected abstract void setValue(Integer value);

	protected abstract Integer getValue();
}
