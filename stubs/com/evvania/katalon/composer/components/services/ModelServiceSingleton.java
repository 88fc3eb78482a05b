// Stand-in for the Studio host: hands out the host's model service.
package com.evvania.katalon.composer.components.services;

import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class ModelServiceSingleton {

	private static final ModelServiceSingleton INSTANCE = new ModelServiceSingleton();

	private EModelService modelService;

	public static ModelServiceSingleton getInstance() {
		return INSTANCE;
	}

	public EModelService getModelService() {
		return modelService;
	}

	public void setModelService(EModelService modelService) {
		this.modelService = modelService;
	}
}
