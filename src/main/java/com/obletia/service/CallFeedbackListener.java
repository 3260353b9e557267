/*
 * Call-outcome callback base; ServiceHandler collects one call's events in the set, then picks the
 * cause passed to onFeedback.
 */
package com.obletia.service;

import com.obletia.call.CallEvents.Event;
import com.obletia.client.Obletia;

import java.util.HashSet;

public abstract class CallFeedbackListener {

  final HashSet<Event> events;

  public CallFeedbackListener() {
    events = new HashSet<>();
  }

  public abstract void onFeedback(Obletia.FeedbackCause cause);
}
