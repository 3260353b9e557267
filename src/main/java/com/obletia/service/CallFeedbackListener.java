package com.obletia.service;

import com.obletia.call.events.CallEvent;
import com.obletia.client.Obletia;

import java.util.HashSet;

public abstract class CallFeedbackListener {

  final HashSet<CallEvent> events;

  public CallFeedbackListener() {
    events = new HashSet<>();
  }

  public abstract void onFeedback(Obletia.FeedbackCause cause);
}
