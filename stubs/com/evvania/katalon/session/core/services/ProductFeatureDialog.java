// Stand-in for the Studio host's "not available" dialog: a plain message dialog.
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.ProductFeature;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ProductFeatureDialog implements IProductFeatureDialog {

	@Override
	public void showNotAvailableFeature(ProductFeature feature) {
		MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Feature not available",
				"The feature " + feature + " is not available with your licence.");
	}
}
