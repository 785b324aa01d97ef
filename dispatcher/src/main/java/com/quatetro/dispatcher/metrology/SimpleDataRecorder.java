package com.quatetro.dispatcher.metrology;

import java.util.ArrayList;
import java.util.List;

/**
 * Records samples stamped with the current time.
 * <p>
 * The first recorded sample is a 0 value, and each flush starts the next period with the last recorded value,
 * so that the temporal mean can be computed on every period.
 * </p>
 * 
 */
public class SimpleDataRecorder implements IDataRecorder
{
	private final List<Sample> samples = new ArrayList<Sample>();

	public SimpleDataRecorder()
	{
		// The initial 0 sample keeps the list non-empty, which flush relies on when it takes the
		// last value.
		record(0d);
	}

	@Override
	public synchronized void record(double value)
	{
		samples.add(new Sample(value));
	}

	/**
	 * Get the samples recorded since the last flush. The last recorded value is kept as the first sample of the next period.
	 * 
	 * @return the recorded sample during the last period
	 */
	public synchronized List<Sample> flush()
	{
		// Returns a copy, so later records do not appear in the returned list.
		final List<Sample> backup = new ArrayList<Sample>(samples);
		samples.clear();
		// The carried value gets the flush time as its instant, so the next period starts exactly
		// here.
		samples.add(new Sample(backup.get(backup.size() - 1).value));
		return backup;
	}

}
