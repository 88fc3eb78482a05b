/*
 * Runs the migration plug-in in a bare SWT shell without a full workbench. main opens the project
 * named by the first argument and hands a new shell to start. start builds a minimal e4
 * application model and merges the plug-in's model fragments into it. It then fills an Eclipse
 * context with the services the handlers inject, registers the application, model service and part
 * service with their singletons, and builds the Tools menu. createMenu turns the merged Tools menu
 * model into SWT menu items backed by injected handler objects, and main's event loop runs until
 * the shell is closed.
 */
package com.evvania.katalon.migration.example;

import com.evvania.katalon.composer.components.application.ApplicationSingleton;
import com.evvania.katalon.composer.components.application.CompareActivator;
import com.evvania.katalon.composer.components.services.ModelServiceSingleton;
import com.evvania.katalon.composer.components.services.PartService;
import com.evvania.katalon.composer.components.services.PartServiceSingleton;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.session.core.services.FeatureController;
import com.evvania.katalon.session.core.services.IFeatureController;
import com.evvania.katalon.session.core.services.IProductFeatureDialog;
import com.evvania.katalon.session.core.services.ProductFeatureDialog;

import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.ui.advanced.MAdvancedFactory;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.fragment.MModelFragment;
import org.eclipse.e4.ui.model.fragment.MModelFragments;
import org.eclipse.e4.ui.model.fragment.impl.FragmentPackageImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * A stand-in Studio host, just enough to load the plug-in: it opens a project folder, builds a
 * small e4 model, merges the plug-in's fragment.e4xmi into it, and shows a Tools menu built from
 * the fragment with a console area where the migration progress view renders.
 */
public class ExampleHost {

	/**
	 * Element id of the Tools menu model; fragment contributions that name it as parent become its
	 * children, and only those children reach the SWT menu.
	 */
	public static final String TOOLS_MENU_ID = "com.evvania.katalon.menu.tools";

	/**
	 * args[0] must hold a project folder path; with no argument the first line throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		ProjectController.getInstance().openProject(args[0]);
		Display display = new Display();
		Shell shell = new Shell(display);
		// The title reads the current project, so the project must already be opened by the line
		// above.
		shell.setText("Stand-in Studio host - " + ProjectController.getInstance().getCurrentProject().getFolderLocation());
		// The menu bar and console area are built before the shell is sized and opened, so they
		// show on the first paint.
		start(shell, new FeatureController(), new ProductFeatureDialog());
		shell.setSize(1200, 800);
		shell.open();
		// Standard SWT loop: readAndDispatch returns false when no event is pending, and the
		// thread then sleeps until the next one arrives.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The display is disposed only after the shell is gone, which ends the process's UI.
		display.dispose();
	}

	/**
	 * Does the host's part on the given shell and returns the host's context.
	 */
	public static IEclipseContext start(Shell shell, IFeatureController featureController,
			IProductFeatureDialog productFeatureDialog) throws Exception {
		MApplication application = MApplicationFactory.INSTANCE.createApplication();
		// Fragments whose parent element id matches this application id are merged into this
		// application.
		application.setElementId("org.eclipse.e4.legacy.ide.application");
		MTrimmedWindow window = MBasicFactory.INSTANCE.createTrimmedWindow();
		application.getChildren().add(window);
		MMenu mainMenu = MMenuFactory.INSTANCE.createMenu();
		MMenu toolsMenu = MMenuFactory.INSTANCE.createMenu();
		// Gives the Tools menu the id that the fragment's menu contributions target, so the merge
		// adds their items here.
		toolsMenu.setElementId(TOOLS_MENU_ID);
		toolsMenu.setLabel("Tools");
		mainMenu.getChildren().add(toolsMenu);
		window.setMainMenu(mainMenu);
		MPerspectiveStack perspectiveStack = MAdvancedFactory.INSTANCE.createPerspectiveStack();
		window.getChildren().add(perspectiveStack);
		MPerspective perspective = MAdvancedFactory.INSTANCE.createPerspective();
		perspectiveStack.getChildren().add(perspective);
		// A selected perspective gives the part stack below a place in an active part of the
		// model.
		perspectiveStack.setSelectedElement(perspective);
		MPartStack consolePartStack = MBasicFactory.INSTANCE.createPartStack();
		// A fixed id lets lookups by id find the console part stack.
		consolePartStack.setElementId("com.evvania.katalon.partstack.console");
		perspective.getChildren().add(consolePartStack);

		// the plug-in's contributions, as the workbench merges them from plugin.xml's fragment
		FragmentPackageImpl.eINSTANCE.getNsURI();
		// The fragment package's instance was touched just before, which registers it with EMF so
		// the loader can resolve the fragment's types; the extension map then lets getResource
		// pick the XMI factory for .e4xmi files.
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("e4xmi", new XMIResourceFactoryImpl());
		// fragment.e4xmi is looked up on the class path; if it is absent, getResource returns null
		// and the toString call throws.
		Resource fragmentResource = resourceSet.getResource(
				URI.createURI(ExampleHost.class.getClassLoader().getResource("fragment.e4xmi").toString()), true);
		// The file's root is cast to MModelFragments, and each fragment is merged into the
		// application in file order.
		for (MModelFragment fragment : ((MModelFragments) fragmentResource.getContents().get(0)).getFragments()) {
			fragment.merge(application);
		}

		IEclipseContext context = EclipseContextFactory.create("host");
		application.setContext(context);
		context.set(MApplication.class, application);
		// Every IEventBroker method returns boolean, so the proxy answers true to send, post,
		// subscribe and unsubscribe while delivering no event.
		context.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
				new Class<?>[] { IEventBroker.class }, (proxy, method, args) -> method.getReturnType() == boolean.class));
		// A new, empty extension registry belongs to this context alone, not to a running
		// platform.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), null);
		context.set(IExtensionRegistry.class, registry);
		context.set(Shell.class, shell);
		context.set(IFeatureController.class, featureController);
		context.set(IProductFeatureDialog.class, productFeatureDialog);
		CompareActivator.activate();

		// The console area fills the whole shell, so the parts the part service shows take all the
		// space.
		shell.setLayout(new FillLayout());
		Composite consoleArea = new Composite(shell, SWT.NONE);
		consoleArea.setLayout(new FillLayout());
		ApplicationSingleton.getInstance().setApplication(application);
		// The model service is made by injection, so MApplication and the other context values
		// must already be set above.
		ModelServiceSingleton.getInstance().setModelService((EModelService) ContextInjectionFactory.make(ModelServiceImpl.class, context));
		// Parts opened through this part service render inside consoleArea.
		PartServiceSingleton.getInstance().setPartService(PartService.create(context, consoleArea));

		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		// toolsMenu already holds the merged fragment items, so the SWT menu mirrors them.
		createMenu(menuBar, toolsMenu, application, context);
		return context;
	}

	/**
	 * Builds one cascade item for the model menu and recurses into submenus. Each handled item is
	 * paired with the first application handler whose command is the same object; if none matches,
	 * orElseThrow throws NoSuchElementException. Elements of other kinds get no SWT item.
	 */
	private static void createMenu(Menu parent, MMenu model, MApplication application, IEclipseContext context) {
		MenuItem cascade = new MenuItem(parent, SWT.CASCADE);
		cascade.setText(model.getLabel());
		Menu menu = new Menu(cascade);
		cascade.setMenu(menu);
		for (MMenuElement child : model.getChildren()) {
			if (child instanceof MMenu submenu) {
				createMenu(menu, submenu, application, context);
			} else if (child instanceof MHandledMenuItem handledItem) {
				MHandler handler = application.getHandlers().stream()
						.filter(h -> h.getCommand() == handledItem.getCommand()).findFirst().orElseThrow();
				String uri = handler.getContributionURI();
				Object handlerObject;
				try {
					handlerObject = ContextInjectionFactory.make(Class.forName(uri.substring(uri.lastIndexOf('/') + 1)), context);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(handledItem.getLabel());
				// The handler stored as item data marks this item as runnable, which the Show
				// listener relies on.
				item.setData(handlerObject);
				// Each click runs the handler's @Execute method with values from the host context.
				item.addListener(SWT.Selection, e -> ContextInjectionFactory.invoke(handlerObject, Execute.class, context));
			}
		}
		// as e4 does, each item asks its handler whether it can run when the menu opens
		menu.addListener(SWT.Show, e -> {
			// Cascade items carry no data, so only handler items are checked.
			for (MenuItem item : menu.getItems()) {
				if (item.getData() != null) {
					// The default true enables items whose handler has no @CanExecute method; any
					// result other than Boolean.TRUE disables the item.
					item.setEnabled(Boolean.TRUE.equals(ContextInjectionFactory.invoke(item.getData(), CanExecute.class, context, true)));
				}
			}
		});
	}
}
