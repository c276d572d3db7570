package app.injection;

import config.ServiceConfig;

import android.content.Context;

import storage.EventStore;
import storage.SchedulerConfig;
import h5.a_2;
import scheduling.Scheduler;
import time.Clock;

import b1.b_2;

import java.util.concurrent.Executor;

/**
 * Every get() builds a new EventReceiver, taking each dependency from its field at that moment.
 */
public final class ReceiverFactory implements b_2<EventReceiver> {
  private final a_2<Context> contextProvider;

  private final a_2<ServiceConfig> serviceConfigProvider;

  private final a_2<EventStore> eventStoreProvider;

  private final a_2<EventWriter> eventWriterProvider;

  private final a_2<Executor> executorProvider;

  private final a_2<Scheduler> schedulerProvider;

  private final a_2<Clock> clockProvider;

  /**
   * Both clock fields have the same type. Their position decides which one becomes the uptime
   * clock, and swapping them still compiles.
   */
  private final a_2<Clock> clockProvider2;

  private final a_2<SchedulerConfig> schedulerConfigProvider;

  public ReceiverFactory(
      a_2<Context> contextProvider,
      a_2<ServiceConfig> serviceConfigProvider,
      a_2<EventStore> eventStoreProvider,
      a_2<EventWriter> eventWriterProvider,
      a_2<Executor> executorProvider,
      a_2<Scheduler> schedulerProvider,
      a_2<Clock> clockProvider,
      a_2<Clock> clockProvider2,
      a_2<SchedulerConfig> schedulerConfigProvider) {
    this.contextProvider = contextProvider;
    this.serviceConfigProvider = serviceConfigProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.eventWriterProvider = eventWriterProvider;
    this.executorProvider = executorProvider;
    this.schedulerProvider = schedulerProvider;
    this.clockProvider = clockProvider;
    this.clockProvider2 = clockProvider2;
    this.schedulerConfigProvider = schedulerConfigProvider;
  }

  /**
   * Static entry point that does nothing beyond calling the constructor with the same arguments.
   */
  public static ReceiverFactory create(
      a_2<Context> contextProvider,
      a_2<ServiceConfig> serviceConfigProvider,
      a_2<EventStore> eventStoreProvider,
      a_2<EventWriter> eventWriterProvider,
      a_2<Executor> executorProvider,
      a_2<Scheduler> schedulerProvider,
      a_2<Clock> clockProvider,
      a_2<Clock> clockProvider2,
      a_2<SchedulerConfig> schedulerConfigProvider) {
    return new ReceiverFactory(
        contextProvider,
        serviceConfigProvider,
        eventStoreProvider,
        eventWriterProvider,
        executorProvider,
        schedulerProvider,
        clockProvider,
        clockProvider2,
        schedulerConfigProvider);
  }

  /**
   * Argument order must match the EventReceiver constructor. Because the two Clock parameters
   * share a type, a mix-up there is not caught by the compiler.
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
    return new EventReceiver(context, serviceConfig, eventStore, eventWriter, executor, scheduler, clock, uptimeClock, schedulerConfig);
  }

  @Override
  public EventReceiver get() {
    // clockProvider supplies clock and clockProvider2 supplies uptimeClock, in that order.
    return newInstance(contextProvider.get(),
        serviceConfigProvider.get(),
        eventStoreProvider.get(),
        eventWriterProvider.get(),
        executorProvider.get(),
        schedulerProvider.get(),
        clockProvider.get(),
        clockProvider2.get(),
        schedulerConfigProvider.get());
  }
}
