/*
 * A device image layer that paints nothing and reports LAYER_ID as its identifier.
 */
package com.mc.phonescout.common.ui;

import com.mc.device.access.models.ImageZoom;
import com.mc.device.access.views.device.image.DeviceImage;
import com.mc.device.access.views.device.image.DeviceImageLayer;

import java.awt.Graphics2D;

public class VirtualImageLayer extends DeviceImageLayer {
  public static final String LAYER_ID = "VIRTUAL_PLAYBACK_LAYER";

  public VirtualImageLayer(DeviceImage parentImage) {
    super(parentImage);
  }


  /**
   * Draws nothing, at any zoom level.
   */
  @Override
  public void renderLayer(Graphics2D g, ImageZoom zoom) {
  }


  @Override
  public String getLayerID() {
    return LAYER_ID;
  }
}
