/*
 * Computes an array's arithmetic mean once when constructed; an empty array yields NaN.
 */
package jsa;

public class stats
{
	private double mean;

	public stats( double data[] )
	{
		double sum = 0.0;
		for( int i = 0; i < data.length; i++ )
		{
			sum += data[i];
		}
		mean = sum / data.length;
	}

	public double getMean()
	{
		return mean;
	}
}
