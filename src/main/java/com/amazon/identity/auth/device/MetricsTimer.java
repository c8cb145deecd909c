/*
 * Defines the timing contract and chooses an implementation for it. One choice is a builder-backed
 * timer that records its duration as an event; the other is a no-op timer whose stops and getters
 * return -1.
 */
package com.amazon.identity.auth.device;

public abstract class MetricsTimer {
   public static MetricsTimer create(MinervaMetricEvent.MetricEventBuilder<?> builder, String name) {
      // A null builder yields the no-op timer, so callers can time and stop without their own null
      // check.
      return builder != null?new MinervaPlatformMetricsTimer(builder, name):new MetricsTimer.NoOpTimer();
   }

   public abstract double getElapsedMillis();

   public abstract double recordElapsed();

   public abstract void start();

   public abstract double stop();

   public abstract double stopAndRecord();

   public abstract void discard();

   public abstract void setName(String name);

   public static final class NoOpTimer extends MetricsTimer {
      @Override
      public void discard() {
      }

      @Override
      public double getElapsedMillis() {
         // -1 marks that nothing was measured, the same value the real timer returns when it
         // cannot record.
         return -1.0D;
      }

      @Override
      public double recordElapsed() {
         return -1.0D;
      }

      @Override
      public void setName(String name) {
      }

      @Override
      public void start() {
      }

      @Override
      public double stop() {
         return -1.0D;
      }

      @Override
      public double stopAndRecord() {
         return -1.0D;
      }
   }
}
