/*
 * Receives one measured value for each call to record.
 */
package com.quatetro.dispatcher.metrology;

public interface IDataRecorder
{
	void record(double d);
}
