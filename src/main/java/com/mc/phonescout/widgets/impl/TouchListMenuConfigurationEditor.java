/*
 * Builds the editing panel for the touch list menu configuration: after the list menu editor sets
 * up its own fields, the constructor adds three more, each an anonymous value changer bound to one
 * property of the configuration passed in. Changes are written straight to that object, whose
 * values TouchListMenu's graph generator later reads.
 */
package com.mc.phonescout.widgets.impl;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.ui.editors.BooleanValueChanger;
import com.mc.phonescout.common.ui.editors.VKeyValueChanger;
import com.mc.phonescout.common.ui.editors.ValueChanger;
import com.mc.phonescout.widgets.helpers.PaginatedRectangleList;
import com.mc.phonescout.widgets.helpers.editors.TouchscreenMaskValueChanger;
import com.mc.studio.MainFrame;

/**
 * Configuration Editor for Touch List Menu widget.
 */
class TouchListMenuConfigurationEditor extends ListMenuConfigurationEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param configuration a widget configuration object, or <code>null</code>
	 * @param mainFrame a MainFrame reference
	 * @param device a Device (for browsing images)
	 * @param displayMode editor display mode, see {@link WidgetConfigurationEditor}
	 */
	public TouchListMenuConfigurationEditor(TouchListMenuConfiguration configuration, MainFrame mainFrame, DeviceIF device, int displayMode) {
		super(configuration, mainFrame, device, displayMode);

		// PaginatedLinkMask
		ValueChanger PaginatedLinkMaskValueChanger = new TouchscreenMaskValueChanger(true, m_deviceIF, configuration) {
			@Override
			public void setValue(PaginatedRectangleList newValue) {
				// In TouchListGraphGenerator, the rectangle at page 0, index i of this mask
				// becomes the touch key for the i-th menu node; an index with no rectangle gets no
				// touch links.
				configuration.setPaginatedLinkMask(newValue);
			}
			@Override
			public String getFieldName() {
				return "PaginatedLinkMask";
			}
			@Override
			public PaginatedRectangleList getValue() {
				return configuration.getPaginatedLinkMask();
			}
		};
		addField(Messages.MSG_COMPONENT_LINK_MASK_2, PaginatedLinkMaskValueChanger);

		// NewNodeOnTouch
		ValueChanger NewNodeOnTouchValueChanger = new BooleanValueChanger(true) {
			@Override
			public void setValue(Boolean newValue) {
				// When true, the graph generator adds a new target node beside each menu item and
				// links into it; false or null links menu items to one another instead.
				configuration.setNewNodeOnTouch(newValue);
			}
			@Override
			public String getFieldName() {
				return "NewNodeOnTouch";
			}
			@Override
			public Boolean getValue() {
				return configuration.getNewNodeOnTouch();
			}
		};
		addField(Messages.MSG_COMPONENT_CREATE_NEW_NODE_ON_TOUCH_2, NewNodeOnTouchValueChanger);

		// StepInKey
		ValueChanger StepInKeyValueChanger = new VKeyValueChanger(false, m_deviceIF) {
			@Override
			public void setValue(String newValue) {
				// A null or empty step-in key means the graph generator creates no step-in links.
				configuration.setStepInKey(newValue);
			}
			@Override
			public String getFieldName() {
				return "StepInKey";
			}
			@Override
			public String getValue() {
				return configuration.getStepInKey();
			}
		};
		addField(Messages.MSG_COMPONENT_STEP_IN_KEY_2, StepInKeyValueChanger);

		// Runs after the last addField, so all three touch fields are registered when it runs.
		refreshPanel();
	}
}
