/*
 * Minimal logging contract: plain info messages and errors with their cause.
 */
package com.ls.pf.base.utils.log;

public interface ILogger {

	void info(String message);

	void error(String message, Throwable t);
}
