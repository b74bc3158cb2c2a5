package lip6.ls3.kernel.test;

import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.Event;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.kernel.Time;

/**
 * a simple entity that processes <code>PerformancesEvent</code>s, optionally
 * spending a random amount of time busy or sleeping on each of them.
 */
final class PerformancesEntity extends Entity {

	private static final int MIN = 0;

	private static final int MAX = 1;

	private static final int DISPERSION = 1;

	private LS3Random random = new LS3Random();

	private History history = History.getInstance();

	private String name;

	private String[] args;

	private Entity[] entities;

	private int[] processing;

	private int[] sleeping;

	private long maxEvents;

	private long maxEntities;

	private long scheduled;

	/**
	 * creates a new performances entity.
	 *
	 * @param id an index
	 * @param args the parameters of the test
	 * @param entities the entities
	 */
	PerformancesEntity(int id, String[] args, Entity[] entities) {
		this.args = args;
		this.entities = entities;
		name = "Entity #" + id;
		maxEntities = entities.length;
		maxEvents = Integer.parseInt(args[PerformancesTest.EVENTS]);
		String[] processingTimeBounds = args[PerformancesTest.PROCESSING]
				.split(":");
		// Two slots: MIN keeps the lower bound, and MAX is turned below into the width of the
		// range.
		processing = new int[DISPERSION + DISPERSION];
		processing[MIN] = Integer.parseInt(processingTimeBounds[MIN]);
		processing[MAX] = Integer.parseInt(processingTimeBounds[MAX]);
		// Bounds of 0:0 switch the busy delay off, and null is the flag that process() tests.
		// Otherwise "3:7" becomes min 3 and width 4.
		if (processing[MIN] == 0 && processing[MAX] == 0)
			processing = null;
		else
			processing[MAX] -= processing[MIN];
		String[] sleepingTimeBounds = args[PerformancesTest.SLEEPING]
				.split(":");
		sleeping = new int[DISPERSION + DISPERSION];
		sleeping[MIN] = Integer.parseInt(sleepingTimeBounds[MIN]);
		sleeping[MAX] = Integer.parseInt(sleepingTimeBounds[MAX]);
		if (sleeping[MIN] == 0 && sleeping[MAX] == 0)
			sleeping = null;
		else
			sleeping[MAX] = sleeping[MAX] - sleeping[MIN];
	}

	/**
	 * returns a string representing the entity.
	 *
	 * @return a string representing the entity
	 */
	public String toString() {
		return name;
	}

	/**
	 * processes an initialization event.
	 *
	 * @param event the initialization event
	 */
	public void init(InitEvent event) {
		information("started");
		// The test runs before the decrement, so the body runs PRELOAD + 1 times. A preload of 2
		// makes 3 calls.
		for (int i = Integer.parseInt(args[PerformancesTest.PRELOAD]); i-- >= 0; )
			nextEvent();
	}

	/**
	 * processes the current event.
	 *
	 * @param event the current event
	 */
	public void process(Event event) {
		if (processing != null) {
			long roundedTime = processing[MIN];
			if (processing[MAX] != 0)
				roundedTime += random.nextInt(processing[MAX]);
			// The drawn value, in microseconds, is turned into nanoseconds for Time.timerTime().
			long time = roundedTime * Time.ONE_MICROS;
			long startTime = Time.timerTime();
			// busy wait
			while (startTime + time > Time.timerTime()) ;
		}
		if (sleeping != null) {
			long roundedTime = sleeping[MIN];
			if (sleeping[MAX] != 0)
				roundedTime += random.nextInt(sleeping[MAX]);
			try {
				// The value is split for sleep(millis, nanos). For example, 2500 gives 2 ms plus
				// 500000 ns.
				Thread.sleep(roundedTime / 1000L, (int) (roundedTime % 1000L) * 1000);
			} catch (InterruptedException e) {
				// nothing to do
			}
		}
		nextEvent();
	}

	/**
	 * schedules the next event on this entity, until the maximum number of
	 * events is reached.
	 */
	private void nextEvent() {
		// The post-increment caps this entity at maxEvents schedulings, preloaded ones included.
		// The counter keeps growing once the cap is reached.
		if (scheduled++ >= maxEvents)
			return;

		// Every event goes to this same entity, one millisecond after the current one.
		schedule(new PerformancesEvent(this, getTime() + Time.ONE_MILLIS));
	}

}
