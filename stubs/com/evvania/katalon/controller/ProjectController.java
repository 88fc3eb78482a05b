// Stand-in for the Studio host: keeps the one open project.
package com.evvania.katalon.controller;

import com.evvania.katalon.entity.project.ProjectEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

public class ProjectController {

	private static final ProjectController INSTANCE = new ProjectController();

	private ProjectEntity currentProject;

	public static ProjectController getInstance() {
		return INSTANCE;
	}

	/** Null when no project is open. */
	public ProjectEntity getCurrentProject() {
		return currentProject;
	}

	/**
	 * Opens a project folder; the same folder always gets the same UUID, so its data survives a
	 * restart.
	 */
	public ProjectEntity openProject(String folder) {
		String location = Path.of(folder).toAbsolutePath().normalize().toString();
		String uuid = UUID.nameUUIDFromBytes(location.getBytes(StandardCharsets.UTF_8)).toString();
		currentProject = new ProjectEntity(uuid, location);
		return currentProject;
	}

	public void closeProject() {
		currentProject = null;
	}
}
