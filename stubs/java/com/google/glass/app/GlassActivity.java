// Stand-in for the Glass platform's GlassActivity, written from its callers: an Activity that
// sets its content view and turns key input into InputListener calls.
package com.google.glass.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.glass.input.InputListener;
import com.google.glass.sound.SoundManager;

/**
 * Base Activity of Glass apps. A tap (DPAD_CENTER or ENTER key) calls {@link #onConfirm()}, back
 * calls {@link #onDismiss(DismissAction)}.
 */
public abstract class GlassActivity extends Activity implements InputListener {

  private View contentView;
  private SoundManager soundManager;

  /** Returns the layout resource set as content in {@link #onCreate(Bundle)}. */
  protected abstract int provideContentView();

  protected abstract String getTag();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(provideContentView());
    contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Returns the root view of the layout given by {@link #provideContentView()}. */
  public View getContentView() {
    return contentView;
  }

  public SoundManager getSoundManager() {
    if (soundManager == null) {
      soundManager = new SoundManager(this);
    }
    return soundManager;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        && onConfirm()) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    if (!onDismiss(DismissAction.BACK)) {
      super.onBackPressed();
    }
  }
}
