// Stand-in for the Glass platform's UserEventAction, written from its callers: the user events
// the app logs.
package com.google.glass.logging;

/** A kind of user event. */
public enum UserEventAction {
  CONNECTIVITY_BROKEN_NETWORK,
  CONNECTIVITY_BT_PAIRED,
  CONNECTIVITY_BT_PAIRING_LOCAL_CANCEL,
  CONNECTIVITY_BT_PAIRING_REMOTE_CANCEL,
  CONNECTIVITY_CHECKER,
  CONNECTIVITY_STATE_PERCENTAGE,
  CONNECTIVITY_STATE_SCREEN_ON,
  CONNECTIVITY_STATE_TIME,
  PHONE_CALL
}
