// Stand-in for the Studio host's licence check: no licence is had here, so no feature is available.
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.ProductFeature;

public class FeatureController implements IFeatureController {

	@Override
	public boolean canUse(ProductFeature feature) {
		return false;
	}
}
