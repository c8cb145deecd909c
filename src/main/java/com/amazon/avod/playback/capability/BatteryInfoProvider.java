/*
 * Builds a fresh BatteryInfo snapshot on every get() call from the last sticky battery-changed
 * broadcast. Passing a null receiver to registerReceiver only returns that sticky intent and
 * leaves nothing registered, so no unregister step is needed. The raw integer status, health and
 * plug codes are looked up in each BatteryInfo enum's value map, and any code not found there
 * falls back to a fixed default.
 */
package com.amazon.avod.playback.capability;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.amazon.avod.battery.BatteryInfo;
import com.amazon.avod.util.DLog;

import java.util.Objects;

import javax.inject.Provider;

/**
 * This is used for getting the current status of the device Battery.
 */
public class BatteryInfoProvider implements Provider<BatteryInfo> {
    public final Context mContext;

    public BatteryInfoProvider(final Context context) {
        mContext = Objects.requireNonNull(context);
    }

    @Override
    public BatteryInfo get() {
        final Intent intent = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        final int level;
        final int scale;
        final float batteryPct;

        // No battery broadcast is available, so every field is unknown and the percentage is 0,
        // unlike the -1 used below for a missing level or scale.
        if (intent == null) {
            return new BatteryInfo(BatteryInfo.Status.UNKNOWN,
                    BatteryInfo.Health.UNKNOWN, BatteryInfo.PowerSource.NOT_PLUGGED,
                    0.0f, 0, 0);
        }

        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The -1 defaults mark missing extras, and checking for a zero scale prevents a division
        // that would yield infinity or NaN.
        if (level == -1 || scale == -1 || scale == 0) {
            batteryPct = -1;
        } else {
            // The scale is usually 100, but another scale also works: level 45 with scale 50 gives
            // 45 / 50 * 100 = 90.0.
            batteryPct = ((float) level / (float) scale) * 100.0f;
        }

        //This is in tenths of degree Celsius, So value of 365 indicates 36.5 degree Celsius
        final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        //In millivolts
        final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        final int healthIndicator = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                BatteryInfo.Health.UNSPECIFIED_FAILURE.getValue());
        final BatteryInfo.Health health;
        // A code that is not in the map becomes UNSPECIFIED_FAILURE, the same value used when the
        // extra is missing.
        if (BatteryInfo.Health.mValueMap.containsKey(healthIndicator)) {
            health = BatteryInfo.Health.mValueMap.get(healthIndicator);
        } else {
            health = BatteryInfo.Health.UNSPECIFIED_FAILURE;
        }

        final int statusCode = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryInfo.Status.UNKNOWN.getValue());

        final BatteryInfo.Status status;
        if (BatteryInfo.Status.mValueMap.containsKey(statusCode)) {
            status = BatteryInfo.Status.mValueMap.get(statusCode);
        } else {
            status = BatteryInfo.Status.UNKNOWN;
        }

        final int powerSrc = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
                BatteryInfo.PowerSource.NOT_PLUGGED.getValue());

        final BatteryInfo.PowerSource powerSource;
        if (BatteryInfo.PowerSource.mValueMap.containsKey(powerSrc)) {
            powerSource = BatteryInfo.PowerSource.mValueMap.get(powerSrc);
        } else {
            powerSource = BatteryInfo.PowerSource.NOT_PLUGGED;
        }

        final BatteryInfo batteryInfo = new BatteryInfo(status, health, powerSource, batteryPct,
                temperature, voltage);

        // The snapshot is logged on every call, because nothing is cached.
        DLog.logf("Battery Info: " + batteryInfo);

        return batteryInfo;
    }
}
