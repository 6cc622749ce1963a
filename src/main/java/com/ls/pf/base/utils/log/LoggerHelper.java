/*
 * Each logger wraps the java.util.logging logger named after the class, so its level and handlers
 * are set there.
 */
package com.ls.pf.base.utils.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers over java.util.logging.
 */
public class LoggerHelper {

	public static ILogger getLogger(Class<?> clazz) {
		final Logger logger = Logger.getLogger(clazz.getName());
		return new ILogger() {
			public void info(String message) {
				logger.info(message);
			}

			public void error(String message, Throwable t) {
				// Errors log at SEVERE with the throwable attached.
				logger.log(Level.SEVERE, message, t);
			}
		};
	}
}
