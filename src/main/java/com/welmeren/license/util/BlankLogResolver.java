package com.welmeren.license.util;

public class BlankLogResolver implements LogResolver {

	@Override
	public void debug(String message) {
		// do nothing
		
	}

	@Override
	public void error(Exception e) {
		// do nothing
		
	}

	@Override
	public void error(String message) {
		// do nothing
		
	}

	@Override
	public void info(String message) {
		// do nothing
		
	}

}
