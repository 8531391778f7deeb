// Stand-in for the Glass platform's TimelineItem message, written from its callers: they only
// hold and hand back an instance, so the type has no members.
package com.google.googlex.glass.common.proto;

/** An item of the Glass timeline. */
public class TimelineItem {}
