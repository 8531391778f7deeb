// Stand-in for the Glass platform's MessageDialog, written from its callers: a Dialog with an
// icon, a message, an optional secondary message and progress spinner, built in code.
package com.google.glass.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.glass.sound.SoundManager;

/**
 * A full-card message. When shown it plays its sound and, unless auto hide is off, dismisses
 * itself after {@link #AUTO_HIDE_DELAY_MILLIS}. Any dismissal of a showing dialog calls the
 * listener's {@link Listener#onDone()}.
 */
public class MessageDialog extends Dialog {

  public static final long AUTO_HIDE_DELAY_MILLIS = 3000;

  /** Told when the dialog is done (dismissed). */
  public interface Listener {
    void onDone();
  }

  /** A Listener that does nothing; override what is needed. */
  public static class SimpleListener implements Listener {
    @Override
    public void onDone() {}
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable hideRunnable =
      new Runnable() {
        @Override
        public void run() {
          dismiss();
        }
      };
  private final boolean autoHide;
  private final SoundManager.SoundId soundId;
  private final SoundManager soundManager;
  private Listener listener;

  private MessageDialog(Builder builder) {
    super(builder.context);
    autoHide = builder.autoHide;
    soundId = builder.soundId;
    soundManager = builder.soundManager;
    listener = builder.listener;

    Context context = builder.context;
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(24, 24, 24, 24);
    root.setKeepScreenOn(builder.keepScreenOn);

    ImageView iconView = new ImageView(context);
    if (builder.icon != 0) {
      iconView.setImageResource(builder.icon);
    } else {
      iconView.setVisibility(View.GONE);
    }
    root.addView(iconView);

    TextView messageView = new TextView(context);
    messageView.setGravity(Gravity.CENTER);
    messageView.setText(builder.message);
    root.addView(messageView);

    TextView secondaryView = new TextView(context);
    secondaryView.setGravity(Gravity.CENTER);
    secondaryView.setText(builder.secondaryMessage);
    secondaryView.setVisibility(builder.secondaryMessage == null ? View.GONE : View.VISIBLE);
    root.addView(secondaryView);

    ProgressBar progressBar = new ProgressBar(context);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(builder.showProgress ? View.VISIBLE : View.GONE);
    root.addView(progressBar);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(root);
    if (builder.expanded) {
      getWindow()
          .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  /** Sets the listener told when the dialog is done; null for none. */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void show() {
    super.show();
    if (soundId != null && soundManager != null) {
      soundManager.playSound(soundId);
    }
    if (autoHide) {
      handler.removeCallbacks(hideRunnable);
      handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY_MILLIS);
    }
  }

  @Override
  public void dismiss() {
    boolean wasShowing = isShowing();
    handler.removeCallbacks(hideRunnable);
    super.dismiss();
    if (wasShowing && listener != null) {
      listener.onDone();
    }
  }

  /** Builds a MessageDialog. */
  public static class Builder {
    private final Context context;
    private boolean autoHide = true;
    private boolean showProgress;
    private String message;
    private String secondaryMessage;
    private int icon;
    private boolean keepScreenOn;
    private boolean expanded;
    private SoundManager.SoundId soundId;
    private SoundManager soundManager;
    private Listener listener;

    public Builder(Context context) {
      this.context = context;
    }

    /** Whether the dialog dismisses itself a few seconds after it is shown; on by default. */
    public Builder setAutoHide(boolean autoHide) {
      this.autoHide = autoHide;
      return this;
    }

    /** Whether an indeterminate progress spinner is shown. */
    public Builder setShowProgress(boolean showProgress) {
      this.showProgress = showProgress;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setMessage(int messageId) {
      return setMessage(context.getString(messageId));
    }

    public Builder setSecondaryMessage(String secondaryMessage) {
      this.secondaryMessage = secondaryMessage;
      return this;
    }

    /** Sets the icon drawable resource. */
    public Builder setIcon(int icon) {
      this.icon = icon;
      return this;
    }

    public Builder setKeepScreenOn(boolean keepScreenOn) {
      this.keepScreenOn = keepScreenOn;
      return this;
    }

    /** Whether the dialog fills the screen. */
    public Builder setExpanded(boolean expanded) {
      this.expanded = expanded;
      return this;
    }

    /** Sets the sound played through {@code soundManager} when the dialog is shown. */
    public Builder setSound(SoundManager.SoundId soundId, SoundManager soundManager) {
      this.soundId = soundId;
      this.soundManager = soundManager;
      return this;
    }

    public Builder setListener(Listener listener) {
      this.listener = listener;
      return this;
    }

    public MessageDialog build() {
      return new MessageDialog(this);
    }
  }
}
