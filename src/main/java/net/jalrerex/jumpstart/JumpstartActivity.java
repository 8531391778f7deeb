/*
 * On launch, asks the system to start a Bluetooth service in another package, shows a brief
 * notice, then closes without displaying any screen.
 */
package net.jalrerex.jumpstart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class JumpstartActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startService(new Intent().setClassName("com.google.glass.bluetooth", "com.google.glass.bluetooth.GlassBluetoothService"));
		Toast.makeText(this, "Forced start of Glass Bluetooth service", Toast.LENGTH_SHORT).show();
		// Finishing in onCreate ends the activity immediately, so the toast stays visible on its
		// own.
		finish();
		
	}

}
