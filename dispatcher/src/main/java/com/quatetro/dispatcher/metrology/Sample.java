package com.quatetro.dispatcher.metrology;

import org.apache.commons.lang.Validate;

/**
 * Simple wrapper that stores the time instant and the value of a measured data.
 * 
 */
public class Sample implements Comparable<Sample>
{
	public final long instant;
	public final double value;

	/**
	 * Stamps the current time; unlike the other constructor, it skips the positive-instant check.
	 */
	public Sample(double value)
	{
		this.instant = System.currentTimeMillis();
		this.value = value;
	}

	/**
	 * @param instant of the measure
	 * @param value of the measure
	 */
	public Sample(long instant, double value)
	{
		Validate.isTrue(instant > 0, "The given instant <" + instant + "> must be positive");
		this.instant = instant;
		this.value = value;
	}

	/**
	 * Orders by instant only, so samples with equal instants compare as 0 whatever their values.
	 * Comparing the sign avoids casting a long difference to int.
	 */
	@Override
	public int compareTo(Sample o)
	{
		long delta = instant - o.instant;
		if (delta > 0) return 1;
		if (delta < 0) return -1;
		return 0;
	}

	@Override
	public String toString()
	{
		return "Sample[instant=" + instant + ", value=" + value + "]";
	}
}
