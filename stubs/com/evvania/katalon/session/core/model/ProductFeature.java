// Stand-in for the Studio host: the licensed features the plug-in asks about.
package com.evvania.katalon.session.core.model;

public enum ProductFeature {
	AUTO_MIGRATION
}
