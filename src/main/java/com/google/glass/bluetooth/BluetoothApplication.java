/*
 * Application subclass that keeps one TimelineItem for a call, stored and returned by reference
 * through a setter and getter.
 */
package com.google.glass.bluetooth;

import com.google.glass.app.GlassApplication;
import com.google.googlex.glass.common.proto.TimelineItem;

public class BluetoothApplication extends GlassApplication {
  /**
   * Null until setCallTimelineItem is called.
   */
  private TimelineItem callTimelineItem;

  public void setCallTimelineItem(TimelineItem callTimelineItem) {
    this.callTimelineItem = callTimelineItem;
  }
  
  public TimelineItem getCallTimelineItem() {
    return callTimelineItem;
  }
}
