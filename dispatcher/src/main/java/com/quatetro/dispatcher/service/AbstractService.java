/*
 * Reads a service's tuning values once, in the constructor, from an Apache Commons Configuration,
 * and exposes them through getters with no setters, so they stay fixed after construction. Each
 * value is first looked up under "<serviceName>.<key>", then under
 * "default_service_configuration.<key>", and then a hard fallback or a lower bound is applied. The
 * message wait time-out is derived from the retry count and the retry delay and is stored in
 * milliseconds.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.IDispatcherService;
import com.quatetro.dispatcher.OPHRSLogger;

import org.apache.commons.configuration.Configuration;

public abstract class AbstractService implements IDispatcherService {

	private String serviceName;

	private int idleTimeOut;

	private int workingTimeOut;

	private int maxRetryCount;

	private int delayBeforeRetry;

	private long msgWaitTimeOut;

	private int poolSize;

	public AbstractService(String aServiceName, Configuration configuration) {
		this.serviceName = aServiceName;

		// A pool size of 0 counts as "not set", so an explicit 0 in the configuration also falls
		// through to the default key and then to 3.
		this.poolSize = configuration.getInt(aServiceName + "." + "pool_size", 0);

		if (poolSize == 0) {
			this.poolSize = configuration.getInt("default_service_configuration" + "." + "pool_size", 0);
			OPHRSLogger.service.debug("Pool size is <" + Integer.toString(this.poolSize) + "> (Default value for service read from configuration)");
		}

		if (poolSize == 0) {
			this.poolSize = 3;
			OPHRSLogger.service.debug("Pool size is <" + Integer.toString(this.poolSize) + "> (Fallback value)");
		}
		OPHRSLogger.service.info("1070", new Object[] { aServiceName, Integer.toString(this.poolSize) });

		// read the timeout
		idleTimeOut = configuration.getInt(aServiceName + "." + "idle_time_out", -1);
		if (idleTimeOut == -1)
			idleTimeOut = configuration.getInt("default_service_configuration" + "." + "idle_time_out", -1);
		// Only positive values below 60 are raised: 30 becomes 60, while -1 (set nowhere), 0 or
		// other negatives are kept as they are.
		if (idleTimeOut < 60 && idleTimeOut > 0) {
			idleTimeOut = 60;
			OPHRSLogger.service.debug("Idle time-out is <" + Integer.toString(idleTimeOut) + "> (Value defaulted to 60 sec)");
		}
		OPHRSLogger.service.info("1071", new Object[] { aServiceName, Integer.toString(idleTimeOut) });

		// read the working timeout
		workingTimeOut = configuration.getInt(aServiceName + "." + "working_time_out", -1);
		if (workingTimeOut == -1)
			workingTimeOut = configuration.getInt("default_service_configuration" + "." + "working_time_out", -1);
		// If the key is set nowhere, the value becomes 3600. Anything still below 60 is then
		// raised to 60, so -5 becomes 60.
		if (workingTimeOut == -1)
			workingTimeOut = 3600;
		if (workingTimeOut < 60)
			workingTimeOut = 60;
		OPHRSLogger.service.info("1072", new Object[] { serviceName, Integer.toString(workingTimeOut) });

		// read the max retry count
		maxRetryCount = configuration.getInt(aServiceName + "." + "max_retry_count", -1);
		// The fallback of 1 applies only when the key is missing at both levels; a -1 written
		// under the default key is kept.
		if (maxRetryCount == -1)
			maxRetryCount = configuration.getInt("default_service_configuration" + "." + "max_retry_count", 1);
		OPHRSLogger.service.info("1073", new Object[] { serviceName, Integer.toString(maxRetryCount) });

		// read the retry delay
		delayBeforeRetry = configuration.getInt(aServiceName + "." + "delay_before_retry", -1);
		if (delayBeforeRetry == -1)
			delayBeforeRetry = configuration.getInt("default_service_configuration" + "." + "delay_before_retry", 1);
		OPHRSLogger.service.info("1074", new Object[] { serviceName, Integer.toString(delayBeforeRetry) });

		// pre-compute the value for message wait timeout
		msgWaitTimeOut = (delayBeforeRetry * maxRetryCount);
		if (msgWaitTimeOut < 10)
			msgWaitTimeOut = 10;
		msgWaitTimeOut *= 1000;

		// Logged in seconds again, which undoes the millisecond scaling above.
		OPHRSLogger.service.info("1075", new Object[] { serviceName, Long.toString(msgWaitTimeOut / 1000) });
	}

	public int getIdleTimeOut() {
		return idleTimeOut;
	}

	public int getWorkingTimeOut() {
		return workingTimeOut;
	}

	protected int getMaxRetryCount() {
		return maxRetryCount;
	}

	protected int getDelayBeforeRetry() {
		return delayBeforeRetry;
	}

	protected long getMsgWaitTimeOut() {
		return msgWaitTimeOut;
	}

	protected int getPoolSize() {
		return poolSize;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

}
