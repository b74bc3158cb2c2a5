package lip6.ls3.kernel.test;

import lip6.ls3.kernel.Entity;
import lip6.ls3.kernel.Event;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.InitEvent;
import lip6.ls3.kernel.LS3Random;

/**
 * a simple entity that just processes <code>RegressionEvent</code>s.
 * 
 */
final class RegressionEntity extends Entity {

	private LS3Random random = new LS3Random();

	private History history = History.getInstance();

	private String name;

	private String[] args;

	private Entity[] entities;

	private long events;

	private long count;

	private int entity;

	/**
	 * creates a new entity.
	 * 
	 * @param id
	 *            an index
	 * @param args
	 *            the parameters of the test
	 * @param entities
	 *            the entities
	 */
	RegressionEntity(int id, String[] args, Entity[] entities) {
		this.args = args;
		this.entities = entities;
		name = "Entity #" + id;
		// This is the cap on how many events this entity schedules, counting the one scheduled
		// from init().
		events = Integer.parseInt(args[RegressionTests.EVENTS]);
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
	 * @param event
	 *            the initialization event
	 */
	public void init(InitEvent event) {
		information("started");
		nextEvent();
	}

	/**
	 * processes the current event.
	 * 
	 * @param event
	 *            the current event
	 */
	public void process(Event event) {
		nextEvent();
	}

	/**
	 * schedules the next event on this entity, until the number of events is
	 * reached.
	 */
	private void nextEvent() {
		// Once count reaches events, no further event is scheduled, and processing stops for this
		// entity.
		if (count >= events)
			return;
		count++;
		entity--;
		if (entity < 0)
			entity = entities.length - 1;
		// The next event always goes to this entity, one time unit later.
		schedule(new RegressionEvent(this, getTime() + 1));
	}

}
