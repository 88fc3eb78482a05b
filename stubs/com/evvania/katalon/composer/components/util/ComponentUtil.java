// Stand-in for the Studio host's layout helpers.
package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ComponentUtil {

	/** Sets the margins of a composite laid out by a GridLayout. */
	public static void setMargin(Composite composite, int marginWidth, int marginHeight) {
		if (composite.getLayout() instanceof GridLayout layout) {
			layout.marginWidth = marginWidth;
			layout.marginHeight = marginHeight;
		}
	}
}
