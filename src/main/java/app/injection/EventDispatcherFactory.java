package app.injection;

import java.util.concurrent.Executor;

import b1.b_2;
import storage.EventStore;
import h5.a_2;
import scheduling.Scheduler;

/**
 * Every get() builds a new EventDispatcher from the four fields, in the order the constructor
 * expects.
 */
public final class EventDispatcherFactory implements b_2<EventDispatcher> {
  private final a_2<Executor> executorProvider;

  private final a_2<EventStore> eventStoreProvider;

  private final a_2<EventWriter> eventWriterProvider;

  private final a_2<Scheduler> schedulerProvider;

  public EventDispatcherFactory(a_2<Executor> executorProvider,
      a_2<EventStore> eventStoreProvider, a_2<EventWriter> eventWriterProvider,
      a_2<Scheduler> schedulerProvider) {
    this.executorProvider = executorProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventWriterProvider = eventWriterProvider;
    this.schedulerProvider = schedulerProvider;
  }

  /**
   * Does nothing beyond calling the constructor.
   */
  public static EventDispatcherFactory create(a_2<Executor> executorProvider,
      a_2<EventStore> eventStoreProvider, a_2<EventWriter> eventWriterProvider,
      a_2<Scheduler> schedulerProvider) {
    return new EventDispatcherFactory(executorProvider, eventStoreProvider, eventWriterProvider, schedulerProvider);
  }

  /**
   * Public route to a dispatcher, since the EventDispatcher constructor is package-private and
   * cannot be called from outside this package.
   */
  public static EventDispatcher newInstance(Executor executor, EventStore eventStore,
      EventWriter eventWriter, Scheduler scheduler) {
    return new EventDispatcher(executor, eventStore, eventWriter, scheduler);
  }

  @Override
  public EventDispatcher get() {
    return newInstance(executorProvider.get(), eventStoreProvider.get(), eventWriterProvider.get(), schedulerProvider.get());
  }
}
