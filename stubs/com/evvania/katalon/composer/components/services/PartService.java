// Stand-in for the Studio host's part service and renderer: only createPart and activate work;
// activate renders a part into the host's console area.
package com.evvania.katalon.composer.components.services;

import java.lang.reflect.Proxy;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class PartService {

	/**
	 * The part service of a host whose parts render into consoleArea, with context as the parent
	 * of each part's context.
	 */
	public static EPartService create(IEclipseContext context, Composite consoleArea) {
		return (EPartService) Proxy.newProxyInstance(PartService.class.getClassLoader(),
				new Class<?>[] { EPartService.class }, (proxy, method, args) -> {
					switch (method.getName()) {
						case "createPart": {
							// Unlike Eclipse, no part descriptor is looked up here; only the id is
							// set.
							MPart part = MBasicFactory.INSTANCE.createPart();
							part.setElementId((String) args[0]);
							return part;
						}
						case "activate": {
							render((MPart) args[0], context, consoleArea);
							return null;
						}
						case "toString":
							return "PartService stand-in";
						// Unlike a real EPartService, every other call throws here, even equals
						// and hashCode.
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static void render(MPart part, IEclipseContext context, Composite consoleArea) throws Exception {
		if (part.getObject() == null) {
			// bundleclass://<bundle>/<class>
			String uri = part.getContributionURI();
			Class<?> partClass = Class.forName(uri.substring(uri.lastIndexOf('/') + 1));
			Composite partArea = new Composite(consoleArea, SWT.NONE);
			partArea.setLayout(new FillLayout());
			IEclipseContext partContext = context.createChild(part.getElementId());
			partContext.set(Composite.class, partArea);
			partContext.set(MPart.class, part);
			part.setContext(partContext);
			part.setObject(ContextInjectionFactory.make(partClass, partContext));
			consoleArea.layout(true, true);
		}
		part.setVisible(true);
	}
}
