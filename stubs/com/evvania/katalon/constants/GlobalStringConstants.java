// Stand-in for the Studio host: the one constant of the host's that the plug-in reads.
package com.evvania.katalon.constants;

import java.io.File;

public class GlobalStringConstants {

	/**
	 * Folder that holds per-project data; the system property "studio.projects.dir" points it
	 * elsewhere (tests and tries use a temporary folder).
	 */
	public static final String KATALON_PROJECTS_DIR = System.getProperty("studio.projects.dir",
			System.getProperty("user.home") + File.separator + ".studio" + File.separator + "projects");
}
