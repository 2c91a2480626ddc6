package com.lanravik.cosmo_bike_android.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * A Chronometer that keeps its time across stop and start, until reset.
 */
public class PausableChronometer extends Chronometer {

    /**
     * Time counted before the last stop, in ms.
     */
    private long timeWhenStopped = 0;
    private boolean running = false;

    public PausableChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void start() {
        setBase(SystemClock.elapsedRealtime() - timeWhenStopped);
        running = true;
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (running) {
            timeWhenStopped = SystemClock.elapsedRealtime() - getBase();
        }
        running = false;
    }

    public void reset() {
        stop();
        timeWhenStopped = 0;
        setBase(SystemClock.elapsedRealtime());
    }

    /**
     * @return the time counted, in ms
     */
    public long getCurrentTime() {
        return running ? SystemClock.elapsedRealtime() - getBase() : timeWhenStopped;
    }
}
