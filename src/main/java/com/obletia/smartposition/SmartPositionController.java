/*
 * Runs a positioning engine that switches among GPS, network and passive location listeners
 * according to a Mode and a State machine, and publishes a smoothed current location to an
 * optional PositionListener. Raw fixes from the listeners go into per-source LocationAverager
 * histories. scheduleAlarm then picks the location to publish, and in BALANCED mode refineGpsFix
 * uses stillness and search timers to move between active GPS, GPS-off fixed and passive-search
 * states. After start, state changes go through setState, which resets trackers, calls transition
 * to start or stop listeners, notifies the listener and saves a JSON snapshot to
 * SharedPreferences. A CountdownTimer re-runs the tracker checks when the nearest review time
 * comes due.
 */
package com.obletia.smartposition;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.obletia.util.CountdownTimer;
import com.obletia.util.JsonUtils;
import com.obletia.util.Stopwatch;
import com.obletia.util.TimeUtils;
import com.obletia.smartposition.SmartPosition.Mode;
import com.obletia.smartposition.SmartPosition.SourceType;
import com.obletia.smartposition.SmartPosition.State;
import com.obletia.smartposition.tracking.GpsListener;
import com.obletia.smartposition.tracking.LocationAverager;
import com.obletia.smartposition.tracking.NetworkListener;
import com.obletia.smartposition.tracking.PassiveListener;
import com.obletia.smartposition.tracking.ReviewWindow;
import com.obletia.smartposition.tracking.StayTracker;
import com.obletia.smartposition.tracking.UsageTimer;

import org.json.JSONObject;

import timber.log.Timber;

public final class SmartPositionController {
    /**
     * When the countdown ends, the same checks run that transition runs after a state change.
     * scheduleAlarm then re-arms the timer, so checks keep repeating for as long as scheduleAlarm
     * finds something to schedule.
     */
    private final CountdownTimer alarm = new CountdownTimer() {
        @Override
        public final void onFinish() {
            currentLocation.checkReview();
            gpsHistory.updateIfStable();
            networkHistory.updateIfStable();
            gpsStillness.checkFix();
            networkStillness.checkFix();
            scheduleAlarm();
        }
    };
    /**
     * Holds the location that is published; its changed flag is consumed in scheduleAlarm so each
     * change is sent to the listener once.
     */
    public final ReviewWindow currentLocation;
    final LocationAverager gpsHistory;
    final LocationAverager networkHistory;
    /**
     * Stillness trackers used only in BALANCED mode: the GPS one confirms that the device stopped,
     * and the network one confirms that it moved again.
     */
    final StayTracker gpsStillness;
    final StayTracker networkStillness;
    private final NetworkListener networkResolver;
    private final GpsListener gpsResolver;
    private final PassiveListener passiveSource;
    /**
     * Measures how long BALANCED mode has been searching actively for GPS; refineGpsFix gives up
     * the active search once its total reaches totalLimit.
     */
    private final UsageTimer gpsSearch;
    public final Stopwatch activeTimer;
    public SmartPosition.Mode mode;
    public SmartPosition.State state;
    /**
     * preferences and prefsEditor stay null when the constructor gets an empty prefsName, which
     * makes saveState, restoreState and commitPrefs do nothing.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Every callback checks this for null, so the controller works without a listener.
     */
    public PositionListener listener = null;

    public SmartPositionController(Context context, final String prefsName) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // An empty name means running without persistence; no preferences file is opened.
        if (!prefsName.isEmpty()) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefsEditor = preferences.edit();
        }

        // Enabling or disabling GPS can change which state the mode calls for, so
        // selectSourceState runs before onResolverChanged updates history activity for the new
        // state.
        gpsResolver = new GpsListener(manager) {
            @Override
            protected final void onEnabledChanged(boolean value) {
                selectSourceState();
                onResolverChanged();
            }

            @Override
            protected final void onAvailabilityChanged(boolean value) {
                onResolverChanged();
            }

            @Override
            protected final void onLocation(Location location) {
                // The source is fixed here, so only the GPS history receives the sample and the
                // network branch below is never taken in this listener.
                SourceType source = SourceType.GPS;

                if (source == SourceType.GPS) {
                    gpsHistory.setActive(true);
                    gpsHistory.addSample(location);
                }

                if (source == SourceType.NETWORK) {
                    networkHistory.setActive(true);
                    networkHistory.addSample(location);
                }

                // Each new sample can change an average, so the published location and the alarm
                // are re-evaluated at once instead of waiting for the timer.
                scheduleAlarm();

                if (listener != null) {
                    listener.onRawLocation(source, location);
                }
            }
        };

        networkResolver = new NetworkListener(manager) {
            @Override
            protected final void onEnabledChanged(boolean value) {
                selectSourceState();
                onResolverChanged();
            }

            @Override
            protected final void onAvailabilityChanged(boolean value) {
                onResolverChanged();
            }

            @Override
            protected final void onLocation(Location location) {
                // The source is fixed to NETWORK, so only the network history receives samples
                // from this listener.
                SourceType source = SourceType.NETWORK;

                if (source == SourceType.GPS) {
                    gpsHistory.setActive(true);
                    gpsHistory.addSample(location);
                }

                if (source == SourceType.NETWORK) {
                    networkHistory.setActive(true);
                    networkHistory.addSample(location);
                }

                scheduleAlarm();

                if (listener != null) {
                    listener.onRawLocation(source, location);
                }
            }
        };

        passiveSource = new PassiveListener(manager) {
            @Override
            protected final void onLocation(Location location) {
                // The provider string picks the history. A fix from any other provider leaves
                // source null, so no history gets a sample, yet scheduleAlarm still runs and the
                // listener gets a null source.
                boolean isGps = location.getProvider().equals(LocationManager.GPS_PROVIDER);
                boolean isNetwork = location.getProvider().equals(LocationManager.NETWORK_PROVIDER);
                SourceType source = null;
                if (isGps) {
                    source = SourceType.GPS;
                }
                if (isNetwork) {
                    source = SourceType.NETWORK;
                }

                // In PASSIVE mode each history is switched on only long enough to take the sample
                // and is then switched off again, because no listener of its own keeps it active.
                if (SmartPositionController.this.mode == Mode.PASSIVE) {
                    if (source == SourceType.GPS) {
                        gpsHistory.setActive(true);
                        gpsHistory.addSample(location);
                    }

                    if (source == SourceType.NETWORK) {
                        networkHistory.setActive(true);
                        networkHistory.addSample(location);
                    }

                    scheduleAlarm();

                    if (listener != null) {
                        listener.onRawLocation(source, location);
                    }

                    gpsHistory.setActive(false);
                    networkHistory.setActive(false);
                }

                // In LOW_POWER mode only the GPS history is switched off after the sample; the
                // network history stays active because the network listener is also running in
                // that mode.
                if (SmartPositionController.this.mode == Mode.LOW_POWER) {
                    if (source == SourceType.GPS) {
                        gpsHistory.setActive(true);
                        gpsHistory.addSample(location);
                    }

                    if (source == SourceType.NETWORK) {
                        networkHistory.setActive(true);
                        networkHistory.addSample(location);
                    }

                    scheduleAlarm();

                    if (listener != null) {
                        listener.onRawLocation(source, location);
                    }

                    gpsHistory.setActive(false);
                }
            }
        };

        // The limits below are seconds times 1000, matching the millisecond clock that
        // restoreState compares against, e.g. a 30 000 review limit for the published location.
        currentLocation = new ReviewWindow();
        currentLocation.reviewLimit = 30 * 1000;

        gpsHistory = new LocationAverager(SourceType.GPS);
        gpsHistory.stayLimit = 20 * 1000;

        networkHistory = new LocationAverager(SourceType.NETWORK);
        networkHistory.stayLimit = 3 * 60 * 1000;

        // GPS stillness must hold for 90 s of confirmed time within a 100 s total before BALANCED
        // mode treats the device as stationary and turns GPS off.
        gpsStillness = new StayTracker();
        gpsStillness.totalLimit = 100 * 1000;
        gpsStillness.confirmedLimit = 90 * 1000;

        // The active GPS search may run 3 minutes in total; 2 minutes of confirmed time decides
        // whether leaving the GPS state counts as a new search.
        gpsSearch = new UsageTimer();
        gpsSearch.totalLimit = 3 * 60 * 1000;
        gpsSearch.confirmedLimit = 2 * 60 * 1000;

        // The network movement check uses a shorter 15 s confirmed time within 30 s, so movement
        // detected while GPS is off brings GPS back quickly.
        networkStillness = new StayTracker();
        networkStillness.totalLimit = 30 * 1000;
        networkStillness.confirmedLimit = 15 * 1000;

        activeTimer = new Stopwatch();

        // The default mode is PASSIVE unless a saved mode exists under "SmartPositionMode"; state
        // always starts OFF so that start can run.
        mode = Mode.PASSIVE;
        state = State.OFF;

        if (preferences != null) {
            mode = Mode.fromInt(preferences.getInt("SmartPositionMode", Mode.toInt(mode)));
        }
    }

    public final void start() {
        // A second start while running does nothing.
        if (state != State.OFF) {
            return;
        }

        Timber.i("Start smartposition");

        // transition is called directly because setState ignores every call while the state is
        // OFF. A restored non-OFF state is re-entered with itself as the old state, so transition
        // treats it as a resume rather than as a change from another state.
        if (restoreState()) {
            if (state != State.OFF) {
                transition(state, state);
            } else {
                transition(State.WAIT_SOURCE, null);
            }
        } else {
            transition(State.WAIT_SOURCE, null);
        }

        notifyStateChanged();
        // This publishes the location restored from preferences if there was one; otherwise it
        // sends whatever currentLocation holds.
        notifyLocation(currentLocation.location);
    }

    public final void stop() {
        //noinspection ConstantConditions
        if (state == State.OFF) {
            return;
        }

        Timber.i("Stop smartposition");

        // The snapshot must be written before switching to OFF, because saveState and commitPrefs
        // both skip work once the state is OFF.
        persistAndCommit();
        setState(State.OFF);

        notifyStateChanged();
        // A fresh SmartLocation is sent to the listener to clear the position it shows.
        notifyLocation(new SmartLocation());
    }

    public final void persistAndCommit() {
        saveState();
        commitPrefs();
    }

    public final void notifyStateChanged() {
        Timber.i("onStateChanged %s %s", state, mode);

        if (listener != null) {
            listener.onStateChanged(state, mode);
        }
    }

    public final void notifyLocation(SmartLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Picks the state the current mode requires from which providers are enabled. Each branch
     * calls setState only when the state differs, which also ends the recursion, since setState
     * calls transition and transition calls this method again.
     */
    public final void selectSourceState() {
        boolean gpsEnabled = gpsResolver.isGpsEnabled();
        boolean networkEnabled = networkResolver.isNetworkEnabled();

        if (mode == Mode.BALANCED) {
            // With both providers on, any GPS-family state is kept, including GPS_FIXED and
            // GPS_SEARCH_PASSIVE. Only a non-GPS state forces a fresh active search.
            if (gpsEnabled && networkEnabled && state != State.GPS &&
                state != State.GPS_SEARCH_ACTIVE && state != State.GPS_FIXED &&
                state != State.GPS_SEARCH_PASSIVE) {
                setState(State.GPS_SEARCH_ACTIVE);
            }

            // Without network, GPS_FIXED and GPS_SEARCH_PASSIVE cannot watch for movement, so only
            // GPS or an active search is allowed.
            if (gpsEnabled && !networkEnabled && state != State.GPS && state != State.GPS_SEARCH_ACTIVE) {
                setState(State.GPS_SEARCH_ACTIVE);
            }

            if (!gpsEnabled && networkEnabled && state != State.NETWORK) {
                setState(State.NETWORK);
            }

            if (!gpsEnabled && !networkEnabled && state != State.WAIT_SOURCE) {
                setState(State.WAIT_SOURCE);
            }
        }

        if (mode == Mode.HIGH_ACCURACY) {
            // HIGH_ACCURACY never enters GPS_FIXED or GPS_SEARCH_PASSIVE; any such state is
            // replaced by an active search whenever GPS is enabled.
            if (gpsEnabled && state != State.GPS && state != State.GPS_SEARCH_ACTIVE) {
                setState(State.GPS_SEARCH_ACTIVE);
            }

            if (!gpsEnabled && networkEnabled && state != State.NETWORK) {
                setState(State.NETWORK);
            }

            if (!gpsEnabled && !networkEnabled && state != State.WAIT_SOURCE) {
                setState(State.WAIT_SOURCE);
            }
        }

        if (mode == Mode.LOW_POWER) {
            if (networkEnabled && state != State.NETWORK) {
                setState(State.NETWORK);
            }

            if (!networkEnabled && state != State.WAIT_SOURCE) {
                setState(State.WAIT_SOURCE);
            }
        }

        if (mode == Mode.PASSIVE) {
            // setState ignores an unchanged state, so calling it every time is harmless.
            setState(State.PASSIVE);
        }
    }

    /**
     * Syncs history activity and the GPS/search states with what the listeners report. GPS counts
     * only when it is enabled, attached and available; e.g. enabled but unavailable demotes GPS to
     * GPS_SEARCH_ACTIVE.
     */
    final void onResolverChanged() {
        boolean hasGPS = gpsResolver.isGpsEnabled() && gpsResolver.attached && gpsResolver.available;
        boolean hasNetwork = networkResolver.isUsable();

        gpsHistory.setActive(hasGPS);
        networkHistory.setActive(hasNetwork);

        if (hasGPS && state == State.GPS_SEARCH_ACTIVE) {
            setState(State.GPS);
        }

        if (!hasGPS && state == State.GPS) {
            setState(State.GPS_SEARCH_ACTIVE);
        }

        // GPS_FIXED and GPS_SEARCH_PASSIVE depend on network fixes to notice movement, so losing
        // network sends BALANCED mode back to an active GPS search.
        if (mode == Mode.BALANCED && !hasNetwork &&
            (state == State.GPS_FIXED || state == State.GPS_SEARCH_PASSIVE)) {
            setState(State.GPS_SEARCH_ACTIVE);
        }
    }

    /**
     * This cannot leave OFF; only start leaves it by calling transition directly.
     */
    public final void setState(State state) {
        //noinspection ConstantConditions
        if (this.state == State.OFF) {
            return;
        }

        // All stillness and search flags are cleared before transition, which then turns on only
        // those the new state needs; without this a tracker from the old state would keep taking
        // part in scheduling.
        if (this.state != state) {
            gpsStillness.reset();
            gpsStillness.inUse = false;

            networkStillness.reset();
            networkStillness.inUse = false;

            gpsSearch.inUse = false;

            transition(state, this.state);
            notifyStateChanged();
            saveState();
            commitPrefs();
        }
    }

    /**
     * Sets the new state, starts and stops listeners to match it, then re-runs source selection
     * and all tracker checks. oldGpsState is only used to tell a move between GPS and
     * GPS_SEARCH_ACTIVE from other entries; start passes null or the restored state itself.
     */
    private void transition(State state, State oldGpsState) {
        this.state = state;

        //noinspection ConstantConditions
        if (this.state == State.OFF) {
            gpsResolver.stopUpdates();
            networkResolver.stopUpdates();
            passiveSource.stopUpdates();

            currentLocation.expire();
            gpsHistory.resetAverage();
            networkHistory.resetAverage();
            gpsStillness.reset();
            networkStillness.reset();

            // The running segment is folded into accumulatedMillis before startMillis is set to
            // -1, so time used so far is kept in the stopwatch totals.
            Stopwatch stopwatch = this.activeTimer;
            if (stopwatch.isRunning()) {
                stopwatch.accumulatedMillis += stopwatch.getSegmentMillis();
            }
            stopwatch.startMillis = -1;

            return;
        }

        this.activeTimer.start();

        if (this.state == State.WAIT_SOURCE) {
            // LOW_POWER keeps GPS off even while waiting for a source; the other modes listen on
            // both GPS and network.
            if (mode != Mode.LOW_POWER) {
                gpsResolver.startUpdates(mode);
            } else {
                gpsResolver.stopUpdates();
            }
            networkResolver.startUpdates(mode);
            passiveSource.stopUpdates();
        }

        if (this.state == State.GPS) {
            if (mode == Mode.BALANCED) {
                gpsStillness.inUse = true;
                // Arriving from an active search counts the search time so far and opens
                // confirmation, so a short GPS lock can be measured before search time is reused.
                if (oldGpsState == State.GPS_SEARCH_ACTIVE) {
                    gpsSearch.inUse = true;
                    gpsSearch.accrueTime();
                    gpsSearch.confirmOpen = true;
                    gpsSearch.changed = true;
                }
            }

            gpsResolver.startUpdates(mode);
            networkResolver.startUpdates(mode);
            passiveSource.stopUpdates();
        }

        // In GPS_FIXED the GPS listener is stopped to save power, and networkStillness watches for
        // movement in BALANCED mode.
        if (this.state == State.GPS_FIXED) {
            if (mode == Mode.BALANCED) {
                networkStillness.inUse = true;
            }

            gpsResolver.stopUpdates();
            networkResolver.startUpdates(mode);
            passiveSource.stopUpdates();
        }

        if (this.state == State.GPS_SEARCH_ACTIVE) {
            if (mode == Mode.BALANCED) {
                gpsSearch.inUse = true;
                // Coming back from GPS, search time is accrued again with confirmation closed, and
                // the search is restarted with use() only if at least confirmedLimit of confirmed
                // time passed; e.g. 2.5 minutes of GPS lock restarts it, while 30 seconds
                // continues the old search.
                if (oldGpsState == State.GPS) {
                    gpsSearch.accrueTime();
                    gpsSearch.confirmOpen = false;
                    gpsSearch.changed = true;
                    gpsSearch.accrueTime();
                    if (gpsSearch.confirmed >= gpsSearch.confirmedLimit) {
                        gpsSearch.use();
                    }
                } else if (state != oldGpsState) {
                    gpsSearch.use();
                }
            }

            gpsResolver.startUpdates(mode);
            networkResolver.startUpdates(mode);

            passiveSource.stopUpdates();
        }

        if (this.state == State.GPS_SEARCH_PASSIVE) {
            if (mode == Mode.BALANCED) {
                networkStillness.inUse = true;
            }

            gpsResolver.stopUpdates();
            networkResolver.startUpdates(mode);
            passiveSource.stopUpdates();
        }

        if (this.state == State.NETWORK) {
            // LOW_POWER relies on network plus passive fixes; other modes add GPS, and
            // onResolverChanged will promote to the GPS state once GPS becomes usable.
            if (mode == Mode.LOW_POWER) {
                gpsResolver.stopUpdates();
                passiveSource.startUpdates(mode);
            } else {
                gpsResolver.startUpdates(mode);
                passiveSource.stopUpdates();
            }

            networkResolver.startUpdates(mode);
        }

        if (this.state == State.PASSIVE) {
            gpsResolver.stopUpdates();
            networkResolver.stopUpdates();
            passiveSource.startUpdates(mode);
        }

        // These calls can trigger setState and a nested transition; the checks and scheduleAlarm
        // below then run again for the final state.
        selectSourceState();
        onResolverChanged();

        currentLocation.checkReview();
        gpsHistory.updateIfStable();
        networkHistory.updateIfStable();
        gpsStillness.checkFix();
        networkStillness.checkFix();

        scheduleAlarm();
    }

    /**
     * Decides whether the published location must be recomputed, notifies the listener of a
     * change, and re-arms the alarm for the earliest review time.
     */
    final void scheduleAlarm() {
        boolean changed = false;

        if (gpsHistory.isChanged()) {
            changed = true;
        }

        if (networkHistory.isChanged()) {
            changed = true;
        }

        if (mode == Mode.BALANCED) {
            if (!currentLocation.isValid() && state == State.GPS_FIXED) {
                changed = true;
            }

            // The search flag is cleared here, so each search change triggers one recompute.
            boolean thisChanged = gpsSearch.changed;
            gpsSearch.changed = false;
            if (thisChanged) {
                changed = true;
            }

            if (gpsStillness.isChanged()) {
                changed = true;
            }

            if (networkStillness.isChanged()) {
                changed = true;
            }
        }

        if (changed) {
            boolean setByAverage = true;
            boolean valid = false;

            if (mode == Mode.BALANCED) {
                // In the GPS state only the GPS average is published, never the network one, and
                // the location is invalid until GPS produces a valid average.
                if (state == State.GPS) {
                    setByAverage = false;
                    SmartLocation location = null;

                    if (gpsHistory.average.isValid()) {
                        location = gpsHistory.average;
                    }

                    if (location != null) {
                        currentLocation.onLocation(location);
                    }

                    refineGpsFix();

                    // refineGpsFix may have called setState, whose transition has already re-run
                    // scheduleAlarm for the new state, so this call stops instead of overwriting
                    // that result.
                    if (state != State.GPS) {
                        return;
                    }

                    valid = location != null;
                }

                if (state == State.GPS_FIXED) {
                    setByAverage = false;

                    // GPS_FIXED publishes the frozen GPS location; once it stops being valid, GPS
                    // is searched again.
                    if (!currentLocation.isValid()) {
                        setState(State.GPS_SEARCH_ACTIVE);
                        return;
                    }

                    refineGpsFix();
                    if (state != State.GPS_FIXED) {
                        return;
                    }

                    valid = true;
                }

                if (state == State.GPS_SEARCH_ACTIVE ||
                    state == State.GPS_SEARCH_PASSIVE ||
                    state == State.NETWORK) {
                    if (state == State.GPS_SEARCH_ACTIVE) {
                        refineGpsFix();
                        if (state != State.GPS_SEARCH_ACTIVE) {
                            return;
                        }
                    }

                    if (state == State.GPS_SEARCH_PASSIVE) {
                        refineGpsFix();
                        if (state != State.GPS_SEARCH_PASSIVE) {
                            return;
                        }
                    }
                }
            }

            // Default selection used by every mode and state that did not set the location above:
            // the GPS average takes priority, and the network average is used only when GPS has
            // none.
            if (setByAverage) {
                SmartLocation location = null;

                if (gpsHistory.average.isValid()) {
                    location = gpsHistory.average;
                } else {
                    if (networkHistory.average.isValid()) {
                        location = networkHistory.average;
                    }
                }

                if (location != null) {
                    currentLocation.onLocation(location);
                }

                valid = location != null;
            }

            currentLocation.setActive(valid);
        }

        boolean thisChanged = currentLocation.changed;
        currentLocation.changed = false;
        if (thisChanged) {
            notifyLocation(currentLocation.location);
        }

        // The alarm is re-armed only while the published location is idle, a history is stable, or
        // a stillness or search tracker is in use; otherwise the method returns without calling
        // startFor.
        if (!currentLocation.isIdle() && !gpsHistory.isStable() &&
            !networkHistory.isStable() && !gpsStillness.isInUse() &&
            !networkStillness.isInUse() && !gpsSearch.isInUse()) {
            return;
        }

        long alarmTime = Long.MAX_VALUE;

        alarmTime = Math.min(alarmTime, currentLocation.getTimeToReviewMs());
        alarmTime = Math.min(alarmTime, gpsHistory.getTimeToReviewMs());
        alarmTime = Math.min(alarmTime, networkHistory.getTimeToReviewMs());
        alarmTime = Math.min(alarmTime, gpsStillness.getTimeToReviewMs());
        alarmTime = Math.min(alarmTime, networkStillness.getTimeToReviewMs());

        // The search limit is turned into remaining time with a floor of one second; e.g.
        // totalLimit 180 000 and total 60 000 give 120 000 ms, while total 179 500 gives 1000 ms
        // instead of 500.
        if (gpsSearch.isInUse()) {
            long limit = gpsSearch.totalLimit;
            gpsSearch.accrueTime();
            long remaining = limit - gpsSearch.total;
            alarmTime = Math.min(alarmTime, Math.max(1000, remaining));
        }

        alarm.startFor(alarmTime);
    }

    /**
     * Runs the BALANCED-mode moves between GPS, GPS_FIXED, GPS_SEARCH_ACTIVE and
     * GPS_SEARCH_PASSIVE. Both providers must be enabled and network usable, because every
     * decision here checks GPS against network accuracy.
     */
    private void refineGpsFix() {
        if (mode == Mode.BALANCED) {
            if (!gpsResolver.isGpsEnabled() || !networkResolver.isNetworkEnabled() ||
                !networkResolver.isUsable()) {
                return;
            }

            if (state == State.GPS) {
                SmartLocation gpsFix = gpsHistory.average;

                // The GPS stillness anchor is set from the current GPS average when it has none.
                if (!gpsStillness.isValid()) {
                    gpsStillness.use(gpsHistory.average);
                }

                if (gpsStillness.isValid()) {
                    boolean motionless = true;

                    // The device counts as motionless only when the fix stays within 10 m of the
                    // anchor and a network fix with accuracy of 1500 m or better exists; e.g. 7 m
                    // away with 800 m network accuracy counts, while 12 m away does not.
                    if (gpsFix.isValid()) {
                        if (!(gpsStillness.location.distance(gpsFix) <= 10)) {
                            motionless = false;
                        }

                        if (!networkHistory.average.isValid() ||
                            !(networkHistory.average.getAccuracy() <= 1500)) {
                            motionless = false;
                        }
                    } else {
                        motionless = false;
                    }

                    if (motionless) {
                        gpsStillness.startConfirm();
                    } else {
                        gpsStillness.stopConfirm();
                    }

                    // After enough confirmed stillness, speed is zeroed on the published location
                    // and the state moves to GPS_FIXED, which stops the GPS listener.
                    if (gpsStillness.isConfirmed()) {
                        ReviewWindow location = currentLocation;
                        if (location.location.isValid()) {
                            location.location.setSpeed(0.0);
                            location.location.setAzimuth(location.location.getAzimuth());
                            location.changed = true;
                        }

                        setState(State.GPS_FIXED);
                        return;
                    } else {
                        // Until the total window is due, the anchor follows the latest fix, so
                        // slow drift does not count against stillness.
                        if (!gpsStillness.isTotalDue()) {
                            gpsStillness.use(gpsFix);
                        }
                    }
                }
            }

            if (state == State.GPS_SEARCH_ACTIVE) {
                gpsSearch.accrueTime();

                // After 3 minutes of unsuccessful search, GPS is dropped in favour of passive
                // search, but only if a network fix of 1500 m or better can watch for movement;
                // otherwise the active search continues.
                if (gpsSearch.total >= gpsSearch.totalLimit) {
                    if (networkHistory.average.isValid() &&
                        networkHistory.average.getAccuracy() <= 1500) {
                        gpsSearch.reset();
                        setState(State.GPS_SEARCH_PASSIVE);
                        return;
                    }
                }
            }

            if (state == State.GPS_FIXED || state == State.GPS_SEARCH_PASSIVE) {
                SmartLocation networkFix = networkHistory.average;

                // In GPS_FIXED the anchor is the frozen GPS position; in passive search it is the
                // network average, because no GPS fix exists.
                if (!networkStillness.isValid()) {
                    if (state == State.GPS_FIXED) {
                        networkStillness.use(currentLocation.location);
                    }

                    if (state == State.GPS_SEARCH_PASSIVE) {
                        networkStillness.use(networkHistory.average);
                    }
                }

                if (networkStillness.isValid()) {
                    boolean moved = false;

                    // Movement is suspected when the network fix is more than 100 m from the
                    // anchor or its accuracy is worse than 1500 m; e.g. 150 m away starts
                    // confirmation, and 60 m away with 400 m accuracy stops it. Without a valid
                    // network fix, the confirmation state is left as it was.
                    if (networkFix.isValid()) {
                        if (networkStillness.location.distance(networkFix) > 100) {
                            moved = true;
                        }

                        if (networkFix.getAccuracy() > 1500) {
                            moved = true;
                        }

                        if (moved) {
                            networkStillness.startConfirm();
                        } else {
                            networkStillness.stopConfirm();
                        }
                    }

                    // Confirmed movement restarts the active GPS search.
                    if (networkStillness.isConfirmed()) {
                        setState(State.GPS_SEARCH_ACTIVE);
                        return;
                    } else {
                        if (!networkStillness.isTotalDue()) {
                            // restart the stay measurement from now
                            networkStillness.lastTick = TimeUtils.now();
                            networkStillness.totalTime = 0;
                            networkStillness.confirmedTime = 0;
                            networkStillness.confirmOpen = false;
                            networkStillness.changed = true;
                        }
                    }
                }
            }
        }
    }

    //region [Misc]

    @Override
    public final String toString() {
        // Reports only whether a listener is attached, not the listener itself.
        return this.getClass().getSimpleName() + "[mode=" + mode + ", state=" + state +
               ", listener=" + (listener != null) + "]";
    }

    //endregion

    //region [Preferences]

    public final void commitPrefs() {
        // Nothing is applied without an editor, or while OFF, so stop depends on persistAndCommit
        // having run first.
        if (prefsEditor == null) {
            return;
        }

        //noinspection ConstantConditions
        if (state == State.OFF) {
            return;
        }

        // apply writes the edits that saveState put into the editor, without waiting for the disk
        // write.
        prefsEditor.apply();
    }

    /**
     * Reloads the snapshot written by saveState and returns true only if it was fresh and parsed
     * without error. The mode is not read here; the constructor already loaded it from its own
     * key.
     */
    private boolean restoreState() {
        if (preferences == null) {
            return false;
        }

        try {
            JSONObject json = JsonUtils.parse(preferences.getString("SmartPositionState",
                                                                    JsonUtils.EMPTY_JSON));

            // Snapshots older than 11 minutes, or stamped in the future, are ignored; e.g. one
            // saved 5 minutes ago gives a diff of 300 000 and is used. A missing push_time counts
            // as 0 and gives a diff far above the limit.
            long diff = TimeUtils.now() - json.optLong("push_time", 0);
            if (diff > 11 * 60 * 1000 || diff < 0) {
                return false;
            }

            // The saved state is written straight into the field, bypassing setState; start then
            // calls transition with it.
            state = State.fromInt(json.optInt("state", State.toInt(state)));

            if (!json.isNull("location")) {
                JSONObject locationJson = json.optJSONObject("location");
                if (locationJson != null) {
                    currentLocation.expire();
                    currentLocation.changed = true;
                    currentLocation.active = false;
                    currentLocation.location.fromJSON(locationJson.optJSONObject("current"));
                }
                // A restored GPS_FIXED location is only kept active in BALANCED mode while network
                // is enabled to watch for movement.
                if (mode == Mode.BALANCED && state == State.GPS_FIXED) {
                    currentLocation.setActive(networkResolver.isNetworkEnabled());
                }
            }

            // isNull is also true for a missing key, so sections that saveState left out are
            // skipped.
            if (!json.isNull("resolver_gps")) {
                JSONObject gpsJson = json.optJSONObject("resolver_gps");
                if (gpsJson != null) {
                    gpsResolver.available = gpsJson.optBoolean("available", false);
                }
            }

            if (!json.isNull("resolver_net")) {
                JSONObject networkJson = json.optJSONObject("resolver_net");
                if (networkJson != null) {
                    networkResolver.available = networkJson.optBoolean("available", false);
                }
            }

            if (!json.isNull("history_gps")) {
                gpsHistory.fromJSON(json.optJSONObject("history_gps"));
            }

            if (!json.isNull("history_net")) {
                networkHistory.fromJSON(json.optJSONObject("history_net"));
            }

            if (!json.isNull("moveless_gps")) {
                gpsStillness.fromJSON(json.optJSONObject("moveless_gps"));
            }

            if (!json.isNull("moving_net")) {
                networkStillness.fromJSON(json.optJSONObject("moving_net"));
            }

            if (!json.isNull("gps_search")) {
                JSONObject searchJson = json.optJSONObject("gps_search");
                if (searchJson != null) {
                    gpsSearch.changed = true;
                    // inUse starts false and is turned back on by transition when the restored
                    // state needs the search timer.
                    gpsSearch.inUse = false;
                    gpsSearch.total = searchJson.optLong("total", 0);
                    gpsSearch.confirmed = searchJson.optLong("confirmed", 0);
                    gpsSearch.confirmOpen = searchJson.optBoolean("confirm_start", false);
                    // lastTick is set to the current time, so time that passed while the
                    // controller was stopped is not counted as search time.
                    gpsSearch.lastTick = TimeUtils.now();
                }
            }

            if (!json.isNull("active_time")) {
                activeTimer.resetTo(json.optLong("active_time", 0));
            }

            return true;
        } catch (Exception ex) {
            Timber.e("Exception: %s", ex.getMessage());
            return false;
        }
    }

    /**
     * Writes a JSON snapshot into the editor only; commitPrefs must run afterwards for it to be
     * stored. Nothing is written while OFF.
     */
    private void saveState() {
        if (preferences == null) {
            return;
        }

        //noinspection ConstantConditions
        if (state == State.OFF) {
            return;
        }

        // If building the JSON throws, this fallback is stored in place of the old snapshot.
        String json = JsonUtils.EMPTY_JSON;

        try {
            JSONObject root = new JSONObject();

            JsonUtils.put(root, "push_time", TimeUtils.now());
            JsonUtils.put(root, "mode", SmartPosition.Mode.toInt(mode));
            JsonUtils.put(root, "state", SmartPosition.State.toInt(state));

            JSONObject locationJson = new JSONObject();
            JsonUtils.put(locationJson, "current", currentLocation.location.toJSON());
            JsonUtils.put(root, "location", locationJson);

            JSONObject gpsJson = new JSONObject();
            JsonUtils.put(gpsJson, "available", gpsResolver.available);
            JsonUtils.put(root, "resolver_gps", gpsJson);

            JSONObject networkJson = new JSONObject();
            JsonUtils.put(networkJson, "available", networkResolver.available);
            JsonUtils.put(root, "resolver_net", networkJson);

            // Trackers are saved only when valid or in use; restoreState leaves missing sections
            // untouched.
            if (gpsHistory.isValid()) {
                JsonUtils.put(root, "history_gps", gpsHistory.toJSON());
            }

            if (networkHistory.isValid()) {
                JsonUtils.put(root, "history_net", networkHistory.toJSON());
            }

            if (gpsStillness.isValid()) {
                JsonUtils.put(root, "moveless_gps", gpsStillness.toJSON());
            }

            if (networkStillness.isValid()) {
                JsonUtils.put(root, "moving_net", networkStillness.toJSON());
            }

            if (gpsSearch.inUse) {
                JsonUtils.put(root, "gps_search", gpsSearch.toJSON());
            }

            // getTotalMillis is saved so that restoreState can carry usage time across a restart
            // through resetTo.
            JsonUtils.put(root, "active_time",
                          activeTimer.getTotalMillis());

            json = JsonUtils.toJsonString(root);
        } catch (Exception ex) {
            Timber.e("Exception: %s", ex.getMessage());
        }

        prefsEditor.putString("SmartPositionState", json);
    }

    //endregion
}
