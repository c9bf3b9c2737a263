// Stand-in for the Studio host's frame reader: reads the stored screen frames of a phone.
package com.mc.common.ensemble;

import com.mc.common.util.concurrency.ProgressListener;

import java.util.Collections;
import java.util.List;

/**
 * Frame indexes are frame ids minus 100. An index gives the first stored frame whose id is at or
 * after index + 100, or the newest frame.
 */
public class FrameFetcher {

	private static final int INDEX_OFFSET = 100;

	private final DeviceIF m_deviceIF;

	public static class FrameFetchRequest {

		private final int m_startIndex;
		private final int m_endIndex;
		private final int m_step;

		public FrameFetchRequest(int startIndex, int endIndex, int step, boolean fullSize) {
			m_startIndex = startIndex;
			m_endIndex = endIndex;
			m_step = step;
		}
	}

	public interface FrameProcessor {

		void processFrame(FrameData frameData, int frameNumber);

		void processingFinished();
	}

	public FrameFetcher(DeviceIF deviceIF) {
		m_deviceIF = deviceIF;
	}

	/**
	 * The stored frame for the index, or null when the phone has none.
	 */
	public FrameData retrieveVideoFrame(int frameIndex, boolean fullSize) {
		if (!(m_deviceIF instanceof VirtualPhone)) {
			return null;
		}
		final ImageWrapper image = ((VirtualPhone) m_deviceIF).findFrame(frameIndex + INDEX_OFFSET);
		return (image == null) ? null : new FrameData(image);
	}

	/**
	 * Delivers each stored frame of the range once, in order, on a background thread; then calls
	 * processingFinished() and listener.notifyCompleted().
	 */
	public void requestFrames(final FrameFetchRequest request, final FrameProcessor processor, final ProgressListener listener) {
		final Thread worker = new Thread("FrameFetcher " + request.m_startIndex + "-" + request.m_endIndex) {
			@Override
			public void run() {
				try {
					final List<ImageWrapper> frames = (m_deviceIF instanceof VirtualPhone)
							? ((VirtualPhone) m_deviceIF).findFrames(request.m_startIndex + INDEX_OFFSET, request.m_endIndex + INDEX_OFFSET)
							: Collections.<ImageWrapper>emptyList();
					final int step = Math.max(1, request.m_step);
					for (int i = 0; i < frames.size(); i++) {
						processor.processFrame(new FrameData(frames.get(i)), i * step);
						if (listener != null) {
							listener.notifyProgress((i + 1) * 100 / frames.size());
						}
					}
					processor.processingFinished();
					if (listener != null) {
						listener.notifyCompleted();
					}
				} catch (RuntimeException e) {
					if (listener != null) {
						listener.notifyError(String.valueOf(e.getMessage()));
					}
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}
}
