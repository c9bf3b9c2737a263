/*
 * Builds a floating palette of the current customer's widgets, with one box per widget category
 * stacked in a StackedBox. initWidgets groups the WidgetManager's widgets by category, the
 * constructor orders the categories alphabetically and adds "Other" last, and addWidgetsToPanel
 * lays out each group on a grid COLUMNS wide. The position is restored from FreeNavConfiguration
 * on display and saved to it on hide, and ctrl 2 toggles the palette.
 */
package com.mc.phonescout.freenav.ui.panels;

import com.mc.common.resource.Messages;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.actions.TogglePanel;
import com.mc.phonescout.freenav.ui.jgo.AbstractWidgetArea;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.WidgetManager;
import com.mc.studio.components.swingx.pane.StackedBox;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class WidgetsPanel extends DialogBase implements FloatingPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Number of grid columns in each category area, also used to compute the area's pixel width.
     */
    private static final int COLUMNS = 4;
    private static final FreeNavConfiguration s_configuration = FreeNavConfiguration.getInstance();

    private final FreeNavContext m_context;
    private final StackedBox m_stackedBox;

    public WidgetsPanel(FreeNavContext freeNavContext) {
        super(freeNavContext.getMainFrame(), Messages.MSG_COMPONENT_WIDGETS, false);
        m_context = freeNavContext;

        initActions();

        m_stackedBox = new StackedBox();
        m_stackedBox.setBackgroundColor(UIDefines.COLOR_PANEL_BACKGROUND);
        m_stackedBox.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
        m_stackedBox.setSeparatorColor(Color.BLACK);

        Map<String, List<AbstractWidget>> widgets = initWidgets();
        List<String> widgetCategories = new ArrayList<String>(widgets.size());
        widgetCategories.addAll(widgets.keySet());
        // The map is a HashMap with no fixed iteration order, so the names are sorted to give the
        // boxes a stable alphabetical order.
        Collections.sort(widgetCategories);

        for (String categoryName : widgetCategories) {
            // Widgets with a null category are never shown, and "Other" is held back so that it
            // becomes the last box. If no widget has that category, get returns null and
            // addWidgetsToPanel adds nothing.
            if (categoryName == null || categoryName.equals("Other")) {
                continue;
            }
            addWidgetsToPanel(categoryName, widgets.get(categoryName));
        }

        addWidgetsToPanel("Other", widgets.get("Other"));

        this.setLayout(new BorderLayout());
        this.add(m_stackedBox, BorderLayout.CENTER);
    }

    @Override
    public void dispose() {
        // Closing only hides the palette and saves its location.
        this.hidePanel();
    }

    @Override
    public void displayPanel() {
        this.setLocation(s_configuration.getWidgetPanelLocation());
        this.setVisible(true);
        this.pack();
    }

    @Override
    public void hidePanel() {
        s_configuration.updateWidgetPanelLocation(this.getLocation());
        this.setVisible(false);
    }

    @Override
    public String getPanelName() {
        return Messages.MSG_COMPONENT_WIDGETS;
    }

    private void addWidgetsToPanel(String categoryName, final List<AbstractWidget> widgets) {
        if (widgets == null || widgets.isEmpty()) {
            return;
        }

        AbstractWidgetArea widgetArea = new AbstractWidgetArea();
        int row = 0;
        int col = 0;

        for (AbstractWidget widget : widgets) {
            // col is read before it is incremented, so widgets fill each row left to right in list
            // order and wrap after COLUMNS of them.
            widgetArea.addAbstractWidget(widget, col++, row);
            if (col >= COLUMNS) {
                col = 0;
                row++;
            }
        }

        // The layer is made unmodifiable only after every widget of the category has been added.
        widgetArea.getDocument().getDefaultLayer().setModifiable(false);

        int width = (55 * COLUMNS + 5);
        // The size allows 55 pixels per row and column plus 5. A partly filled last row leaves col
        // non-zero and still counts as a row. Six widgets end at row 1, col 2, giving 2 rows and a
        // height of 115. Eight widgets end at row 2, col 0, giving the same 115. The width is
        // always 225.
        int height = (55 * (col == 0 ? row : row + 1) + 5);
        widgetArea.setSize(width, height);
        widgetArea.setPreferredSize(new Dimension(width, height));

        m_stackedBox.addBox(categoryName, widgetArea);
    }

    private Map<String, List<AbstractWidget>> initWidgets() {
        WidgetManager widgetManager = new WidgetManager(m_context.getDataAccess().getCustomer());
        List<AbstractWidget> widgets = widgetManager.getAbstractWidgets();
        Map<String, List<AbstractWidget>> widgetsByCategory = new HashMap<String, List<AbstractWidget>>();

        List<AbstractWidget> widgetCollection;

        for (AbstractWidget widget : widgets) {
            String category = widget.getWidgetCategory();
            // Get-or-create: the first widget of each category gets a new list. Categories compare
            // by equals, and null is a valid HashMap key, so null-category widgets are grouped
            // too.
            widgetCollection = widgetsByCategory.get(category);

            if (widgetCollection == null) {
                widgetCollection = new ArrayList<AbstractWidget>();
            }

            widgetCollection.add(widget);
            widgetsByCategory.put(category, widgetCollection);
        }

        return widgetsByCategory;
    }

    /**
     * ctrl 2 is bound in the root pane's window input map. The input map and action map share the
     * action.toString() key.
     */
    private void initActions() {
        TogglePanel action = new TogglePanel(this, this);

        JComponent content = this.getRootPane();
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl 2"), action.toString());
        content.getActionMap().put(action.toString(), action);
    }
}
