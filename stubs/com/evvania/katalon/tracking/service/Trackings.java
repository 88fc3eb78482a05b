// Stand-in for the Studio host's analytics: each call writes one log line; nothing leaves the machine.
package com.evvania.katalon.tracking.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Trackings {

	private static final Logger logger = LoggerFactory.getLogger(Trackings.class);

	public static void trackAutoMigrateSelectRecipes(String recipes) {
		logger.info("track auto-migrate select recipes: {}", recipes);
	}

	public static void trackAutoMigrateCompleted(boolean success, Map<String, Integer> props) {
		logger.info("track auto-migrate completed: success={} {}", success, props);
	}

	public static void trackAutoMigrateReverted(int totalFileChanges) {
		logger.info("track auto-migrate reverted: {} file change(s)", totalFileChanges);
	}

	public static void trackAutoMigrateCancelled(Map<String, Integer> props) {
		logger.info("track auto-migrate cancelled: {}", props);
	}
}
