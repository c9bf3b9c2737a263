// Replacement for the Studio's media image cache: images stored as files under a cache folder, keyed by their (Windows-style) paths.
package com.mc.common.cache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.mc.common.Log;
import com.mc.common.device_bridge.Orientation;
import com.mc.common.ensemble.ImageWrapper;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.ImageHeader;

/**
 * Media images. A path such as {@code C:\MediaCache\12\5-frame-7.png} is an opaque key: it is stored as
 * {@code <cache folder>/<data access>/mediacache/12/5-frame-7.png} (keys ignore case, as Windows does). The cache folder is made for this run
 * (under the temporary folder), so keys of an earlier run never give stale images. A key not saved in
 * this run is looked up as a class-path resource (seed images). The most recently used decoded images are kept in memory.
 */
public class ImageCache
{
	private static File s_root;
	private static final int MAX_DECODED = 400;
	private static final Map<String, BufferedImage> s_images = new LinkedHashMap<String, BufferedImage>(64, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest)
		{
			return size() > MAX_DECODED;
		}
	};

	/** The image stored under the path; never null, but the image inside is null when there is none. */
	public static ImageWrapper loadImage(String filePath, DataAccess dataAccess)
	{
		String key = key(filePath);
		BufferedImage image;
		synchronized (s_images) {
			image = s_images.get(cacheKey(key, dataAccess));
		}
		if (image == null) {
			return reloadImage(filePath, dataAccess);
		}
		return wrap(image, key);
	}

	/** Like loadImage, but reads the stored bytes again. */
	public static ImageWrapper reloadImage(String filePath, DataAccess dataAccess)
	{
		String key = key(filePath);
		BufferedImage image = null;
		try {
			byte[] bytes = read(key, dataAccess);
			if (bytes != null) {
				image = ImageIO.read(new ByteArrayInputStream(bytes));
			}
		} catch (IOException e) {
			Log.error("Unable to read image " + filePath, e);
		}
		if (image != null) {
			synchronized (s_images) {
				s_images.put(cacheKey(key, dataAccess), image);
			}
		}
		return wrap(image, key);
	}

	/** Stores encoded image bytes (png, jpg...) under the path. */
	public static void saveImage(String filePath, DataAccess dataAccess, byte[] encoded)
	{
		String key = key(filePath);
		write(file(key, dataAccess), encoded);
		synchronized (s_images) {
			s_images.remove(cacheKey(key, dataAccess));
		}
	}

	/** Stores raw bytes for an image header. */
	public static void saveImage(ImageHeader imageHeader, byte[] raw, boolean compress)
	{
		write(file(headerKey(imageHeader), imageHeader.getDataAccess()), raw);
	}

	/** The raw bytes saved for an image header, or null. */
	public static byte[] loadImage(ImageHeader imageHeader)
	{
		return read(headerKey(imageHeader), imageHeader.getDataAccess());
	}

	private static String headerKey(ImageHeader imageHeader)
	{
		return "imageheaders/" + imageHeader.getObjectID() + ".dat";
	}

	/** A Windows or Unix path as a relative key with forward slashes and no drive. */
	private static String key(String filePath)
	{
		String key = filePath == null ? "" : filePath.replace('\\', '/').trim();
		if (key.length() > 1 && key.charAt(1) == ':') {
			key = key.substring(2);
		}
		while (key.startsWith("/")) {
			key = key.substring(1);
		}
		return key.replace("../", "");
	}

	private static String cacheKey(String key, DataAccess dataAccess)
	{
		return System.identityHashCode(dataAccess) + "/" + key.toLowerCase();
	}

	private static synchronized File file(String key, DataAccess dataAccess)
	{
		if (s_root == null) {
			try {
				s_root = Files.createTempDirectory("phonescout-mediacache").toFile();
			} catch (IOException e) {
				throw new IllegalStateException("Unable to create the image cache folder", e);
			}
			s_root.deleteOnExit();
		}
		return new File(s_root, "da" + System.identityHashCode(dataAccess) + "/" + key.toLowerCase());
	}

	private static void write(File file, byte[] bytes)
	{
		try {
			File dir = file.getParentFile();
			dir.mkdirs();
			File tmp = new File(dir, file.getName() + ".part");
			Files.write(tmp.toPath(), bytes);
			Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
				java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			file.deleteOnExit();
		} catch (IOException e) {
			Log.error("Unable to write image " + file, e);
		}
	}

	/** The stored bytes, else the class-path resource of that name, else null. */
	private static byte[] read(String key, DataAccess dataAccess)
	{
		try {
			File file = file(key, dataAccess);
			if (file.isFile()) {
				return Files.readAllBytes(file.toPath());
			}
			InputStream in = ImageCache.class.getClassLoader().getResourceAsStream(key);
			if (in != null) {
				try {
					return in.readAllBytes();
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			Log.error("Unable to read image " + key, e);
		}
		return null;
	}

	private static ImageWrapper wrap(BufferedImage image, String key)
	{
		int dot = key.lastIndexOf('.');
		return new ImageWrapper(image, Orientation.OPEN, dot >= 0 ? key.substring(dot + 1) : "png");
	}
}
