package com.welmeren.license.util.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Log de execucao: o logger log4j unico do License Controller. Tem o seu proprio appender de
 * console, pois LControllerMain desliga a aditividade antes de escrever qualquer linha.
 */
public final class ExecutionLog {
	private static Logger instance;

	public static Logger getInstance() {
		synchronized (ExecutionLog.class) {
			if (instance == null) {
				instance = Logger.getLogger(ExecutionLog.class);
				instance.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p %m%n")));
			}
			return instance;
		}
	}

	private ExecutionLog() {
	}
}
