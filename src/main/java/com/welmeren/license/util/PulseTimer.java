/*
 * Runs a repeating task every PERIOD milliseconds, starting one period after execute. Each run
 * snapshots ClientList and calls pulse on every controller thread, but only while
 * ConnectionTestTimer reports the license server ready.
 */
package com.welmeren.license.util;

import com.welmeren.license.controller.LControllerServerThread;
import com.welmeren.license.util.log.ExecutionLog;

import java.util.Timer;
import java.util.TimerTask;

public class PulseTimer extends TimerTask {

	public final static int PERIOD = 60003;

	/**
	 * Each call starts a new Timer thread and returns the scheduled task.
	 */
	public static PulseTimer execute(){
		final Timer timer = new Timer();
		final PulseTimer serviceTimer = new PulseTimer();
		timer.scheduleAtFixedRate(serviceTimer, PulseTimer.PERIOD,PERIOD);
		return serviceTimer;
	}

	@Override
	public void run() {
		ExecutionLog.getInstance().info("Pulsing clients:"+ClientList.getInstance().size());
		synchronized(this){
			// The loop works on a copy, so clients can leave ClientList during a pulse without
			// disturbing it.
			final LControllerServerThread vetor[] = ClientList.getInstance().clone();
			// ConnectionTestTimer.getInstance stays null until ConnectionTestTimer.execute has
			// run, so that timer must be started before the first pulse fires.
			final boolean isReady = ConnectionTestTimer.getInstance().isLsReady();
			if(isReady){
				for (final LControllerServerThread client : vetor) {
					client.pulse();
				}
			}
		}
		ExecutionLog.getInstance().info("Pulsing ok.");

	}

}
