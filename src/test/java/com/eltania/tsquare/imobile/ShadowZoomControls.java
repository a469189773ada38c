/*
 * Robolectric shadow that gives ZoomButtonsController's enable and visibility calls empty bodies,
 * so map code calling them during a zoom does nothing; MapAdsTest installs it through
 * @Config(shadows).
 */
package com.eltania.tsquare.imobile;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** osmdroid 4.2 calls ZoomButtonsController on every zoom; Robolectric's shadow leaves its controls null. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomControls extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
