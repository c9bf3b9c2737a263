/*
 * Shows a dialog that edits four tutorial settings held by the shared TutorialConfiguration
 * instance: frame rate, touch-screen area radius, preview image size and whether parking is
 * enabled. The constructor builds a toolbar and a form whose controls are preloaded from the
 * configuration, then packs and shows the dialog. OK writes every control back through
 * commitChanges and then asks the tutorial graph controller, if there is one, to refresh its
 * views. Cancel only disposes, so nothing is written. Radius and image size appear as three coarse
 * choices, so stored numbers are bucketed on load and replaced by fixed numbers on commit.
 */
package com.mc.phonescout.tutorial.ui.dialogs;

import com.mc.phonescout.common.ui.DefaultToolbar;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class PreferencesDialog extends DialogBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Fetched once for the class. The dialog reads its initial values from this instance and
	 * writes changes back to it, so any code holding the same instance sees them after OK.
	 */
	private static final TutorialConfiguration s_configuration = TutorialConfiguration.getInstance();

	/**
	 * Kept only so commitChanges can reach the graph controller for the view refresh.
	 */
	private final TutorialContext m_context;
	
	// controls
	private JSpinner m_fpsSpinner;
	/**
	 * The combo boxes hold display strings, not numbers; commitChanges matches the selected string
	 * to turn it back into a value.
	 */
	private JComboBox m_touchRadiusCombo;
	private JComboBox m_imageSizeCombo;
	private JComboBox m_enableParkingCombo;	
	
	public PreferencesDialog(TutorialContext context) {
		super(context.getMainFrame(), TutorialUIDefines.TITLE_PREFERENCES, true);
		
		m_context = context;
        // create actions
        ActionListener okActionListener =new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
        		// OK stores every control, including ones the user never touched, so a bucketed
        		// value can be rewritten to its fixed number (see commitChanges).
        		commitChanges();
        		dispose();		
            }
        };
		
        ActionListener cancelActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	// nothing to do (cancel)
            	dispose();
            }
        };        
        
        // toolbar
        DefaultToolbar toolBar = new DefaultToolbar(okActionListener, cancelActionListener);
        
		// create panel
		JPanel preferencesPanel = createPreferencesPanel();
				
		// construct the main panel
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(toolBar, BorderLayout.NORTH);
		mainPanel.add(preferencesPanel, BorderLayout.CENTER);
		
		// put into container
		add(mainPanel);
		
		// Packing while the dialog is resizable and only then locking it leaves the dialog at its
		// packed size, and the user cannot resize it afterwards.
		setResizable(true);
		pack();
		setResizable(false);
		
		// The position is fixed, unlike the link editor, which reopens where it was last closed.
		setLocation(new Point(100, 100));		
		setVisible(true);
	}

	private JPanel createPreferencesPanel() {
		// -------------- FPS ------------------		
		JLabel fpsLabel = new JLabel();
		fpsLabel.setText(TutorialUIDefines.TEXT_FRAME_RATE);
		fpsLabel.setToolTipText(TutorialUIDefines.TOOLTIP_FRAME_RATE);
		
		// The range is 1 to 100 in steps of 1. SpinnerNumberModel throws IllegalArgumentException
		// when the initial value lies outside its bounds, so the stored frame rate must be within
		// that range.
		SpinnerModel spinnerModel = new SpinnerNumberModel(s_configuration.getFrameRate(), 1,100,1);
		m_fpsSpinner = new JSpinner(spinnerModel);
		m_fpsSpinner.setToolTipText(TutorialUIDefines.TOOLTIP_FRAME_RATE);
		
		// -------------- touch radius ------------------
		JLabel touchRadiusLabel = new JLabel();
		touchRadiusLabel.setText(TutorialUIDefines.TEXT_TOUCH_RADIUS);
		touchRadiusLabel.setToolTipText(TutorialUIDefines.TOOLTIP_TOUCH_RADIUS);

		// create items
		Vector<String> touchRadiusValues = new Vector(3);
		// The touch radius reuses the three image-size labels as its choices.
		touchRadiusValues.add(TutorialUIDefines.TEXT_IMAGE_SIZE_SMALL);
		touchRadiusValues.add(TutorialUIDefines.TEXT_IMAGE_SIZE_MEDIUM);
		touchRadiusValues.add(TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE);
		
		// get current value
		int currentRadius = s_configuration.getTouchscreedAreaRadius();
		String touchRadiusValue;
		// Bucketing: below 15 is Small, exactly 15 is Medium, anything above is Large. Example: a
		// stored radius of 12 shows Small, and because commit maps Small to 10, pressing OK stores
		// 10 even if this combo is left alone.
		if (currentRadius< 15) {
			touchRadiusValue = TutorialUIDefines.TEXT_IMAGE_SIZE_SMALL;
		} else if (currentRadius == 15) {
			touchRadiusValue = TutorialUIDefines.TEXT_IMAGE_SIZE_MEDIUM;
		} else {
			touchRadiusValue = TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE;			
		}		

		m_touchRadiusCombo = new JComboBox(touchRadiusValues);
		m_touchRadiusCombo.setToolTipText(TutorialUIDefines.TOOLTIP_TOUCH_RADIUS);
		// The chosen string is always one of the three items just added, so exactly one entry ends
		// up selected.
		m_touchRadiusCombo.setSelectedItem(touchRadiusValue);

		
		// ---------------- image size -----------------------
		JLabel imageSizeLabel = new JLabel();
		imageSizeLabel.setText(TutorialUIDefines.TEXT_IMAGE_SIZE);
		imageSizeLabel.setToolTipText(TutorialUIDefines.TOOLTIP_IMAGE_SIZE);
		
		// create items
		Vector<String> previewImageSizeValues = new Vector(3);
		previewImageSizeValues.add(TutorialUIDefines.TEXT_IMAGE_SIZE_SMALL);
		previewImageSizeValues.add(TutorialUIDefines.TEXT_IMAGE_SIZE_MEDIUM);
		previewImageSizeValues.add(TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE);
		
		// get current value
		int currentImageWidth = s_configuration.getPreviewImageWidth();
		String imageSizeValue;
		// Same bucketing around a width of 200. Example: a stored width of 320 shows Large and is
		// committed as 400.
		if (currentImageWidth< 200) {
			imageSizeValue = TutorialUIDefines.TEXT_IMAGE_SIZE_SMALL;
		} else if (currentImageWidth == 200) {
			imageSizeValue = TutorialUIDefines.TEXT_IMAGE_SIZE_MEDIUM;
		} else {
			imageSizeValue = TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE;			
		}		

		m_imageSizeCombo = new JComboBox(previewImageSizeValues);
		m_imageSizeCombo.setToolTipText(TutorialUIDefines.TOOLTIP_IMAGE_SIZE);
		m_imageSizeCombo.setSelectedItem(imageSizeValue);

		// ------------- parking lot ----------------
		// create label
		JLabel parkingLabel = new JLabel();
		parkingLabel.setText(TutorialUIDefines.TEXT_PARKING_ENABLED);
		parkingLabel.setToolTipText(TutorialUIDefines.TOOLTIP_ENABLE_PARKING_LOT);

		
		// get data
		Vector<String> parkingLotValues = new Vector(2);
		// Order matters: commitChanges treats index 0 as enabled, and index 0 is TEXT_ENABLED
		// because it is added first.
		parkingLotValues.add(TutorialUIDefines.TEXT_ENABLED);
		parkingLotValues.add(TutorialUIDefines.TEXT_DISABLED);
		
		String parkingLotValue = s_configuration.isParkingEnabled() ? TutorialUIDefines.TEXT_ENABLED
				: TutorialUIDefines.TEXT_DISABLED;

		m_enableParkingCombo = new JComboBox(parkingLotValues);
		m_enableParkingCombo.setToolTipText(TutorialUIDefines.TOOLTIP_ENABLE_PARKING_LOT);
		m_enableParkingCombo.setSelectedItem(parkingLotValue);

		
		// ---------------- construct the main panel --------------------------------------
		double labelSize = TableLayout.PREFERRED;
		double spaceSize = 5;
		double controlSize = TableLayout.PREFERRED;
		
		// Three columns (label, 5-pixel gap, control) and seven rows, with the odd rows acting as
		// 10-pixel spacers. The "column,row" strings below therefore use only columns 0 and 2 and
		// rows 0, 2, 4 and 6.
		JPanel mainPanel = new JPanel(new TableLayout(
				new double[] {labelSize, spaceSize, controlSize}, // Columns
				new double[] {TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED})); // Rows
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		mainPanel.add(fpsLabel, "0,0");
		mainPanel.add(m_fpsSpinner, "2,0");		
		mainPanel.add(touchRadiusLabel, "0,2");
		mainPanel.add(m_touchRadiusCombo, "2,2");
		mainPanel.add(imageSizeLabel, "0,4");
		mainPanel.add(m_imageSizeCombo, "2,4");
		mainPanel.add(parkingLabel, "0,6");
		mainPanel.add(m_enableParkingCombo, "2,6");

		return mainPanel;
	}	
	
	/**
	 * Writes all four settings unconditionally and then refreshes the views. The spinner value is
	 * cast to Integer because the model was built from int arguments. Each combo string is mapped
	 * back to a number by comparing it with the display texts, and Medium is the fallthrough
	 * branch.
	 */
	private void commitChanges() {
		// frame rate
		s_configuration.updateFrameRate(((Integer)m_fpsSpinner.getValue()).intValue());
		
		// touch radius
		int newTouchRadius;
		String selectedTouchRadiusString = (String)m_touchRadiusCombo.getSelectedItem();
		// Small maps to 10 and Large to 30. Any other text, which here can only be Medium, gives
		// 15.
		if (selectedTouchRadiusString.equals(TutorialUIDefines.TEXT_IMAGE_SIZE_SMALL)) {
			newTouchRadius = 10;
		} else if (selectedTouchRadiusString.equals(TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE)) {
			newTouchRadius = 30;
		} else {
			newTouchRadius = 15;
		}
		s_configuration.updateTouchscreedAreaRadius(newTouchRadius);

		// image size
		int newImageSize;
		String selectedImageSizeString = (String)m_imageSizeCombo.getSelectedItem();
		// Small maps to 150 and Large to 400; otherwise the size is 200. The same number is passed
		// as both the width and the height arguments.
		if (selectedImageSizeString.equals(TutorialUIDefines.TEXT_IMAGE_SIZE_SMALL)) {
			newImageSize = 150;
		} else if (selectedImageSizeString.equals(TutorialUIDefines.TEXT_IMAGE_SIZE_LARGE)) {
			newImageSize = 400;
		} else {
			newImageSize = 200;
		}
		s_configuration.updatePreviewImageSize(newImageSize, newImageSize);		

		// parking
		s_configuration.updateParkingEnabled(m_enableParkingCombo.getSelectedIndex() == 0);
		
		// refresh the graph views
		TutorialGraphController tutorialGraphController = m_context.getTutorialGraphController();
		// A null controller only skips the refresh; the settings have already been stored by this
		// point.
		if (tutorialGraphController != null) {
			tutorialGraphController.refreshViews();
		}
	}
}
