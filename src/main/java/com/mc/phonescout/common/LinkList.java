/*
 * Wraps a list of links; a null list becomes a new empty list, and getLinks returns that same
 * list, so edits to it are shared.
 */
package com.mc.phonescout.common;

import com.mc.common.DataNode;

import java.util.ArrayList;
import java.util.List;

public class LinkList {
    
	private final List<LinkBase> m_links;
	
	public LinkList(List<LinkBase> links) {
		m_links = links != null ? links : new ArrayList<LinkBase>();
	}

	public List<LinkBase> getLinks() {
		return m_links;
	}
		
	public DataNode toDataNode() {
		return null;
	}
	
	public static LinkList fromDataNode(DataNode dataNode) {
		return null;
	}
}
