/*
 * A logging sink with debug, info and two error methods, one of which takes an exception.
 */
package com.welmeren.license.util;

public interface LogResolver {
	void debug(String message);
	void error(Exception e);
	void error(String message);
	void info(String message);
}
