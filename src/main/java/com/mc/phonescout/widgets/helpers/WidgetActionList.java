package com.mc.phonescout.widgets.helpers;

import com.mc.common.DataNode;

import java.util.Vector;

/**
 * Manages a list of widget actions.
 *
 */
public class WidgetActionList
{
	private final Vector<WidgetAction> m_widgetActionList;
	private boolean m_isSameForAll;
	
	/** Creates new instance */
	public WidgetActionList() {
		m_widgetActionList = new Vector<WidgetAction>();
		m_isSameForAll = false;
	}

	/**
	 * Return the widget action associated with the specified index.
	 * Null will be returned if non is specified for the same index.
	 * However, if action is the same for all then the only action
	 * associated with the zero index will be returned.
	 * 
	 * @param index index to associated action with
	 * @return the widget action, possibly null
	 * @exception IllegalArgumentException specified index is illegal
	 */
	public WidgetAction getWidgetAction(int index) {
		if (index < 0) throw new IllegalArgumentException("Invalid index: " + index);
		
		// When the action is the same for all, slot 0 answers every index, but only once the list
		// holds at least one slot.
		if (m_isSameForAll && m_widgetActionList.size() > 0) {
			return m_widgetActionList.get(0);
		} else if (index < m_widgetActionList.size()) {
			return m_widgetActionList.get(index);
		} else {
			return null;
		}
	}
	public boolean isSameForAll() { return m_isSameForAll; }
	public int getWidgetActionCount() {
		int count = 0;
		for (int i = 0; i < m_widgetActionList.size(); i++) {
			// This counts non-null slots, not the list size, which includes padding from
			// setWidgetAction.
			if (m_widgetActionList.get(i) != null) count ++;
		}
		return count;
	}

	/**
	 * Set the widget action for the specified index.
	 * 
	 * @param index index to associate action with
	 * @param widgetAction the action to be set, possible null
	 * @exception IllegalArgumentException specified index is illegal
	 */
	public void setWidgetAction(int index, WidgetAction widgetAction) {
		if (index < 0) throw new IllegalArgumentException("Invalid index: " + index);
		if (index >= m_widgetActionList.size()) {
			// The list grows to 2*index+1, leaving the new slots null. For example, setting index
			// 3 on an empty list gives size 7.
			m_widgetActionList.setSize(2*index + 1);
		}
		m_widgetActionList.setElementAt(widgetAction, index);
	}
	public void setIsSameForAll(boolean isSameForAll) { m_isSameForAll = isSameForAll; }

	public DataNode toDataNode(String objectName) {
		DataNode actionsNode = new DataNode("WidgetActionList", objectName);
		actionsNode.putBool("SameForAll", m_isSameForAll);
		for (int i = 0; i < m_widgetActionList.size(); i++) {
			// This goes through getWidgetAction. When the action is the same for all, slot 0's
			// action is therefore written under every index up to the current size.
			WidgetAction widgetAction = getWidgetAction(i);
			if (widgetAction != null) {
				DataNode widgetActionNode = widgetAction.toDataNode(String.valueOf(i));
				actionsNode.addChild(widgetActionNode);
			}
		}
		return actionsNode;
	}
	public static WidgetActionList fromDataNode(DataNode dataNode) {
		WidgetActionList result = new WidgetActionList();
		if (dataNode != null) {
			result.setIsSameForAll(dataNode.getBool("SameForAll"));
			DataNode[] pageNodes = dataNode.findChildren("WidgetAction");
			for (DataNode widgetActionNode : pageNodes) {
				// Child names are taken as the indices written by toDataNode. A non-numeric name
				// throws NumberFormatException.
				Integer actionIndex = Integer.parseInt(widgetActionNode.getName());
				result.setWidgetAction(actionIndex, WidgetAction.fromDataNode(widgetActionNode));
			}
		}
		return result;
	}
}
