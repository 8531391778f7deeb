// Stand-in for the Glass platform's GlassApplication, written from its callers: the app's
// Application class extends it and uses nothing of it.
package com.google.glass.app;

import android.app.Application;

/** Base Application of Glass apps. */
public class GlassApplication extends Application {}
