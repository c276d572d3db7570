/*
 * Dagger factory that builds a new EventDispatcher on each get call, pulling one value from each
 * of the four providers in constructor order. create wraps existing providers, while newInstance
 * builds straight from values for callers that already hold them.
 */
package app.injection;

import java.util.concurrent.Executor;

import dagger.internal.Factory;
import storage.EventStore;
import javax.inject.Provider;
import scheduling.Scheduler;

public final class EventDispatcherFactory implements Factory<EventDispatcher> {
  private final Provider<Executor> executorProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<EventWriter> eventWriterProvider;

  private final Provider<Scheduler> schedulerProvider;

  public EventDispatcherFactory(Provider<Executor> executorProvider,
      Provider<EventStore> eventStoreProvider, Provider<EventWriter> eventWriterProvider,
      Provider<Scheduler> schedulerProvider) {
    this.executorProvider = executorProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventWriterProvider = eventWriterProvider;
    this.schedulerProvider = schedulerProvider;
  }

  public static EventDispatcherFactory create(Provider<Executor> executorProvider,
      Provider<EventStore> eventStoreProvider, Provider<EventWriter> eventWriterProvider,
      Provider<Scheduler> schedulerProvider) {
    return new EventDispatcherFactory(executorProvider, eventStoreProvider, eventWriterProvider, schedulerProvider);
  }

  public static EventDispatcher newInstance(Executor executor, EventStore eventStore,
      EventWriter eventWriter, Scheduler scheduler) {
    return new EventDispatcher(executor, eventStore, eventWriter, scheduler);
  }

  @Override
  public EventDispatcher get() {
    // The providers are queried on every call, not cached. Two get calls give two dispatchers,
    // though their dependencies may be shared if the providers return shared instances.
    return newInstance(executorProvider.get(), eventStoreProvider.get(), eventWriterProvider.get(), schedulerProvider.get());
  }
}
