package com.ixdania.weatherconnect.task;

import com.ixdania.weatherconnect.IEsptouchListener;
import com.ixdania.weatherconnect.IEsptouchResult;

import java.util.List;

/**
 * One provisioning run. Execute it off the main thread, and cancel it through interrupt() from
 * another caller.
 */
public interface __IEsptouchTask {
	/**
	 * An interface field is implicitly static final, so users inline this constant and must be
	 * rebuilt when it changes.
	 */
	public static final boolean DEBUG = true;

	void setEsptouchListener(IEsptouchListener esptouchListener);

	/**
	 * Interrupt the Esptouch Task when User tap back or close the Configuration
	 * Activity. Don't call this method while the {@code #executeForResult()} or
	 * {@code #executeForResults(int)} method is calling
	 */
	void interrupt();

	/**
	 * Note: It can't be called on the main thread.
	 * 
	 * @return the result of Esptouch task, the result could be null
	 *         <ul>
	 *         <li>Return the result when Esptouch task success</li>
	 *         <li>Return null if the user cancel the task</li>
	 *         <li>Throw RuntimeException when IOException happen. e.g. Can't
	 *         get local device's BSSID</li>
	 *         <li>Throw RuntimeException when call this method on main thread
	 *         </li>
	 *         </ul>
	 * @throws RuntimeException
	 *             if the task is not stopped by interrupt and no result is
	 *             found.
	 */
	IEsptouchResult executeForResult() throws RuntimeException;

	/**
	 * @param expectTaskResultCount
	 *            the expect Esptouch result count you want to query
	 * @return the result list of Esptouch task, at most {@code expectTaskResultCount}
	 *         results in the list. The list could be empty if the user cancel
	 *         the task or any other reason cause the task interrupt
	 *         <ul>
	 *         <li>Return the results when Esptouch task success if the task
	 *         find enough result</li>
	 *         <li>Return empty list if the user cancel the task</li>
	 *         <li>Throw RuntimeException when IOException happen. e.g. Can't
	 *         get local device's BSSID</li>
	 *         <li>Throw RuntimeException when call this method on main thread
	 *         </li>
	 *         </ul>
	 * @throws RuntimeException
	 *             if the task is not stopped by interrupt and no result is
	 *             found.
	 */
	List<IEsptouchResult> executeForResults(int expectTaskResultCount)
			throws RuntimeException;

	/**
	 * Lets callers tell a cancelled run, which yields null or an empty list, from one that found
	 * nothing and threw.
	 */
	boolean isCancelled();
}
