// Stand-in for the Studio host's phone image view type: only the members this project calls.
package com.mc.classic.ui.components.phone;

import com.mc.common.ensemble.ImageWrapper;

import java.util.Set;

/**
 * A view that a key manager feeds with screen images and active keys.
 */
public interface PhoneImage {

    boolean isVirtualImageListener();

    void eventImageData(ImageWrapper image, boolean repaint);

    void setActiveKeys(Set<String> activeKeys);
}
