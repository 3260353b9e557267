/*
 * Wraps a received Message for typed reads and builds the messages the service and its clients
 * exchange. Readers and factories share bundle keys, e.g. modeMessage writes "mode" as an int that
 * getMode maps back through fromInt. They also share what codes: 3 and 4 register and unregister
 * replyTo, 101 mode, 102 state with mode, 103 location, 201 feedback.
 */
package com.obletia.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.obletia.client.ObletiaFeedback;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;
import com.obletia.util.MessageUtil;

public final class ServiceMessage {

  /**
   * Readers other than isFeedback assume it is non-null.
   */
  public Message message;

  public final boolean isFeedback() {
    // feedback command
    return message != null && message.what == 201;
  }

  public final SmartPosition.Mode getMode() {
    // A bundle without "mode" yields getInt's default 0, which is passed to fromInt.
    Bundle data = message.getData();
    return SmartPosition.Mode.fromInt(data.getInt("mode"));
  }

  public final SmartLocation getSmartLocation() {
    Bundle data = message.getData();
    // Set before getParcelable so a bundle from another process can rebuild the custom class.
    data.setClassLoader(SmartLocation.class.getClassLoader());
    return data.getParcelable("smartlocation");
  }

  public final ObletiaFeedback getFeedback() {
    Bundle data = message.getData();
    data.setClassLoader(ObletiaFeedback.class.getClassLoader());
    return data.getParcelable("feedback");
  }

  public final long getUser() {
    Bundle data = message.getData();
    // Missing keys read as 0, as in getChannel and getPeak.
    return data.getLong("user");
  }

  public final long getChannel() {
    Bundle data = message.getData();
    return data.getLong("channel");
  }

  public final long getPeak() {
    Bundle data = message.getData();
    return data.getLong("peak");
  }

  public static Message registrationMessage(Messenger messenger, boolean registration) {
    // 3 adds a listener, 4 removes it
    Message m = registration ?
        MessageUtil.obtain(3) :
        MessageUtil.obtain(4);
    m.replyTo = messenger;
    return m;
  }

  public static Message modeMessage(SmartPosition.Mode mode) {
    Message m = MessageUtil.obtain(101);
    Bundle data = m.getData();
    data.putInt("mode", mode.mValue);
    return m;
  }

  public static Message stateMessage(SmartPosition.State state, SmartPosition.Mode mode) {
    Message m = MessageUtil.obtain(102);
    Bundle data = m.getData();
    data.putInt("state", state.mValue);
    data.putInt("mode", mode.mValue);
    return m;
  }

  public static Message locationMessage(SmartLocation smartLocation) {
    Message m = MessageUtil.obtain(103);
    Bundle data = m.getData();
    data.putParcelable("smartlocation", smartLocation);
    return m;
  }

  public static Message feedbackMessage(ObletiaFeedback feedback) {
    Message m = MessageUtil.obtain(201);
    Bundle data = m.getData();
    data.putParcelable("feedback", feedback);
    return m;
  }

  /**
   * The type is the caller's what code; ServiceHandler uses 304 and 306 for samples and 305 and
   * 307 for summaries.
   */
  static Message measurementMessage(
      int type,
      long user,
      long channel,
      long peak
  ) {
    Message m = MessageUtil.obtain(type);
    Bundle data = m.getData();
    data.putLong("user", user);
    data.putLong("channel", channel);
    data.putLong("peak", peak);
    return m;
  }
}
