package com.obletia.util;

import android.os.Message;

/**
 * Helpers for building {@link Message} instances: a fresh message with a given
 * {@code what}, or a fresh copy of an existing one.
 */
public final class MessageUtil {
    public static Message obtain(int id) {
        Message obtain = new Message();
        obtain.what = id;
        return obtain;
    }

    public static Message copyMessage(Message message) {
        Message newMessage = new Message();
        // A null source yields an empty Message instead of throwing.
        if (message != null) newMessage.copyFrom(message);
        return newMessage;
    }
}
