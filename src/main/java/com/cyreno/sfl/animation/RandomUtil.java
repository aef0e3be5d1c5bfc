package com.cyreno.sfl.animation;

import java.util.Random;

/**
 * Random numbers for the particle animations.
 */
public class RandomUtil
{
	private static final Random random = new Random();

	/** A float in [min, max). */
	public static float randFloatInRange(float min, float max)
	{
		return min + random.nextFloat() * (max - min);
	}

	/** An int in [min, maxExclusive); min when the range is empty. */
	public static int randIntInRange(int min, int maxExclusive)
	{
		return (maxExclusive <= min) ? min : min + random.nextInt(maxExclusive - min);
	}
}
