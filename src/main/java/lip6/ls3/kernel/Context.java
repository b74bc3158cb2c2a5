/*
 * Keeps one delivery context (thread, event, entity, start) per thread in an inheritable
 * thread-local, which threads created afterwards by a context-holding thread inherit. It caches
 * the last lookup in two static fields; every static method is synchronized on the class so this
 * cache always agrees with the thread-local values.
 */
package lip6.ls3.kernel;

final class Context {

	private static final InheritableThreadLocal<Context> threadContext =
		new InheritableThreadLocal<Context>();
	private static Thread lastThread;
	private static Context lastContext;


	long start;
	Event event;
	Entity entity;
	Thread thread;


	public Context() { }


	public String toString() {
		return "[" + thread + " delivering " + event + " to " + entity + "]";
	}


	public static Context createContext() {
		return createContext(null);
	}
	public static synchronized Context createContext(Entity entity) {
		Context context = new Context();
		threadContext.set(context);
		context.thread = Thread.currentThread();
		context.entity = entity;
		lastThread = null;
		return context;
	}


	public static synchronized void currentContext(Context context) {
		context.thread = Thread.currentThread();
		threadContext.set(context);
		// As in createContext, the cache is cleared so the next lookup returns this context.
		lastThread = null;
	}


	public static synchronized Context currentContext() {
		Thread currentThread = Thread.currentThread();
		// A thread other than the cached one refreshes the cache from the thread-local. Repeated
		// calls from the same thread return lastContext without reading it.
		if(currentThread != lastThread) {
			lastThread = currentThread;
			lastContext = threadContext.get();
		}
		return lastContext;
	}
}
