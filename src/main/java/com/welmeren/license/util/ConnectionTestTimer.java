package com.welmeren.license.util;

import com.welmeren.license.client.LCLicenseInfo;
import com.welmeren.license.client.LicenseServerClient;
import com.welmeren.license.message.MessageToken;
import com.welmeren.license.util.log.ExecutionLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Test connection with LS every 15321 millis. If LS is down, the process
 * halts.
 */
public final class ConnectionTestTimer extends TimerTask {

	/** is LS ready. */
	private transient boolean lsReady = true;
	/** remote information. */
	private final transient LicenseInfo licenseProvider;
	/** local information. */
	private final transient ConnectionInfo infoProvider;
	/** client instance. */
	private transient LicenseServerClient client = null;

	/** interval board time. */
	public final static int PERIOD = 15321;
	/** delay before the first test. */
	public final static int FIRST_PERIOD = 500;

	/** instance. */
	private static transient ConnectionTestTimer instance;

	/**
	 *
	 *
	 * @param infoProvider
	 *            information send from controller itself to LS.
	 */
	public static void execute(final ConnectionInfo infoProvider) {
		final Timer timer = new Timer();
		instance = new ConnectionTestTimer(infoProvider);
		timer.scheduleAtFixedRate(instance, FIRST_PERIOD, PERIOD);
	}

	public static ConnectionTestTimer getInstance() {
		return instance;
	}

	/**
	 *
	 *
	 * @param infoProvider
	 *            ConnectionInfo.
	 */
	private ConnectionTestTimer(final ConnectionInfo infoProvider) {
		super();
		this.infoProvider = infoProvider;
		this.licenseProvider = new LCLicenseInfo(1, 
												 new int[0],1);
	}

	/**
	 * Logs the failure and halts the process.
	 */
	private void goodbye() {
		ExecutionLog.getInstance().error("License Server not found.");
		final String server = infoProvider.getServerIp();
		ExecutionLog.getInstance().error(
				"License Server Address: " + server + ":" + infoProvider.getServerPort());
		ExecutionLog.getInstance().error("License Controller is halting...");
		System.exit(-1);
	}

	/**
	 *
	 * @return is property lsReady true(good) or false(need to take any actions)
	 */
	public boolean isLsReady() {
		synchronized (this) {
			return lsReady;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		if (lsReady) {
			try {
				ExecutionLog.getInstance().info(
						"Looking for License Server at " + infoProvider.getServerIp() + ":"
								+ infoProvider.getServerPort());
				client = new LicenseServerClient(infoProvider);
				client.execute(MessageToken.OPERATION_GETSTATUS, licenseProvider);
				ExecutionLog.getInstance().info("License server found. ");
			} catch (Exception e) {
				synchronized (this) {
					lsReady = false;
				}
				goodbye();
			}
		}
	}
}
