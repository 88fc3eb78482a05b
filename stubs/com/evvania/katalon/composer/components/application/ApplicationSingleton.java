// Stand-in for the Studio host: hands out the host's e4 application model.
package com.evvania.katalon.composer.components.application;

import org.eclipse.e4.ui.model.application.MApplication;

public class ApplicationSingleton {

	private static final ApplicationSingleton INSTANCE = new ApplicationSingleton();

	private MApplication application;

	public static ApplicationSingleton getInstance() {
		return INSTANCE;
	}

	public MApplication getApplication() {
		return application;
	}

	public void setApplication(MApplication application) {
		this.application = application;
	}
}
