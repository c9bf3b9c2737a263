/*
 * Plays a sequence of frames as an animation in a fixed-size image label, with a play/pause toggle
 * and a stop button. Playing starts a PlaybackThread that loads each frame through the image
 * cache, hands it to the event thread for display, sleeps for the frame's time scaled by the speed
 * ratio, and wraps around while counting loops. Pause copies the thread's frame and loop into the
 * panel and drops the thread, so the next play resumes from there; stop and setFrames go back to
 * the start. m_playbackThread marks the current thread, and a thread checks it on each step and
 * quits once it is replaced or cleared.
 */
package com.mc.phonescout.common.ui;

import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.common.util.ImageSizeHelper;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.deprecated.VerticalLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MediaPlaybackPanel extends JPanel
{	
	private static final long serialVersionUID = 1L;

	private static final Icon ICON_PLAY = new ImageIcon(UIDefines.IMG_PHONE_PLAY16);
	private static final Icon ICON_PAUSE = new ImageIcon(UIDefines.IMG_PHONE_PAUSE16);
	private static final Icon ICON_STOP = new ImageIcon(UIDefines.IMG_MEDIA_STOP16);
	
	/**
	 * Passed to the image cache on every frame load.
	 */
	private final DataAccess m_dataAccess;
	
	private final int m_frameWidth;
	private final int m_frameHeight;
	
	/**
	 * Volatile because the playback thread reads these while the event thread may change them.
	 */
	private volatile GraphMediaFrame[] m_frames;
	private volatile float m_playbackSpeed;
	/**
	 * A negative count makes the run loop repeat with no limit.
	 */
	private volatile int m_totalLoopCount;

	private final ImagePanel m_imagePanel;	
	private final JButton m_playButton = new JButton();
	/**
	 * Null whenever nothing is playing; isPlaying depends on this.
	 */
	private PlaybackThread m_playbackThread;
	/**
	 * Resume position that pause saves and play hands to the next thread.
	 */
	private int m_currentLoop = 0;
	private int m_currentFrame = 0;
	
	
	/**
	 * 
	 * @param frames
	 * @param dataAccess
	 * @param speedRatio
	 * @param loopCount
	 * @param frameWidth
	 * @param frameHeight
	 */
	public MediaPlaybackPanel(GraphMediaFrame[] frames, DataAccess dataAccess, float speedRatio, int loopCount, int frameWidth,
			int frameHeight)
	{
		m_dataAccess = dataAccess;
		m_frameWidth = frameWidth;
		m_frameHeight = frameHeight;
		
		// Sets a copy of the array.
		if (frames != null && frames.length > 0)
		{
			m_frames = new GraphMediaFrame[frames.length];
			System.arraycopy(frames, 0, m_frames, 0, frames.length);
		}
		else m_frames = new GraphMediaFrame[0];

		m_playbackSpeed = speedRatio;
		m_totalLoopCount = loopCount;
		m_playbackThread = null;
		m_imagePanel = new ImagePanel(m_frameWidth, m_frameHeight);

		m_playButton.setIcon(ICON_PLAY);
		m_playButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		m_playButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Toggles the state first, so the icon then shows the new state: pause while
				// playing, play otherwise.
				if (isPlaying()) MediaPlaybackPanel.this.pause();
                else MediaPlaybackPanel.this.play();

                m_playButton.setIcon(isPlaying() ? ICON_PAUSE : ICON_PLAY);
			}
		});

		final JButton stopButton = new JButton();
		stopButton.setIcon(ICON_STOP);
		stopButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		stopButton.addActionListener(new ActionListener()
		{
			
			public void actionPerformed(ActionEvent e)
			{
				stop();
			}
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(m_playButton);
		buttonPanel.add(stopButton);
		JPanel mainPanel = new JPanel(new VerticalLayout(5));
		mainPanel.add(m_imagePanel);
		mainPanel.add(buttonPanel);
		add(mainPanel);
		
		showFirstFrame();
	}

	public void setFrames(GraphMediaFrame[] newFrames)
	{
		// The playback is stopped before the array is replaced, and the running thread exits
		// because m_playbackThread no longer refers to it.
		stop();
		
		if (newFrames != null && newFrames.length > 0)
		{
			m_frames = new GraphMediaFrame[newFrames.length];
			System.arraycopy(newFrames, 0, m_frames, 0, newFrames.length);
		}
		else m_frames = new GraphMediaFrame[0];
	}

	public void setPlaybackSpeed(float newSpeed)
	{
		m_playbackSpeed = newSpeed;
	}
	
	public void setLoopCount(int newLoopCount)
	{
		m_totalLoopCount = newLoopCount;
	}
	
	// ---------------------------------------------------------------
	// PRIVATE METHODS
	
	private boolean isPlaying()
	{
		return m_playbackThread != null;
	}
	
	private void pause()
	{
		if (m_playbackThread != null)
		{
			// The thread's position is copied before it is interrupted, so play can resume from
			// the same frame and loop.
			m_currentFrame = m_playbackThread.getCurrentFrame();
			m_currentLoop = m_playbackThread.getCurrentLoop();
			m_playbackThread.interrupt();
			m_playbackThread = null;
		}
	}
	
	private void play()
	{
		// Any earlier thread is interrupted so that only one thread drives the display.
		if (m_playbackThread != null) m_playbackThread.interrupt();

		m_playbackThread = new PlaybackThread(m_currentFrame, m_currentLoop);
		m_playbackThread.start();
	}
	
	private void stop()
	{
		if (m_playbackThread != null) m_playbackThread.interrupt();
		
		m_playbackThread = null;
		m_currentFrame = 0;
		m_currentLoop = 0;
		m_playButton.setIcon(ICON_PLAY);
		showFirstFrame();
	}
	
	private void showFirstFrame()
	{
		if (m_frames.length > 0)
		{
			// Loads the image on the calling thread.
			m_imagePanel.updateImage(getImage(0).getBufferedImage());
		}		
	}
	
	private ImageWrapper getImage(int index)
	{
		return ImageCache.loadImage(m_frames[index].getFilePath(), m_dataAccess);
	}
	
	// ---------------------------------------------------------------
	// PlaybackThread
	private class PlaybackThread extends Thread
	{
		/**
		 * The thread's own position, separate from the panel's fields of the same names and
		 * started from them.
		 */
		private int m_currentLoop = 0;
		private int m_currentFrame = 0;
		
		PlaybackThread(int currentFrame, int currentLoop)
		{
			m_currentFrame = currentFrame;
			m_currentLoop = currentLoop;
		}
		
		public int getCurrentLoop()
		{
			return m_currentLoop;
		}
		
		public int getCurrentFrame()
		{
			return m_currentFrame;
		}
		
		public void run()
		{
			// Returns at once if another thread has replaced this one before it began running.
			if (m_playbackThread != this) return;

			while ((m_currentFrame < m_frames.length) &&
			 (m_playbackThread == this) &&
			 ((m_totalLoopCount < 0) || (m_currentLoop < m_totalLoopCount)) &&
			 !this.isInterrupted())
			{
				try
				{
					final ImageWrapper imageToRender = getImage(m_currentFrame);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							m_imagePanel.updateImage(imageToRender.getBufferedImage());
						}
					});
					// Sleep time in milliseconds is (frame sleep time + 1) * speed, rounded; for
					// example, 99 at speed 0.5 gives 50, so a larger ratio slows playback.
					sleep(Math.round((m_frames[m_currentFrame].getSleepTime() + 1) * m_playbackSpeed));
								
					m_currentFrame ++;
					// After the last frame, playback wraps to frame 0 and counts one loop; with 3
					// frames, moving past frame 2 goes to frame 0 with the loop count plus 1.
					if (m_currentFrame >= m_frames.length)
					{
						m_currentFrame = 0;
						m_currentLoop ++;
					}
				}
				catch (InterruptedException e)
				{
					// sleep clears the interrupt flag when it throws, so setting it again makes
					// the loop condition see isInterrupted and stop.
					this.interrupt();
				}
			}
			
			// The condition reads this thread's own frame and loop; the reset, made on the event
			// thread, is the panel's, and only while this thread is still the one playing. For
			// example, with a loop count of 2 this is reached after two full passes.
			if ((m_currentLoop >= m_totalLoopCount) || (m_currentFrame >= m_frames.length))
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						if (m_playbackThread != PlaybackThread.this) return;
						m_playbackThread = null;
						MediaPlaybackPanel.this.m_currentFrame = 0;
						MediaPlaybackPanel.this.m_currentLoop = 0;
						m_playButton.setIcon(ICON_PLAY);
					}
				});
			}
		}
	}
	
	// ---------------------------------------------------------------
	// ImagePanel
	private static class ImagePanel extends JLabel
	{		
		private static final long serialVersionUID = 1L;

		private final int m_frameWidth;
		private final int m_frameHeight;
		private BufferedImage m_image;
		
		ImagePanel(int imageWidth, int imageHeight)
		{
			super("", SwingConstants.CENTER);

			m_frameWidth = imageWidth;
			m_frameHeight = imageHeight;
			this.setOpaque(true);
			this.setBackground(UIDefines.COLOR_PANEL_BACKGROUND);
			this.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			this.setPreferredSize(new Dimension(m_frameWidth, m_frameHeight));
			this.setVisible(true);
		}

		void updateImage(BufferedImage newImage)
		{
			// Each new image is scaled to fit the fixed frame box before it is shown.
			m_image = ImageSizeHelper.resizeToFit(newImage, m_frameWidth, m_frameHeight);
			this.setIcon(new ImageIcon(m_image));
			this.repaint();
		}
	}	
}
