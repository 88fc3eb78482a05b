// Stand-in for the Studio host: the open test project, as far as the plug-in reads it.
package com.evvania.katalon.entity.project;

import java.io.File;

public class ProjectEntity {

	private final String uuid;

	private final String folderLocation;

	public ProjectEntity(String uuid, String folderLocation) {
		this.uuid = uuid;
		this.folderLocation = folderLocation;
	}

	public String getUUID() {
		return uuid;
	}

	/** The project folder, absolute. */
	public String getFolderLocation() {
		return folderLocation;
	}

	/** The project file inside the project folder. */
	public String getLocation() {
		return folderLocation + File.separator + new File(folderLocation).getName() + ".prj";
	}
}
