// Replacement for the data model's header of a raw image stored for a graph configuration.
package com.mc.obmodel;

public class ImageHeader extends DataObject
{
	// DATA MEMBERS
	private String m_imageFormat;
	private transient final ImageData m_imageData=new ImageData();

	// CTOR's
	ImageHeader()
	{
	}

	// IMPLEMENTATION
	public void setImageFormat(String imageFormat)
	{
		changing();
		m_imageFormat=imageFormat;
	}

	/** The image data of this header; the in-memory image store saves synchronously. */
	public ImageData getImageData()
	{
		return m_imageData;
	}

	/** Handle on the stored bytes of an image header. */
	public static class ImageData
	{
		/** Returns once the bytes are readable: at once, since saving is synchronous here. */
		public boolean waitAvailable(int timeoutMillis)
		{
			return true;
		}
	}
}
