// Stand-in for the Studio host: hands out the host's part service.
package com.evvania.katalon.composer.components.services;

import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class PartServiceSingleton {

	private static final PartServiceSingleton INSTANCE = new PartServiceSingleton();

	private EPartService partService;

	public static PartServiceSingleton getInstance() {
		return INSTANCE;
	}

	public EPartService getPartService() {
		return partService;
	}

	public void setPartService(EPartService partService) {
		this.partService = partService;
	}
}
