// Replacement for the Studio's image helper: only the members this project calls.
package com.mc.common;

/** Raw pixel conversions. */
public class ImageUtil
{
	/**
	 * Packs a [y][x] array of ARGB pixels into 4 little-endian bytes per pixel, row by row
	 * (byte 0 = bits 0-7, ..., byte 3 = bits 24-31).
	 */
	public static byte[] image2dToBytes(int[][] pixels, int width, int height)
	{
		byte[] bytes = new byte[4 * width * height];
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = pixels[y][x];
				bytes[i++] = (byte) p;
				bytes[i++] = (byte) (p >> 8);
				bytes[i++] = (byte) (p >> 16);
				bytes[i++] = (byte) (p >> 24);
			}
		}
		return bytes;
	}
}
