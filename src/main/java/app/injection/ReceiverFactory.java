/*
 * Dagger factory for EventReceiver that pulls one value from each of nine providers on every get
 * call and passes them by position. The parameter order of the constructor, create, newInstance
 * and get must line up. Most parameter types differ, so a mismatch there fails to compile, but the
 * two Clock providers do not.
 */
package app.injection;

import config.ServiceConfig;

import android.content.Context;

import storage.EventStore;
import storage.SchedulerConfig;
import javax.inject.Provider;
import scheduling.Scheduler;
import time.Clock;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

public final class ReceiverFactory implements Factory<EventReceiver> {
  private final Provider<Context> contextProvider;

  private final Provider<ServiceConfig> serviceConfigProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<EventWriter> eventWriterProvider;

  private final Provider<Executor> executorProvider;

  private final Provider<Scheduler> schedulerProvider;

  private final Provider<Clock> clockProvider;

  /**
   * Has the same type as clockProvider. Its position decides that it becomes the uptime clock, and
   * swapping the two still compiles.
   */
  private final Provider<Clock> uptimeClockProvider;

  private final Provider<SchedulerConfig> schedulerConfigProvider;

  /**
   * The constructor only stores the providers and calls none of them, so building the factory
   * creates no dependency.
   */
  public ReceiverFactory(
      Provider<Context> contextProvider,
      Provider<ServiceConfig> serviceConfigProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<EventWriter> eventWriterProvider,
      Provider<Executor> executorProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<Clock> clockProvider,
      Provider<Clock> uptimeClockProvider,
      Provider<SchedulerConfig> schedulerConfigProvider) {
    this.contextProvider = contextProvider;
    this.serviceConfigProvider = serviceConfigProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventWriterProvider = eventWriterProvider;
    this.executorProvider = executorProvider;
    this.schedulerProvider = schedulerProvider;
    this.clockProvider = clockProvider;
    this.uptimeClockProvider = uptimeClockProvider;
    this.schedulerConfigProvider = schedulerConfigProvider;
  }

  public static ReceiverFactory create(
      Provider<Context> contextProvider,
      Provider<ServiceConfig> serviceConfigProvider,
      Provider<EventStore> eventStoreProvider,
      Provider<EventWriter> eventWriterProvider,
      Provider<Executor> executorProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<Clock> clockProvider,
      Provider<Clock> uptimeClockProvider,
      Provider<SchedulerConfig> schedulerConfigProvider) {
    // create forwards its arguments in the same order, so the two Clock providers land in the same
    // fields the constructor names.
    return new ReceiverFactory(
        contextProvider,
        serviceConfigProvider,
        eventStoreProvider,
        eventWriterProvider,
        executorProvider,
        schedulerProvider,
        clockProvider,
        uptimeClockProvider,
        schedulerConfigProvider);
  }

  /**
   * This bypasses the providers for callers that already hold the values. Its parameters map
   * one-to-one, in order, onto the EventReceiver constructor.
   */
  public static EventReceiver newInstance(
      Context context,
      ServiceConfig serviceConfig,
      EventStore eventStore,
      EventWriter eventWriter,
      Executor executor,
      Scheduler scheduler,
      Clock clock,
      Clock uptimeClock,
      SchedulerConfig schedulerConfig) {
    // Each call builds a new EventReceiver.
    return new EventReceiver(context, serviceConfig, eventStore, eventWriter, executor, scheduler, clock, uptimeClock, schedulerConfig);
  }

  @Override
  public EventReceiver get() {
    // clockProvider supplies clock and uptimeClockProvider supplies uptimeClock, in that order.
    return newInstance(contextProvider.get(),
        serviceConfigProvider.get(),
        eventStoreProvider.get(),
        eventWriterProvider.get(),
        executorProvider.get(),
        schedulerProvider.get(),
        clockProvider.get(),
        uptimeClockProvider.get(),
        schedulerConfigProvider.get());
  }
}
