/*
 * Implements LogResolver by printing every debug, info and error message, and each exception's
 * toString, to standard output with no level prefix.
 */
package com.welmeren.license.util;

public class SysoutLogResolver implements LogResolver {

	@Override
	public void debug(String message) {
		System.out.println(message);
	}

	@Override
	public void error(Exception e) {
		System.out.println(e);
	}

	@Override
	public void error(String message) {
		System.out.println(message);
	}

	@Override
	public void info(String message) {
		System.out.println(message);
	}

}
