/*
 * Collects radio telemetry from the phone's telephony callbacks and keeps a local queue of
 * measurement reports that it uploads to a server. The constructor wires four parts around one
 * shared CellTracker. A PhoneStateListener turns cell, service, signal, call and data changes into
 * tracker state, handover events and metric samples. The tracker's own callbacks store each
 * MeasurementReport as JSON in a RecordDatabase and forward events to the abstract hooks, while a
 * retry timer uploads queued records in batches and a poll timer reads neighbouring cells. Every
 * phone listener callback and both timer handlers do nothing while running is false, and a
 * non-null uploader means a batch upload is in flight.
 */
package com.obletia.storage;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obletia.call.SpeedTable;
import com.obletia.call.CallEvents.Event;
import com.obletia.telemetry.CellTracker;
import com.obletia.telemetry.HandoverState;
import com.obletia.telemetry.MeasurementReport;
import com.obletia.telemetry.Params;
import com.obletia.telemetry.RadioState;
import com.obletia.telemetry.SignalTracker;
import com.obletia.telemetry.TrafficMonitor.NetworkType;
import com.obletia.util.CountdownTimer;
import com.obletia.util.JsonUtils;
import com.obletia.util.ReflectUtil;
import com.obletia.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public abstract class CellMonitor {
   public CellMonitor(Context context, ServerConfig serverConfig, final RemoteProfile remoteProfile, String databaseName) {
      this.telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      this.recordStore = new RecordDatabase(context, databaseName);
      this.config = serverConfig;
      this.profile = remoteProfile;
      // The tracker's callbacks route back into this monitor: handover events reach
      // onHandoverEvent and then onUpdate, data samples pass straight to the abstract hooks, and
      // measurement reports are persisted.
      this.tracker = new CellTracker(context, this.config, this.profile, this.telephony) {
         @Override
         public final void onEvent(Event event) {
            CellMonitor.this.onHandoverEvent(event);
            CellMonitor.this.onUpdate();
         }

         @Override
         public final void onMeasurement(MeasurementReport measurementReport) {
            final CellMonitor cellMonitor = CellMonitor.this;
            // Keeps the queue at storeLimit: when it is full, the record returned by
            // queryRecords(1), if any, is deleted before the insert, so the count stays at the
            // limit. With the default limit of Integer.MAX_VALUE this check does not trigger in
            // practice.
            if (cellMonitor.recordStore.count() >= cellMonitor.storeLimit) {
               final RecordDatabase recordStore = cellMonitor.recordStore;
               for (final MeasureRecord measureRecord : recordStore.queryRecords(1)) {
                  recordStore.deleteRecord(measureRecord);
               }
            }
            // The report is serialized to JSON and inserted as one row of MeasRecords. If the
            // database is not open the report is dropped without notice, and any serialization or
            // insert exception is logged and the report lost rather than propagated to the
            // tracker.
            try {
               final MeasureRecord measureRecord = new MeasureRecord();
               measureRecord.json = JsonUtils.toJsonString(measurementReport.toJson());
               final RecordDatabase recordDatabase = cellMonitor.recordStore;
               if (recordDatabase.database != null) {
                  final ContentValues contentValues = new ContentValues();
                  contentValues.put("JSON", measureRecord.json);
                  recordDatabase.database.insert("MeasRecords", null, contentValues);
               }
            }
            catch (Exception ex) {
               Timber.e("Exception: %s", ex.getMessage());
            }
         }

         @Override
         public void onDataSample(long user, long channel, long peak, NetworkType networkType) {
            CellMonitor.this.onDataSample(user, channel, peak, networkType);
         }

         @Override
         public void onDataSampleEnd(long user, long channel, long peak, NetworkType networkType) {
            CellMonitor.this.onDataSampleEnd(user, channel, peak, networkType);
         }
      };
      this.phoneListener = new PhoneStateListener() {
         @Override
         public final void onCellLocationChanged(CellLocation location) {
            final CellMonitor cellMonitor = CellMonitor.this;
            // Non-GSM locations are always processed, but a GSM location equal to the last one is
            // ignored, so repeated reports of the same cell do not count as handovers.
            if (!cellMonitor.running) return;
            if (!(location instanceof GsmCellLocation) || !location.equals(cellMonitor.lastCellLocation)) {
               cellMonitor.lastCellLocation = location;
               final CellTracker tracker = cellMonitor.tracker;
               tracker.update();
               final HandoverState handover = tracker.handover;
               // Within an active, valid call session, a location change that finds no open phase
               // opens a HANDOVER phase and fires HO_OUT. The same callback closes that phase
               // again below, once the new cell is recorded.
               if (handover.active && handover.isValid() && handover.phase == HandoverState.Phase.NONE) {
                  handover.phaseStart = TimeUtils.now();
                  handover.phase = HandoverState.Phase.HANDOVER;
                  handover.fire(Event.HO_OUT);
               }
               final SignalTracker signalTracker = tracker.signal;
               // Cell identity is rebuilt from scratch for the new location; fields reported as -1
               // keep the reset values.
               signalTracker.state.reset();
               if (location instanceof GsmCellLocation) {
                  final GsmCellLocation gsmCellLocation = (GsmCellLocation) location;
                  final int cid = gsmCellLocation.getCid();
                  final int lac = gsmCellLocation.getLac();
                  final int psc = gsmCellLocation.getPsc();
                  // The cid is split by the current RAT: GSM keeps the low 16 bits, WCDMA stores
                  // the low 16 bits as cellId and bits 16 to 31 as rncId, and LTE keeps it whole.
                  // Example: a WCDMA cid of 0x0012ABCD gives cellId 0xABCD and rncId 0x12. The
                  // poll timer rebuilds 0x0012ABCD as (rncId << 16) + cellId to match the serving
                  // cell.
                  if (cid != -1) {
                     if (signalTracker.state.isGsm()) {
                        signalTracker.state.cellId = (cid & 0xFFFF);
                     }
                     if (signalTracker.state.isWcdma()) {
                        signalTracker.state.cellId = (cid & 0xFFFF);
                        signalTracker.state.rncId = (cid >> 16 & 0xFFFF);
                     }
                     if (signalTracker.state.isLte()) {
                        signalTracker.state.cellId = cid;
                     }
                  }
                  // For LTE the area code goes into tac and the scrambling-code slot into pci, so
                  // the same GsmCellLocation fields serve all three RATs.
                  if (lac != -1) {
                     if (signalTracker.state.isGsm()) {
                        signalTracker.state.lac = lac;
                     }
                     if (signalTracker.state.isWcdma()) {
                        signalTracker.state.lac = lac;
                     }
                     if (signalTracker.state.isLte()) {
                        signalTracker.state.tac = lac;
                     }
                  }
                  if (psc != -1) {
                     if (signalTracker.state.isWcdma()) {
                        signalTracker.state.psc = psc;
                     }
                     if (signalTracker.state.isLte()) {
                        signalTracker.state.pci = psc;
                     }
                  }
               }
               tracker.restartCell();
               tracker.openCell();
               // Closes whatever phase is open, whether it was opened above or by a RAT change in
               // onServiceStateChanged. The closed phase is saved in prevPhase for the drop
               // classification at call end.
               if (handover.active && handover.isValid() && handover.phase != HandoverState.Phase.NONE) {
                  handover.prevPhase = handover.phase;
                  handover.phase = HandoverState.Phase.NONE;
                  // Intra-RAT handovers feed the high-rate counter. The first one stamps
                  // highRateStart, so its elapsed time is 0, and each later one measures time from
                  // that stamp. Once elapsed exceeds windowsMs[2], the count restarts from zero
                  // without firing.
                  if (handover.prevPhase != HandoverState.Phase.SRVCC && handover.prevPhase != HandoverState.Phase.IRAT) {
                     ++handover.highRateCount;
                     handover.highRateStart = ((handover.highRateStart == 0L) ? TimeUtils.now() : handover.highRateStart);
                     final long elapsed = TimeUtils.now() - handover.highRateStart;
                     final long maxWindow = SpeedTable.windowsMs[2];
                     if (elapsed <= maxWindow) {
                        // too many handovers inside any of the configured windows
                        for (int i = 0; i < 3; ++i) {
                           // Windows are checked from index 0 upward, and the first one whose time
                           // bound and minSamples are both met fires HO_HIGH_RATE once and clears
                           // the counter, so a burst yields one event rather than one per
                           // handover.
                           if (elapsed <= SpeedTable.windowsMs[i] && handover.highRateCount >= SpeedTable.minSamples[i]) {
                              handover.highRateCount = 0L;
                              handover.highRateStart = 0L;
                              handover.fire(Event.HO_HIGH_RATE);
                              break;
                           }
                        }
                     } else {
                        handover.highRateCount = 0L;
                        handover.highRateStart = 0L;
                     }
                  }
                  else {
                     // IRAT and SRVCC closures count toward ping-pong. The counter is cleared only
                     // here or at call start, so the fourth such closure in a call (count 4 > 3)
                     // fires HO_IRAT_PINGPONG and the count begins again.
                     ++handover.pingPongCount;
                     if (handover.pingPongCount > 3L) {
                        handover.pingPongCount = 0L;
                        handover.fire(Event.HO_IRAT_PINGPONG);
                     }
                     // An SRVCC closure fires SRVCC_IN and then IRAT_IN, while a plain IRAT
                     // closure fires only IRAT_IN; HO_IN follows in every case.
                     if (handover.prevPhase == HandoverState.Phase.SRVCC) {
                        handover.fire(Event.HO_SRVCC_IN);
                     }
                     handover.fire(Event.HO_IRAT_IN);
                  }
                  handover.fire(Event.HO_IN);
               }
            }
         }

         @Override
         public final void onServiceStateChanged(ServiceState serviceState) {
            final CellMonitor cellMonitor = CellMonitor.this;
            if (!cellMonitor.running) return;
            final CellTracker cellTracker = cellMonitor.tracker;
            cellTracker.update();
            // The previous service state and generation are captured before they are overwritten,
            // so the transitions can be detected below.
            final int prevServiceState = cellTracker.serviceState;
            cellTracker.serviceState = serviceState.getState();
            boolean simChanged = false;
            final int prevGeneration = cellTracker.signal.state.generation;
            // A ready SIM is reported as changed when there is no
            // valid stored PLMN or when its code differs from the current SIM operator, so the
            // first ready event always counts as a change.
            if (cellTracker.telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
               final Params.Plmn simPlmn = cellTracker.simPlmn;
               final String simOperator = cellTracker.telephony.getSimOperator();
               simChanged = !(simPlmn.isValid() && simPlmn.getCode().equals(simOperator));
               cellTracker.simPlmn.setFromCode(cellTracker.telephony.getSimOperator());
               cellTracker.netPlmn.setFromCode(cellTracker.telephony.getNetworkOperator());
               cellTracker.roaming = cellTracker.telephony.isNetworkRoaming();
               cellTracker.signal.setGeneration(cellTracker.telephony.getNetworkType());
            }
            else {
               // Without a ready SIM, the PLMNs and roaming are cleared, the generation is set
               // from Integer.MAX_VALUE, and simChanged stays false.
               cellTracker.simPlmn.clear();
               cellTracker.netPlmn.clear();
               cellTracker.roaming = false;
               cellTracker.signal.setGeneration(Integer.MAX_VALUE);
            }
            final int generation = cellTracker.signal.state.generation;
            cellTracker.setSimChanged(simChanged);
            final HandoverState handover = cellTracker.handover;
            // An active session tracks the service state. If that makes the session invalid, any
            // open phase is abandoned and rat is set to Integer.MAX_VALUE, so no HO_IN is fired
            // for it later.
            if (handover.active) {
               handover.serviceState = serviceState.getState();
               if (!handover.isValid()) {
                  handover.phase = HandoverState.Phase.NONE;
                  handover.rat = Integer.MAX_VALUE;
               }
            }
            // A generation change with no open phase starts an inter-RAT phase recorded with the
            // new generation. A previous generation of 3 marks the phase as SRVCC and adds
            // SRVCC_OUT before IRAT_OUT and HO_OUT. The next cell location change closes the
            // phase.
            if (handover.active && handover.isValid() && handover.phase == HandoverState.Phase.NONE && prevGeneration != generation) {
               handover.phaseStart = TimeUtils.now();
               handover.rat = generation;
               if (prevGeneration == 3) {
                  handover.phase = HandoverState.Phase.SRVCC;
                  handover.fire(Event.HO_SRVCC_OUT);
                  handover.fire(Event.HO_IRAT_OUT);
                  handover.fire(Event.HO_OUT);
               }
               else {
                  handover.phase = HandoverState.Phase.IRAT;
                  handover.fire(Event.HO_IRAT_OUT);
                  handover.fire(Event.HO_OUT);
               }
            }
            if (cellTracker.activeReport != null) {
               // Leaving IN_SERVICE for any state other than POWER_OFF counts one loss, and any
               // change of service state while a cell record exists restarts that record.
               if (cellTracker.metrics != null && prevServiceState != cellTracker.serviceState) {
                  if (prevServiceState == ServiceState.STATE_IN_SERVICE && cellTracker.serviceState != ServiceState.STATE_POWER_OFF) {
                     cellTracker.metrics.loss.add(1);
                  }
                  cellTracker.restartCell();
               }
               if (cellTracker.serviceState == ServiceState.STATE_IN_SERVICE) {
                  if (cellTracker.metrics != null) {
                     // In service: a record with no RAT yet is closed and the current cell's is
                     // opened. Otherwise, a RAT that differs from the current generation restarts
                     // the cell and returns early, so the network type is not recorded against the
                     // stale cell.
                     if (cellTracker.metrics.netType.isEmpty()) {
                        cellTracker.closeCell();
                     }
                     else if (cellTracker.metrics.netType.value.intValue() != cellTracker.signal.state.generation) {
                        cellTracker.restartCell();
                        return;
                     }
                     cellTracker.metrics.networkGeneration.start(cellTracker.signal.state.code);
                  }
               }
               else if (cellTracker.serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
                  // Out of service and emergency-only states still open a cell record if none is
                  // open, so time without service is recorded too.
                  if (cellTracker.metrics == null) {
                     cellTracker.openCell();
                  }
               }
               else if (cellTracker.serviceState == ServiceState.STATE_EMERGENCY_ONLY) {
                  if (cellTracker.metrics == null) {
                     cellTracker.openCell();
                  }
               }
            }
         }

         @Override
         public final void onSignalStrengthsChanged(SignalStrength strength) {
            final CellMonitor cellMonitor = CellMonitor.this;
            if (!cellMonitor.running) return;
            final CellTracker cellTracker = cellMonitor.tracker;
            cellTracker.update();
            final SignalTracker signalTracker = cellTracker.signal;
            // Readings outside the ranges below are ignored and the previously stored value stays;
            // each RAT reads only its own fields.
            if (strength != null) {
               if (signalTracker.state.isGsm()) {
                  final int gsmSignalStrength = strength.getGsmSignalStrength();
                  final int gsmBitErrorRate = strength.getGsmBitErrorRate();
                  // GSM ASU 0 to 31 maps to dBm as -113 + 2 * ASU, so 20 gives -73. The value 99
                  // falls outside the range and is skipped.
                  if (gsmSignalStrength >= 0 && gsmSignalStrength <= 31) {
                     signalTracker.state.gsmDbm = -113 + 2 * gsmSignalStrength;
                  }
                  if (gsmBitErrorRate >= 0 && gsmBitErrorRate <= 7) {
                     signalTracker.state.gsmBer = gsmBitErrorRate;
                  }
               }
               if (signalTracker.state.isWcdma()) {
                  final int gsmSignalStrength = strength.getGsmSignalStrength();
                  final Bundle bundle = new Bundle();
                  // Ec/Io is not read through a getter. fillInNotifierBundle is invoked by
                  // reflection to fill a Bundle, and the four keys are then tried in order until
                  // one holds a valid value.
                  ReflectUtil.invokeWithArg(strength, "fillInNotifierBundle", bundle);
                  // the first valid Ec/Io reported under any of the known keys
                  int ecio;
                  if (!SignalTracker.isValidRssi(ecio = bundle.getInt("CdmaEcio", Integer.MAX_VALUE))) {
                     if (!SignalTracker.isValidRssi(ecio = bundle.getInt("GsmEcio", Integer.MAX_VALUE))) {
                        if (!SignalTracker.isValidRssi(ecio = bundle.getInt("WcdmaEcio", Integer.MAX_VALUE))) {
                           ecio = bundle.getInt("UmtsEcio", Integer.MAX_VALUE);
                        }
                     }
                  }
                  // If even the last key gives an invalid value, it is normalized to
                  // Integer.MAX_VALUE, so wcdmaEcio is only overwritten by a valid reading.
                  if (!SignalTracker.isValidRssi(ecio)) {
                     ecio = Integer.MAX_VALUE;
                  }
                  if (gsmSignalStrength >= 0 && gsmSignalStrength <= 31) {
                     signalTracker.state.wcdmaDbm = -113 + 2 * gsmSignalStrength;
                  }
                  if (SignalTracker.isValidRssi(ecio)) {
                     signalTracker.state.wcdmaEcio = ecio;
                  }
               }
               if (signalTracker.state.isLte()) {
                  // LTE values come from SignalStrength fields read by reflection. The accepted
                  // bounds are RSRP -140 to -44, RSRQ -20 to -3 and CQI 0 to 15.
                  final int lteRsrp = ReflectUtil.getIntField(strength, "mLteRsrp");
                  final int lteRsrq = ReflectUtil.getIntField(strength, "mLteRsrq");
                  final int lteRssnr = ReflectUtil.getIntField(strength, "mLteRssnr");
                  final int lteCqi = ReflectUtil.getIntField(strength, "mLteCqi");
                  if (lteRsrp >= -140 && lteRsrp <= -44) {
                     signalTracker.state.lteRsrp = lteRsrp;
                  }
                  if (lteRsrq >= -20 && lteRsrq <= -3) {
                     signalTracker.state.lteRsrq = lteRsrq;
                  }
                  if (lteCqi >= 0 && lteCqi <= 15) {
                     signalTracker.state.lteCqi = lteCqi;
                  }
                  // Integer.MAX_VALUE marks an unavailable RSSNR. Otherwise the value is divided
                  // by 10 with integer division, so 125 becomes 12.
                  if (lteRssnr != Integer.MAX_VALUE) {
                     signalTracker.state.lteRssnr = lteRssnr / 10;
                  }
               }
            }
            // The handover state always sees the latest signal, even when no metrics are recorded.
            // The metric samples below need a ready tracker, in-service state and an open cell
            // record.
            cellTracker.handover.onSignal(cellTracker.signal);
            if (cellTracker.isReady() && cellTracker.serviceState == ServiceState.STATE_IN_SERVICE && cellTracker.metrics != null) {
               if (cellTracker.signal.state.isGsm()) {
                  cellTracker.metrics.gRssi.start(cellTracker.signal.state.gsmDbm);
                  // BER is only sampled while the call state is not idle.
                  if (cellTracker.callState != TelephonyManager.CALL_STATE_IDLE) {
                     cellTracker.metrics.gBer.start(cellTracker.signal.state.gsmBer);
                  }
               }
               if (cellTracker.signal.state.isWcdma()) {
                  cellTracker.metrics.wRscp.start(cellTracker.signal.state.wcdmaDbm);
                  cellTracker.metrics.wEcio.start(cellTracker.signal.state.wcdmaEcio);
               }
               if (cellTracker.signal.state.isLte()) {
                  cellTracker.metrics.lRsrp.start(cellTracker.signal.state.lteRsrp);
                  cellTracker.metrics.lRsrq.start(cellTracker.signal.state.lteRsrq);
                  cellTracker.metrics.lCqi.start(cellTracker.signal.state.lteCqi);
                  cellTracker.metrics.lSnr.start(cellTracker.signal.state.lteRssnr);
               }
            }
         }

         @Override
         public final void onCallStateChanged(int state, String incomingNumber) {
            final CellMonitor cellMonitor = CellMonitor.this;
            if (!cellMonitor.running) return;
            final CellTracker cellTracker = cellMonitor.tracker;
            cellTracker.update();
            cellTracker.callState = state;
            final HandoverState handoverState = cellTracker.handover;
            final int callState = cellTracker.callState;
            final SignalTracker signalTracker = cellTracker.signal;
            // A transition into OFFHOOK from a different, known call state starts a new session.
            // All phase, counter and byte fields are reset before START fires, and the current
            // signal is fed in at once. While prevCallState is -1, no session starts or ends.
            if (callState == TelephonyManager.CALL_STATE_OFFHOOK && handoverState.prevCallState != -1 && handoverState.prevCallState != callState) {
               handoverState.active = true;
               handoverState.startTime = TimeUtils.now();
               handoverState.phaseStart = 0L;
               handoverState.phase = HandoverState.Phase.NONE;
               handoverState.prevPhase = HandoverState.Phase.NONE;
               handoverState.rat = signalTracker.state.generation;
               handoverState.pingPongCount = 0L;
               handoverState.highRateCount = 0L;
               handoverState.highRateStart = 0L;
               for (final HandoverState.Counters counters : handoverState.counters) {
                  counters.lastSampleTime = 0L;
                  counters.seen = false;
                  counters.recentBytes = 0L;
                  counters.priorBytes = 0L;
               }
               handoverState.fire(Event.START);
               handoverState.onSignal(signalTracker);
            }
            // A transition to IDLE classifies how the call ended. The labelled block lets each
            // rule fire at most one failure event and then jump to END, which always fires and
            // deactivates the session.
            if (handoverState.prevCallState != -1 && handoverState.prevCallState != callState && callState == TelephonyManager.CALL_STATE_IDLE) {
               rules: {
                  if (handoverState.active) {
                     // Every counter slot is sampled first, so the byte totals and sample time
                     // read from TRACKED_SLOT are current.
                     for (int i = 0; i < handoverState.counters.length; ++i) {
                        handoverState.sample(i);
                     }
                     final boolean invalid = !handoverState.isValid();
                     final boolean handedOver = handoverState.prevPhase != HandoverState.Phase.NONE;
                     final boolean sampled = handoverState.counters[HandoverState.TRACKED_SLOT].lastSampleTime > 0L;
                     final long recentBytes = handoverState.counters[HandoverState.TRACKED_SLOT].recentBytes;
                     final long priorBytes = handoverState.counters[HandoverState.TRACKED_SLOT].priorBytes;
                     final long sincePhase = TimeUtils.now() - handoverState.phaseStart;
                     final long sinceSample = TimeUtils.now() - handoverState.counters[HandoverState.TRACKED_SLOT].lastSampleTime;
                     // The byte threshold is 3000 when the session's rat is 3 and 1000 otherwise.
                     final long minBytes = (handoverState.rat == 3L) ? 3000L : 1000L;
                     final long duration = handoverState.getDuration();
                     // Rules apply in order. A call with a duration of at most 3000 fires
                     // ABNORMALLY_SHORT. A call of at most 10000 with a sample and at least
                     // minBytes of recent traffic fires DROP. Otherwise, radio loss and handover
                     // timing decide.
                     if (duration <= 3000L) {
                        handoverState.fire(Event.FAILURE_ABNORMALLY_SHORT);
                     } else if (duration <= 10000L && sampled && recentBytes >= minBytes) {
                        handoverState.fire(Event.FAILURE_DROP);
                     } else {
                        // radioLoss means enough earlier traffic in priorBytes plus a sample no
                        // more than 8000 ago. phaseStart stays 0 when no phase was opened, which
                        // makes sincePhase large, so the handover-timed rules fail.
                        boolean radioLoss = sampled && priorBytes >= minBytes && sinceSample <= 8000L;
                        // An SRVCC phase started within 8000 takes precedence: within 3000 it is
                        // DROP_HO_SRVCC, and otherwise radio loss makes it DROP_HO_SRVCC_RADIO. If
                        // neither applies, the general rule below still runs.
                        if (handedOver && sincePhase <= 8000L && handoverState.prevPhase == HandoverState.Phase.SRVCC) {
                           if (sincePhase <= 3000L) {
                              handoverState.fire(Event.FAILURE_DROP_HO_SRVCC);
                              break rules;
                           }
                           if (radioLoss) {
                              handoverState.fire(Event.FAILURE_DROP_HO_SRVCC_RADIO);
                              break rules;
                           }
                        }
                        // An invalid session or radio loss counts as a drop, attributed to a
                        // handover when a phase was closed and started within 8000. Example:
                        // duration 20000, prevPhase IRAT, sincePhase 5000 and an invalid session
                        // give FAILURE_DROP_HO_IRAT, while the same case with no handover gives
                        // FAILURE_DROP. If neither condition holds, only END fires.
                        if (invalid || radioLoss) {
                           if (handedOver && sincePhase <= 8000L) {
                              if (handoverState.prevPhase == HandoverState.Phase.IRAT) {
                                 handoverState.fire(Event.FAILURE_DROP_HO_IRAT);
                              } else {
                                 handoverState.fire(Event.FAILURE_DROP_HO);
                              }
                           } else {
                              handoverState.fire(Event.FAILURE_DROP);
                           }
                        }
                     }
                  }
               }
               handoverState.fire(Event.END);
               handoverState.active = false;
            }
            // The state is stored after both checks, so the transitions above compare against the
            // previous callback's state.
            handoverState.prevCallState = callState;
            // Call state and data state are pushed together into the call session, so each of the
            // two callbacks refreshes it with the other's last value.
            if (cellTracker.isReady() && cellTracker.serviceState == ServiceState.STATE_IN_SERVICE && cellTracker.metrics != null) {
               cellTracker.metrics.callSession.updateCallSession(cellTracker.callState, cellTracker.dataState);
            }
         }

         @Override
         public final void onDataConnectionStateChanged(int state) {
            final CellMonitor cellMonitor = CellMonitor.this;
            if (!cellMonitor.running) return;
            final CellTracker cellTracker = cellMonitor.tracker;
            cellTracker.update();
            cellTracker.dataState = state;
            if (cellTracker.isReady() && cellTracker.serviceState == ServiceState.STATE_IN_SERVICE && cellTracker.metrics != null) {
               cellTracker.metrics.callSession.updateCallSession(cellTracker.callState, cellTracker.dataState);
            }
         }

         @Override
         public final void onDataActivity(int type) {
            if (CellMonitor.this.running) {
               // Data activity is passed to the tracker tagged as mobile traffic.
               CellMonitor.this.tracker.onDataActivity(type, NetworkType.MOBILE);
            }
        }
      };
      // Upload loop: when the timer finishes and no upload is in flight, up to fetchLimit records
      // are fetched. If the store is empty, the timer is simply re-armed for getTimeout().
      this.retryTimer = new CountdownTimer() {
         @Override
         public final void onFinish() {
            if (CellMonitor.this.running && CellMonitor.this.uploader == null) {
               final ArrayList<MeasureRecord> queryRecords = CellMonitor.this.recordStore.queryRecords(CellMonitor.this.fetchLimit);
               if (queryRecords.isEmpty()) {
                  CellMonitor.this.retryTimer.startFor(CellMonitor.this.getTimeout());
               } else {
                  // The uploader field acts as an in-flight marker, so a timer that finishes
                  // mid-upload does nothing, and only the upload callbacks re-arm the timer.
                  CellMonitor.this.uploader = new RecordUploader(CellMonitor.this.config, queryRecords) {
                     @Override
                     final void onSuccess() {
                        // Success deletes exactly the uploaded batch. If records remain, the next
                        // batch is scheduled after config.defaultTimeout; otherwise the regular
                        // getTimeout() period applies.
                        CellMonitor.this.uploader = null;
                        final RecordDatabase recordDatabase = CellMonitor.this.recordStore;
                        for (final MeasureRecord measureRecord : records) {
                           recordDatabase.deleteRecord(measureRecord);
                        }
                        if (CellMonitor.this.recordStore.count() == 0L) {
                           CellMonitor.this.retryTimer.startFor(CellMonitor.this.getTimeout());
                           return;
                        }
                        CellMonitor.this.retryTimer.startFor(CellMonitor.this.config.defaultTimeout);
                     }

                     @Override
                     final void onFailure() {
                        // On failure the batch stays in the store and is retried after
                        // getTimeout().
                        CellMonitor.this.uploader = null;
                        CellMonitor.this.retryTimer.startFor(CellMonitor.this.getTimeout());
                     }
                  };
               }
            }
         }
      };
      // Poll loop that refreshes the serving channel number and neighbour density from
      // getAllCellInfo on API level N or higher. It re-arms itself at the end of every run while
      // running is true, even on older API levels where it does nothing else.
      this.pollTimer = new CountdownTimer(10000L) {
         @Override
         public final void onFinish() {
            final CellMonitor cellMonitor = CellMonitor.this;
            if (!cellMonitor.running) {
               return;
            }
            final CellTracker cellTracker = cellMonitor.tracker;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               cellTracker.update();
               List<CellInfo> allCellInfo;
               try {
                  // A failure of getAllCellInfo is treated like an empty list, which clears the
                  // ARFCN and neighbour level below.
                  allCellInfo = cellTracker.telephony.getAllCellInfo();
               } catch (Exception ex) {
                  allCellInfo = null;
               }

               // The previous ARFCN and neighbour level are saved, so changes can be reported to
               // metrics after the update.
               final int arfcn = cellTracker.signal.state.arfcn;
               final int neighborLevel = cellTracker.signal.state.neighborLevel;
               final SignalTracker signalTracker = cellTracker.signal;
               final Params.Plmn netPlmn = cellTracker.netPlmn;

               int matchType = Integer.MAX_VALUE;
               int servingArfcn = Integer.MAX_VALUE;
               int servingDbm = Integer.MAX_VALUE;
               int neighborCount = Integer.MAX_VALUE;
               if (allCellInfo != null && allCellInfo.size() != 0) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && netPlmn.isValid()) {
                     // The serving cell is the registered entry that matches the current RAT, the
                     // network PLMN, the area code and the cell id; matchType 1, 2 or 3 records
                     // which RAT matched. A GSM match sets only the ARFCN, not servingDbm.
                     for (final CellInfo cellInfo : allCellInfo) {
                        if (cellInfo.isRegistered()) {
                           if (cellInfo instanceof CellInfoGsm) {
                              final CellIdentityGsm cellIdentityGsm = ((CellInfoGsm)cellInfo).getCellIdentity();
                              if (signalTracker.state.isGsm() && SignalTracker.matchesPlmn(cellIdentityGsm.getMcc(), cellIdentityGsm.getMnc(), netPlmn) && cellIdentityGsm.getLac() == signalTracker.state.lac && cellIdentityGsm.getCid() == signalTracker.state.cellId) {
                                 servingArfcn = ReflectUtil.invokeIntMethod(cellIdentityGsm, "getArfcn");
                                 matchType = 1;
                              }
                           }
                           if (cellInfo instanceof CellInfoWcdma) {
                              final CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                              final CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
                              if (signalTracker.state.isWcdma() && SignalTracker.matchesPlmn(cellIdentityWcdma.getMcc(), cellIdentityWcdma.getMnc(), netPlmn) && cellIdentityWcdma.getLac() == signalTracker.state.lac && cellIdentityWcdma.getCid() == (signalTracker.state.rncId << 16) + signalTracker.state.cellId) {
                                 servingDbm = cellInfoWcdma.getCellSignalStrength().getDbm();
                                 servingArfcn = ReflectUtil.invokeIntMethod(cellIdentityWcdma, "getUarfcn");
                                 matchType = 2;
                              }
                           }
                           if (cellInfo instanceof CellInfoLte) {
                              final CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                              final CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                              if (signalTracker.state.isLte() && SignalTracker.matchesPlmn(cellIdentityLte.getMcc(), cellIdentityLte.getMnc(), netPlmn) && cellIdentityLte.getTac() == signalTracker.state.tac && cellIdentityLte.getCi() == signalTracker.state.cellId) {
                                 servingDbm = cellInfoLte.getCellSignalStrength().getDbm();
                                 servingArfcn = ReflectUtil.invokeIntMethod(cellIdentityLte, "getEarfcn");
                                 matchType = 3;
                              }
                           }
                        }
                     }
                     // setArfcn is called even when no cell matched, in which case it receives
                     // Integer.MAX_VALUE.
                     SignalTracker.setArfcn(signalTracker.state, servingArfcn);
                     // Neighbours are counted only when the channel is positive and known and a
                     // serving dBm exists, which excludes GSM matches. Example: with the serving
                     // cell at -90 dBm, an unregistered cell on the same channel at -94 counts
                     // (-94 + 5 = -89 >= -90), but one at -96 does not.
                     if (servingArfcn > 0 && servingArfcn != Integer.MAX_VALUE && servingDbm != Integer.MAX_VALUE) {
                        // neighbours on the serving channel at most 5 dB weaker than the serving cell
                        neighborCount = 0;
                        for (final CellInfo cellInfo : allCellInfo) {
                           if (!cellInfo.isRegistered()) {
                              if (cellInfo instanceof CellInfoWcdma && matchType == 2) {
                                 final CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                                 final int dbm = cellInfoWcdma.getCellSignalStrength().getDbm();
                                 if (ReflectUtil.invokeIntMethod(cellInfoWcdma.getCellIdentity(), "getUarfcn") == servingArfcn && dbm != Integer.MAX_VALUE && dbm + 5 >= servingDbm) {
                                    neighborCount++;
                                 }
                              }
                              if (cellInfo instanceof CellInfoLte && matchType == 3) {
                                 final CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                                 final int dbm = cellInfoLte.getCellSignalStrength().getDbm();
                                 if (ReflectUtil.invokeIntMethod(cellInfoLte.getCellIdentity(), "getEarfcn") == servingArfcn && dbm != Integer.MAX_VALUE && dbm + 5 >= servingDbm) {
                                    neighborCount++;
                                 }
                              }
                           }
                        }
                     }
                     final RadioState state = signalTracker.state;
                     int level = Integer.MAX_VALUE;
                     // Count to level: 3 to 6 neighbours give levels 1 to 4, and 7 or more give 5.
                     // A count of 0 to 2, or an uncounted Integer.MAX_VALUE, leaves the level at
                     // Integer.MAX_VALUE. Example: 4 neighbours give level 2.
                     if (neighborCount > 2 && neighborCount < 7) {
                        level = neighborCount - 2;
                     }
                     else if (neighborCount > 6 && neighborCount != Integer.MAX_VALUE) {
                        level = 5;
                     }
                     state.neighborLevel = level;
                  }
               }
               else {
                  SignalTracker.setArfcn(signalTracker.state, Integer.MAX_VALUE);
                  signalTracker.state.neighborLevel = Integer.MAX_VALUE;
               }
               if (cellTracker.isReady() && cellTracker.serviceState == ServiceState.STATE_IN_SERVICE && cellTracker.metrics != null) {
                  // The ARFCN metric is set only when the value before this poll was unknown.
                  if (arfcn == Integer.MAX_VALUE) {
                     cellTracker.metrics.arfcn.setValue(cellTracker.signal.state.arfcn);
                  }
                  // A change in neighbour level starts a new bDom sample, but only for WCDMA or
                  // LTE.
                  if (cellTracker.signal.state.neighborLevel != neighborLevel && (cellTracker.signal.state.isWcdma() || cellTracker.signal.state.isLte()) && cellTracker.metrics != null) {
                     cellTracker.metrics.bDom.start(cellTracker.signal.state.neighborLevel);
                  }
               }
            }
            CellMonitor.this.pollTimer.start();
        }
      };
   }
   /**
    * Server settings shared with the uploader; defaultTimeout is also the quicker re-arm period
    * while records remain queued.
    */
   final ServerConfig config;
   private final RemoteProfile profile;
   public final RecordDatabase recordStore;
   public final CellTracker tracker;
   public final TelephonyManager telephony;
   public final PhoneStateListener phoneListener;
   public final CountdownTimer retryTimer;
   public final CountdownTimer pollTimer;
   /**
    * Non-null only while a batch upload is in flight, and cleared in both upload callbacks.
    */
   RecordUploader uploader;
   /**
    * Last location processed, used only to skip repeated GSM locations.
    */
   public CellLocation lastCellLocation;
   /**
    * Maximum number of records per upload batch; Integer.MAX_VALUE sends everything queued.
    */
   public int fetchLimit=Integer.MAX_VALUE;
   /**
    * Queue size at which one record is evicted for each new measurement.
    */
   public int storeLimit=Integer.MAX_VALUE;
   /**
    * Gate for all phone callbacks and both timers; it starts false, so nothing is tracked or
    * uploaded until it is set.
    */
   public boolean running=false;
   /**
    * Called after each handover event from the tracker, following onHandoverEvent.
    */
   public abstract void onUpdate();
   public abstract void onHandoverEvent(Event event);
   public abstract void onDataSample(final long user, final long channel, final long peak, final NetworkType networkType);
   public abstract void onDataSampleEnd(final long user, final long channel, final long peak, final NetworkType networkType);
   /**
    * Period between idle upload attempts: the remote profile's flushPeriod when a profile exists,
    * and config.defaultTimeout otherwise.
    */
   final long getTimeout() {
      if (this.profile.hasProfile()) {
         return this.profile.flushPeriod;
      }
      return this.config.defaultTimeout;
   }
}
