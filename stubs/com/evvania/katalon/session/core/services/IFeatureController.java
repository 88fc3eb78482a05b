// Stand-in for the Studio host: the licence check the host injects.
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.ProductFeature;

public interface IFeatureController {

	boolean canUse(ProductFeature feature);
}
