package com.amazon.firecard.producer;

import android.content.Context;
import android.os.Message;

/**
 * Creates a {@link Message}.
 */
public interface MessageBuilder {

  /**
   * Build a {@link Message}.
   */
  Message build(Context context);
}
