// Stand-in for the Glass platform's TypophileTextView, written from its callers: a plain
// TextView for layouts.
package com.google.glass.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the Glass typeface styles. */
public class TypophileTextView extends TextView {

  public TypophileTextView(Context context) {
    super(context);
  }

  public TypophileTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
