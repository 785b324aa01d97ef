package com.quatetro.dispatcher.metrology;

import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Some statistic calculations on a list of {@link Sample}.
 * 
 */
public class SampleUtils
{
	/**
	 * Get the minimum value.
	 * 
	 * @param samples from wich we want to extract the minimum value
	 * @return the minimum value. If the list is empty, a <code>NullPointerException</code> is thrown
	 */
	public static double min(List<Sample> samples)
	{
		Validate.notNull(samples, "The given list of samples is null");
		// Null means no sample has been seen yet, so the first value seeds the result whatever its
		// sign.
		Double min = null;
		for (Sample sample : samples)
			if (min == null) min = sample.value;
			else min = Math.min(min, sample.value);
		return min;
	}

	/**
	 * Get the maximum value.
	 * 
	 * @param samples from wich we want to extract the maximum value
	 * @return the maximum value. If the list is empty, a <code>NullPointerException</code> is thrown
	 */
	public static double max(List<Sample> samples)
	{
		Validate.notNull(samples, "The given list of samples is null");
		// Seeded like min; an empty list leaves null, which fails when unboxed on return.
		Double max = null;
		for (Sample sample : samples)
			if (max == null) max = sample.value;
			else max = Math.max(max, sample.value);
		return max;
	}

	/**
	 * Get the sum of <b>value of samples</b>.
	 * 
	 * @param samples from wich we want to sum values
	 * @return the sum of sample values. If the list is empty, return is 0
	 */
	public static double sum(List<Sample> samples)
	{
		Validate.notNull(samples, "The given list of samples is null");
		double sum = 0d;
		for (Sample sample : samples)
			sum += sample.value;
		return sum;
	}

	/**
	 * Get the count of samples.
	 * 
	 * @param samples from which we want the count
	 * @return the sample count. If the list is empty, return is 0
	 */
	public static int count(List<Sample> samples)
	{
		Validate.notNull(samples, "The given list of samples is null");
		return samples.size();
	}

	/**
	 * The mean value (sum / count).
	 * 
	 * <p>
	 * <b>For example</b>, let the samples below<br/>
	 * <ul>
	 * <li>s1(instant: 1000, value: 1)</li>
	 * <li>s2(instant: 2000, value: 1)</li>
	 * <li>s3(instant: 3000, value: 4)</li>
	 * <li>s4(instant: 5000, value: 0)</li>
	 * </ul>
	 * sum = 1 + 1 + 4 + 0 = 6; count = 4. So the mean value will be <b>6 / 4 = 1.5</b>.
	 * </p>
	 * 
	 * @param samples from which we want the mean value
	 * @return the mean value. If the list is empty, return is <code>NaN</code>
	 */
	public static double mean(List<Sample> samples)
	{
		Validate.notNull(samples, "The given list of samples is null");
		return sum(samples) / count(samples);
	}

	/**
	 * Evaluate the mean value over time. Each sample is weighted by the time elapsed until the next sample (or until now for the last one).
	 * <p>
	 * <b>
	 * For example</b>, let a list of samples below<br />
	 * <ul>
	 * <li>s1(instant: 1000, value: 1)</li>
	 * <li>s2(instant: 2000, value: 1)</li>
	 * <li>s3(instant: 3000, value: 4)</li>
	 * <li>s4(instant: 5000, value: 0)</li>
	 * </ul>
	 * 
	 * The evaluation of the temporal mean will be:
	 * <b>(1 * (2000 - 1000) + 1 * (3000 - 2000) + 4 * (5000 - 3000) + 0 * (now - 5000)) / (now - 1000)</b>
	 * </p>
	 * 
	 * @param samples on wich we want to evaluate the mean over time
	 * @return the mean over time
	 */
	public static double temporalMean(List<Sample> samples)
	{
		// Samples must be in instant order; an earlier instant after a later one gives a negative
		// weight.
		Validate.notNull(samples, "The given list of samples is null");
		// A single sample is its own mean; the shortcut also avoids 0/0 when that sample was
		// recorded in the current millisecond.
		if (samples.size() == 1) return samples.iterator().next().value;

		final long now = System.currentTimeMillis();
		double sum = 0;

		Sample prevSample = null;
		for (Sample sample : samples)
		{
			// Each value is weighted by the time until the next sample.
			if (prevSample != null) sum += (prevSample.value) * (sample.instant - prevSample.instant);
			prevSample = sample;
		}

		// The last value counts until now. With the example above and now = 6000: (1000 + 1000 +
		// 8000 + 0) / 5000 = 2. An empty list leaves prevSample null here and throws
		// NullPointerException.
		sum += prevSample.value * (now - prevSample.instant);

		return sum / (now - samples.get(0).instant);
	}

}
