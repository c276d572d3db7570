/*
 * Replays stored events through an EventWriter. start hands work to the executor, the executor
 * asks the scheduler to run flushEvents, and flushEvents writes every loaded event. start returns
 * before any event is written.
 */
package app.injection;

import java.util.Iterator;
import java.util.concurrent.Executor;

import storage.EventStore;
import scheduling.Scheduler;
import model.Event;

public class EventDispatcher {
	private final Executor executor;
	
	private final EventStore eventStore;
	
	private final EventWriter eventWriter;
	
	private final Scheduler scheduler;
	
	/**
	 * The constructor is package-private; EventDispatcherFactory.newInstance reaches it from the
	 * same package.
	 */
	EventDispatcher(Executor executor, EventStore eventStore, EventWriter eventWriter, Scheduler scheduler) {
		this.executor = executor;
		this.eventStore = eventStore;
		this.eventWriter = eventWriter;
		this.scheduler = scheduler;
	}
	
	private Object flushEvents() {
		Iterator<Event> events = eventStore.loadEvents().iterator();
		
		while (events.hasNext()) {
			Event event = events.next();
			
			// Each event is written with the argument 1; an empty store writes nothing.
			eventWriter.write(event, 1);
		}
		
		return null;
	}
	
	private void scheduleFlush() {
		scheduler.runTask(() -> flushEvents());
	}
	
	public void start() {
		executor.execute(
				() -> scheduleFlush()
		);
	}
}
