package com.evvania.katalon.migration.service;

import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.migration.model.ProgressUpdate;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.FileAppender;

/**
 * Gives each migration attempt its own logger, which writes to the attempt's migration.log and,
 * while a UI consumer is attached, to the progress view as well.
 */
public class MigrationAttemptLoggerFactory {

	private static final MigrationAttemptLoggerFactory INSTANCE = new MigrationAttemptLoggerFactory();

	private static final String FILE_APPENDER_NAME = "attempt-file";

	private static final String UI_APPENDER_NAME = "attempt-ui";

	public static MigrationAttemptLoggerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Loggers are named after the project and attempt id, so an attempt loaded back from its JSON
	 * file gets the same logger and log file as when it ran.
	 */
	public synchronized Logger getOrCreateLogger(MigrationAttempt attempt) {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		ch.qos.logback.classic.Logger logger = context
				.getLogger("migration.attempt." + attempt.getProjectUuid() + "." + attempt.getAttemptId());
		// The appender is looked up by name, so repeated calls set the logger up only once and
		// never add a second file appender.
		if (logger.getAppender(FILE_APPENDER_NAME) == null) {
			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setContext(context);
			// Lines hold only the message, with no timestamp or level.
			encoder.setPattern("%msg%n");
			encoder.start();

			FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
			fileAppender.setContext(context);
			fileAppender.setName(FILE_APPENDER_NAME);
			fileAppender.setFile(attempt.getLogFilePath().toString());
			// Appending lets a reloaded attempt add to its existing log rather than truncate it.
			fileAppender.setAppend(true);
			fileAppender.setEncoder(encoder);
			fileAppender.start();

			logger.addAppender(fileAppender);
			logger.setLevel(Level.INFO);
			// Non-additive, so attempt messages never reach the root logger's appenders.
			logger.setAdditive(false);
		}
		return logger;
	}

	public synchronized void attachUILogConsumer(Logger logger, Consumer<ProgressUpdate> consumer) {
		// Detaching first keeps at most one UI appender per logger, so attaching again replaces
		// the consumer.
		detachUILogConsumer(logger);
		AppenderBase<ILoggingEvent> uiAppender = new AppenderBase<>() {
			@Override
			protected void append(ILoggingEvent event) {
				// The consumer runs synchronously on the thread that logs.
				consumer.accept(ProgressUpdate.logAppended(event.getFormattedMessage()));
			}
		};
		uiAppender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
		uiAppender.setName(UI_APPENDER_NAME);
		// An appender that is not started drops every event.
		uiAppender.start();
		((ch.qos.logback.classic.Logger) logger).addAppender(uiAppender);
	}

	public synchronized void detachUILogConsumer(Logger logger) {
		((ch.qos.logback.classic.Logger) logger).detachAppender(UI_APPENDER_NAME);
	}

	/**
	 * Switches off every logger under org.openrewrite, so the engine's own messages stay out of
	 * the migration output.
	 */
	public void muteOpenRewriteLogger() {
		((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("org.openrewrite").setLevel(Level.OFF);
	}
}
