/*
 * Measures wall-clock time between start and stop with SystemWrapper. On stopAndRecord it sends
 * that time as an event through the builder it holds. startTime and stopTime use -1 to mean not
 * yet set. A timer records at most once: a successful record marks it discarded, and any later
 * stopAndRecord, or any call after discard, returns -1 without sending.
 */
package com.amazon.identity.auth.device;

import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.mobi.common.utils.SystemWrapper;

public class MinervaPlatformMetricsTimer extends MetricsTimer {
   private final MinervaMetricEvent.MetricEventBuilder<?> builder;
   private boolean discarded;
   private String name;
   private final SystemWrapper systemWrapper;
   private long startTime = -1L;
   private long stopTime = -1L;

   public MinervaPlatformMetricsTimer(MinervaMetricEvent.MetricEventBuilder<?> b, String name) {
      this.name = name;
      this.builder = b;
      this.systemWrapper = new SystemWrapper();
   }

   public MinervaPlatformMetricsTimer(String name) {
      this.name = name;
      this.builder = Metrics2.newMetricEventBuilder();
      this.systemWrapper = new SystemWrapper();
   }

   @Override
   public void discard() {
      this.discarded = true;
   }

   @Override
   public double getElapsedMillis() {
      double elapsedMillis;
      // If the timer has not started, the result is 0. After a stop, it is stop minus start. While
      // running, it is now minus start; for example, a start at 1000 and now at 1250 gives 250. A
      // stop in the same millisecond as start fails the check and falls to the running branch.
      if(this.startTime < 0L) {
         elapsedMillis = 0.0D;
      } else if(this.stopTime > this.startTime) {
         elapsedMillis = (double)(this.stopTime - this.startTime);
      } else {
         elapsedMillis = (double)(this.systemWrapper.currentTimeMillis() - this.startTime);
      }

      return elapsedMillis;
   }

   @Override
   public double recordElapsed() {
      // Behaves the same as stopAndRecord, so it also ends the timer.
      return this.stopAndRecord();
   }

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public void start() {
      this.startTime = this.systemWrapper.currentTimeMillis();
   }

   @Override
   public double stop() {
      this.stopTime = this.systemWrapper.currentTimeMillis();
      return this.getElapsedMillis();
   }

   @Override
   public double stopAndRecord() {
      double elapsed;
      // Each failure case returns -1 and records nothing; the checks run in the order name,
      // discarded, started.
      if(TextUtils.isEmpty(this.name)) {
         AppLogger.debug("MinervaPlatformMetricsTimer");
         elapsed = -1.0D;
      } else if(this.discarded) {
         StringBuilder message = (new StringBuilder()).append("Timer already discarded/recorded : ");
         String timerName = this.name;
         message = message.append(timerName);
         AppLogger.debug("MinervaPlatformMetricsTimer");
         elapsed = -1.0D;
      } else if(this.startTime < 0L) {
         StringBuilder message = (new StringBuilder()).append("Timer not started : ");
         String timerName = this.name;
         message = message.append(timerName);
         AppLogger.debug("MinervaPlatformMetricsTimer");
         elapsed = -1.0D;
      } else {
         long start = this.startTime;
         // An earlier stop keeps its time, so calling stop and then stopAndRecord records the stop
         // moment, not the current time.
         if(this.stopTime <= 0L) {
            this.stopTime = this.systemWrapper.currentTimeMillis();
         }

         elapsed = (double)(this.stopTime - start);
         // The timer name becomes the event name; any other fields already on the builder, such as
         // counters, go out with it.
         this.builder.setEventName(this.name).setDurationMs(Double.valueOf(elapsed)).build().record();
         // Marks the timer as used, so a second call records nothing.
         this.discard();
      }

      return elapsed;
   }
}
