// Stand-in for the Studio host: the dialog the host injects for features the licence lacks.
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.ProductFeature;

public interface IProductFeatureDialog {

	void showNotAvailableFeature(ProductFeature feature);
}
