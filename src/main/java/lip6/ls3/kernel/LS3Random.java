package lip6.ls3.kernel;

import java.util.Random;

/**
 * Pseudo-random number generator seeded from the kernel configuration.
 * 
 */

public class LS3Random extends Random {

	static final long RANDOM = -1;

	private static final History history = History.getInstance("LS3Random");

	private static final KernelConfiguration configuration =
												KernelConfiguration.getInstance();

/**
 * Creates a new object and allocates a pseudo-random generator. The seed of this
 * generator can either be derived from a time value or specified by the
 * {@link KernelConfiguration#randomSeed} configuration property of the simulation.
 */
	public LS3Random() {

		// RANDOM (-1) seeds from the nanosecond timer, so each run differs. Any other value gives
		// a repeatable sequence.
		long seed = configuration.randomSeed!=RANDOM ?
											configuration.randomSeed :
											Time.timerTime();

		// The seed is traced so that a timer-seeded run can be replayed by setting randomSeed.
		history.trace("allocating LS3 random number generator with seed " + seed);

		setSeed(seed);
	}
}
