/*
 * Shows frame thumbnails in a horizontally scrolling strip, fifty frames per page, with previous
 * and next buttons and a position label under it, and keeps the set of frames the user picks with
 * the mouse. The constructor and setFrames copy the frame array and work out the page count, and
 * every page change goes through refreshFrames. That method clears the selection, builds one
 * ImagePreview per frame of the page into m_imagePanels, and starts a background task that loads
 * the images. Loaded images are applied on the event thread only while m_imagePanels is still the
 * same array, so a task for an old page leaves the new page alone.
 */
package com.mc.phonescout.common.ui;

import com.mc.common.cache.ImageCache;
import com.mc.common.resource.Messages;
import com.mc.common.util.ImageSizeHelper;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.ui.framework.Context;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.deprecated.VerticalLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ListFramesPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each mask holds a button bit and the Shift bit, and the mouse listener requires every bit of
	 * the mask to be set on release.
	 */
	private static final int LEFT_MOUSE_SHIFT_MASK = MouseEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK;
	private static final int RIGHT_MOUSE_SHIFT_MASK = MouseEvent.BUTTON3_MASK | InputEvent.SHIFT_MASK;

	/**
	 * Frames per page, used for the page count, for each page's start offset and for the label
	 * range.
	 */
	private static final int PAGE_SIZE = 50;

	private final Context m_context;
	/**
	 * Private copy of the caller's array, never null; an empty array stands for no frames.
	 */
	private GraphMediaFrame[] m_frames;
	private int m_frameWidth;
	private int m_frameHeight;
	private Icon m_noImageIcon;
	/**
	 * Zero-based index of the page on screen, always below m_totalPages.
	 */
	private int m_page;
	private int m_totalPages;
	/**
	 * One preview per frame of the current page, indexed by position within the page;
	 * refreshImagesPanel replaces the whole array, and loadImages uses its identity to spot a page
	 * change.
	 */
	private ImagePreview[] m_imagePanels;
	
	/**
	 * Page shown by the last refresh; setFrames returns to it, clamped to the new page count.
	 */
	private int m_lastPage = 0;
	/**
	 * Holds frames of the current page only, because every refresh clears it.
	 */
	private Set<GraphMediaFrame> m_selectedFrames = new HashSet<GraphMediaFrame>();
	
	private final JLabel m_currentPositionLbl = new JLabel();
	private final JPanel m_imagesPanel = new JPanel();
	private final JPanel m_bottomPanel = new JPanel();
	private final JScrollPane m_imagesScroll = new JScrollPane();
	private final JButton m_previousButton = new JButton();
	private final JButton m_nextButton = new JButton();


	/**
	 * 
	 * @param images
	 * @param imageWidth
	 * @param imageHeight
	 * @param context
	 */
	public ListFramesPanel(GraphMediaFrame[] images, int imageWidth, int imageHeight, Context context)
	{
		this(images, imageWidth, imageHeight, null, context);
	}

	/**
	 * 
	 * @param frames
	 * @param imageWidth
	 * @param imageHeight
	 * @param noImageIcon icon to display when an image is not available yet
	 * @param context
	 */
	public ListFramesPanel(GraphMediaFrame[] frames, int imageWidth, int imageHeight, Icon noImageIcon, Context context)
	{
		m_context = context;
		
		if (frames != null && frames.length > 0)
		{
			// Copied so that later changes to the caller's array cannot change what the pages
			// show.
			m_frames = new GraphMediaFrame[frames.length];
			System.arraycopy(frames, 0, m_frames, 0, frames.length);
		}
		else m_frames = new GraphMediaFrame[0];
		
		m_page = 0;
		// Always at least 1. For example, 0 or 49 frames give 1 page, and 100 frames give 2 pages.
		m_totalPages = Math.max(1, (m_frames.length + PAGE_SIZE - 1) / PAGE_SIZE);
		m_frameWidth = imageWidth;
		m_frameHeight = imageHeight;
		m_noImageIcon = noImageIcon;

		m_imagesPanel.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);

		this.m_currentPositionLbl.setAlignmentX(0.5f);
		this.m_currentPositionLbl.setAlignmentY(0.5f);
		
		m_imagesScroll.setWheelScrollingEnabled(true);
		// One scroll unit moves half a frame; for example, frames 120 pixels wide scroll 60 pixels
		// per unit.
		m_imagesScroll.getHorizontalScrollBar().setUnitIncrement(m_frameWidth / 2);

		// 5: Maximum number, where the pane should be resizable to fitting all pictures
		// It is useless to use a smaller number, when we are using a horizontal scroll!
		if (m_frames.length < 5)
             m_imagesScroll.setPreferredSize(new Dimension((m_frames.length + 1) * m_frameWidth, m_frameHeight + 50)); //scroll bar fixed to 50 whatever the size of m_frameHeight
         else m_imagesScroll.setPreferredSize(new Dimension(5 * m_frameWidth, m_frameHeight + 50)); //scroll bar fixed to 50 whatever the size of m_frameHeight

        this.setLayout(new VerticalLayout(10));

		m_previousButton.setIcon(new ImageIcon(UIDefines.IMG_ARROW_LEFT));
		m_previousButton.setText(Messages.MSG_COMPONENT_PREVIOUS_2);
		m_previousButton.setHorizontalAlignment(SwingConstants.LEFT);
		// m_page is 0 at this point, so the previous button starts disabled.
		m_previousButton.setEnabled(m_page > 0);
		m_previousButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		m_nextButton.setIcon(new ImageIcon(UIDefines.IMG_ARROW_RIGHT));
		m_nextButton.setText(Messages.MSG_COMPONENT_NEXT);
		m_nextButton.setHorizontalAlignment(SwingConstants.RIGHT);
		m_nextButton.setEnabled(m_page < m_totalPages);
		m_nextButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		m_previousButton.addActionListener(new java.awt.event.ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Both button handlers move one page, keep the two enable states in step, then
				// rebuild the page and scroll back to its start; for example, with 3 pages, going
				// from page 1 to page 2 disables next.
				if (m_page > 0)
				{
					m_page--;
					m_previousButton.setEnabled(m_page > 0);
					m_nextButton.setEnabled(m_page < (m_totalPages - 1));

					refreshFrames();
					scrollToPosition(0);
				}
			}
		});
		
		m_nextButton.addActionListener(new java.awt.event.ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (m_page < m_totalPages - 1)
				{
					m_page++;
					m_nextButton.setEnabled(m_page < (m_totalPages - 1));
					m_previousButton.setEnabled(m_page > 0);

					refreshFrames();
					scrollToPosition(0);
				}
			}
		});

		m_bottomPanel.setLayout(new BoxLayout(m_bottomPanel, BoxLayout.X_AXIS));

		m_bottomPanel.add(m_previousButton);
		m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		m_bottomPanel.add(m_currentPositionLbl);
		m_bottomPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		m_bottomPanel.add(m_nextButton);
		m_bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
		// The paging bar is shown only when there is more than one page, which means more than 50
		// frames.
		m_bottomPanel.setVisible(m_totalPages > 1);
		
		JPanel bottomPanelFrame = new JPanel();
		bottomPanelFrame.setBorder(BorderFactory.createEtchedBorder());
		bottomPanelFrame.add(m_bottomPanel);
		
		// The images panel becomes the viewport's view; the height is fixed to the frame height
		// plus 50, so no vertical bar is needed.
		m_imagesScroll.getViewport().add(m_imagesPanel, null);
		m_imagesScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		m_imagesScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// Builds the first page after all child components are set up, since the rebuild fills
		// m_imagesPanel and the label.
		refreshFrames();
		
		this.add(m_imagesScroll);
		this.add(m_bottomPanel);
	}

	/**
	 * Returns the live set rather than a copy; it is emptied on each page change and on setFrames.
	 */
	public Set<GraphMediaFrame> getSelectedFrames()
	{
		return m_selectedFrames;
	}
	
	/**
	 * Runs markAllSelected from index 0 upward, so each call selects frame i and then stops at
	 * frame i-1, which is already selected; for example, with 3 unselected frames, i=0 selects 0
	 * and i=1 selects 1 and stops at 0.
	 */
	public void selectAll()
	{
		for(int i = 0; i < m_imagePanels.length; i++)
		{
			markAllSelected(i, true);
		}
	}
	
	/**
	 * 
	 * @param frame
	 * @return 0 if frame is not found. Calculation may be undefined if the frame is not unique.
	 */
	public int getFramePosition(GraphMediaFrame frame)
	{
		// Matches by identity (==), starting from the first frame of the current page, and returns
		// the pixel offset from the page start; for example, on page 1 with 100-pixel frames, the
		// frame at index 53 gives (53-50)*100 = 300.
		int offset = PAGE_SIZE * m_page;
		for (int i = offset; i < m_frames.length; i++)
		{
			if (m_frames[i] == frame)
			{
				return ((i - offset)* m_frameWidth);
			}
		}
		return 0;
	}

	public void scrollToPosition(int position)
	{
		// The requested position is capped at the scroll bar's maximum.
		m_imagesScroll.getHorizontalScrollBar().setValue(
			Math.min(position, m_imagesScroll.getHorizontalScrollBar().getMaximum()));
	}

	/**
	 * Set new frames and refresh the current page.
	 * @param newFrames
	 */
	public void setFrames(GraphMediaFrame[] newFrames)
	{
		// Sets a copy of the array.
		if (newFrames != null && newFrames.length > 0)
		{
			m_frames = new GraphMediaFrame[newFrames.length];
			System.arraycopy(newFrames, 0, m_frames, 0, newFrames.length);
		}
		else m_frames = new GraphMediaFrame[0];

		// For example, if the user was on page 3 and the new array has 120 frames, there are 3
		// pages and page 2 is shown.
		m_totalPages = Math.max(1, (m_frames.length + PAGE_SIZE - 1) / PAGE_SIZE);
		m_page = Math.min(m_totalPages - 1, m_lastPage);
		m_previousButton.setEnabled(m_page > 0);
		m_nextButton.setEnabled(m_page < (m_totalPages - 1));
		m_bottomPanel.setVisible(m_totalPages > 1);
		
		refreshFrames();
	}
	

	/**
	 * Clears and refreshes the frames within the current page.
	 */
	private void refreshFrames()
	{
		// The old cursor is restored in the finally block, so an exception during the rebuild does
		// not leave the wait cursor in place.
		final Cursor oldCursor = this.getCursor();
		
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			m_imagesPanel.removeAll();
			// The selection is cleared because the previews that carry the selected flags are
			// about to be discarded.
			m_selectedFrames.clear();
			// Saved so that setFrames can come back to this page.
			m_lastPage = m_page;
						
			// Load current page.
			// This one gets the images in chunks of up to PAGE_SIZE.
			
			final int pageLength = Math.min(PAGE_SIZE, m_frames.length - (m_page * PAGE_SIZE));
			// The last page may be short or empty. For example, page 2 of 120 frames copies 20,
			// and page 0 of no frames copies 0.
			final GraphMediaFrame[] framesToDisplay = new GraphMediaFrame[pageLength];
			// The page starts at m_page*PAGE_SIZE; for example, page 1 starts at index 50.
			System.arraycopy(m_frames, (m_page * PAGE_SIZE), framesToDisplay, 0, pageLength);
			refreshImagesPanel(framesToDisplay);

			updateLabelText();
		}
		finally
		{
			setCursor(oldCursor);
		}
	}
	
	private void updateLabelText()
	{
			// from is the zero-based index of the page's first frame and to is the exclusive end;
			// page 1 of 120 frames gives 50, 100 and 120.
			int from = m_page * PAGE_SIZE;
			int to = Math.min((m_page + 1) * PAGE_SIZE, m_frames.length); 
			
			m_currentPositionLbl.setText(Messages.bind(Messages.MSG_COMPONENT_FRAMES_01_OF_2, 
				new String[]{Integer.toString(from), Integer.toString(to), Integer.toString(m_frames.length)}));
	}
	
	/**
	 * 
	 * @param frames
	 */
	private void refreshImagesPanel(GraphMediaFrame[] frames)
	{
		m_imagesPanel.removeAll();
		m_imagesPanel.repaint();
	
		if (frames != null)
		{
			int offset = PAGE_SIZE * m_page;
			this.m_imagePanels = new ImagePreview[frames.length];
			for (int i = 0; i < m_imagePanels.length; i++)
			{
				m_imagePanels[i] = new ImagePreview(m_frameWidth, m_frameHeight, m_noImageIcon, frames[i]);
				// Each caption is the frame's ID, and the page offset is passed along with the
				// index within the page.
				m_imagesPanel.add(createPreviewImagePanel(m_imagePanels[i], String.valueOf(frames[i].getID()), i, offset));
			}
			m_imagesPanel.revalidate();

			// Loading starts only after every preview exists, so each loaded image has a panel to
			// go to.
			loadImages(frames);
		}
	}
	
	/**
	 * Wraps a preview and its caption in a bordered panel and reacts when a mouse button is
	 * released. A left release selects the frame and a right release deselects it. With Shift
	 * held, the change runs back to the nearest frame already in the requested state; for example,
	 * with frames 0 and 1 selected, Shift and left release on frame 4 selects 4, 3 and 2. The
	 * border turns dark gray while the pointer is over the panel.
	 */
	private JPanel createPreviewImagePanel(final ImagePreview imagePreview, String caption, final int index, final int offset)
	{
		final JLabel imageCaption = new JLabel(caption);
		imageCaption.setFont(imageCaption.getFont().deriveFont(10f));
		
		final JPanel imagePanel = new JPanel(new VerticalLayout(2));
		imagePanel.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
		imagePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		imagePanel.add(imagePreview);
		imagePanel.add(imageCaption);
		
		imagePanel.addMouseListener(new MouseListener()
		{
			
			public void mouseReleased(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					if ((e.getModifiers() & LEFT_MOUSE_SHIFT_MASK) == LEFT_MOUSE_SHIFT_MASK)
                         markAllSelected(index, true);
                    else markSelected(index, true);
				}
				else if (e.getButton() == MouseEvent.BUTTON3)
				{
					if ((e.getModifiers() & RIGHT_MOUSE_SHIFT_MASK) == RIGHT_MOUSE_SHIFT_MASK)
                         markAllSelected(index, false);
                    else markSelected(index, false);
				}
			}
			
			public void mousePressed(MouseEvent e)
			{
				
			}
			
			public void mouseExited(MouseEvent e)
			{
				imagePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			}
			
			public void mouseEntered(MouseEvent e)
			{
				imagePanel.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			}
			
			public void mouseClicked(MouseEvent e)
			{
				
			}
		});
		
		return imagePanel;
	}

	/**
	 * Keeps the set and the preview's flag in agreement; a frame already in the set is not added
	 * twice, because a Set keeps no duplicates.
	 */
	private void markSelected(int index, boolean isSelected)
	{
		if (isSelected) m_selectedFrames.add(m_imagePanels[index].getGraphMediaFrame());
		else m_selectedFrames.remove(m_imagePanels[index].getGraphMediaFrame());
		m_imagePanels[index].setSelectedState(isSelected);
	}

	// Walks back from toIndex until a frame already in the requested state is reached.
	private void markAllSelected(int toIndex, boolean isSelected)
	{
		// The walk stops at index 0 or at the first frame already in the requested state, so a
		// Shift-click on a frame already in that state changes nothing.
		for(int i = toIndex; (i >= 0) && (m_imagePanels[i].getSelectedState() != isSelected); i--)
		{
			if (isSelected) m_selectedFrames.add(m_imagePanels[i].getGraphMediaFrame());
			else m_selectedFrames.remove(m_imagePanels[i].getGraphMediaFrame());
			m_imagePanels[i].setSelectedState(isSelected);
		}
	}
	
	/**
	 * 
	 * @param frames
	 */
	private void loadImages(final GraphMediaFrame[] frames)
	{
		// Remembers which preview array this task fills, so a later page change can be detected.
		final ImagePreview[] panels = m_imagePanels;
		m_context.getBackgroundTaskManager().executeTask("Load images", new Runnable(){
			
			public void run()
			{
				for (int i = 0; i < frames.length; i++)
				{
					final GraphMediaFrame frame = frames[i];
					// Runs on the background thread and loads the frames one at a time, in page
					// order.
					final BufferedImage image = ImageCache.loadImage(frame.getFilePath(), frame.getDataAccess()).getBufferedImage();

					// Set on the UI thread, and only while this page's panels are still shown.
					if (image != null)
					{
						final int index = i;
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								if (m_imagePanels == panels)
								{
									panels[index].setDisplayImage(image);
									ListFramesPanel.this.repaint();
								}
							}
						});
					}
				}
			}
		});
	}
	
	// ---------------------------------------------------------------
	// ImagePreview
	private static class ImagePreview extends JLabel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The frame is kept so that a selection on this preview can be mapped back to it.
		 */
		private final GraphMediaFrame m_graphMediaFrame;
		private final int m_frameWidth;
		private final int m_frameHeight;
		private BufferedImage m_image = null;
		private boolean m_isSelected = false;
		
		public ImagePreview(int width, int height, Icon noImageIcon, GraphMediaFrame graphMediaFrame)
		{
			// Shows the loading text and the placeholder icon until setDisplayImage replaces them.
			super(Messages.MSG_COMPONENT_IMAGE_LOADING, noImageIcon, SwingConstants.CENTER);

			m_graphMediaFrame = graphMediaFrame;
			m_frameWidth = width;
			m_frameHeight = height;

			this.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.setHorizontalTextPosition(SwingConstants.CENTER);
			this.setMinimumSize(new Dimension(m_frameWidth, m_frameHeight));
			this.setPreferredSize(new Dimension(m_frameWidth, m_frameHeight));
			this.setHorizontalAlignment(SwingConstants.CENTER);
			this.setVerticalAlignment(SwingConstants.CENTER);
			this.setAlignmentX(0.5f);
			this.setAlignmentY(0.5f);
		}

		public void setSelectedState(boolean newSelectedState)
		{
			m_isSelected = newSelectedState;
			this.repaint();
		}
		
		public boolean getSelectedState()
		{
			return m_isSelected;
		}
		
		public void setDisplayImage(BufferedImage image)
		{
			// The image is scaled to fit within the frame box before it becomes the icon.
			if (image != null) m_image = ImageSizeHelper.resizeToFit(image, m_frameWidth, m_frameHeight);
			this.setText("");
			this.setIcon(new ImageIcon(m_image));
		}
		
		public GraphMediaFrame getGraphMediaFrame()
		{
			return m_graphMediaFrame;
		}

		
		/**
		 * When the frame is selected, paints a translucent gray (alpha 100 of 255) over the frame
		 * box after the label, so the shade covers the image.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			
			if (m_isSelected)
			{
				g.setColor(new Color(128, 128, 128, 100));
				g.fillRect(0, 0, m_frameWidth, m_frameHeight);				
			}
		}
	}
 
}
