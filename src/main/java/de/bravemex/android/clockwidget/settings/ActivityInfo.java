/*
 * Shows an info screen with the edition, "PRO" or "FREE" according to the "is_pro" extra, and the
 * app's version name read from the package manager.
 */
package de.bravemex.android.clockwidget.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import de.bravemex.android.clockwidget.R;

public class ActivityInfo extends Activity {
	private boolean IS_PRO = false;

	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Only allow portrait orientation on some devices
	  if (this.getResources().getBoolean(R.bool.portrait_only)) {
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  }
	  this.setContentView(R.layout.activity_info);	 
	  Bundle parms = this.getIntent().getExtras();
	  if (parms != null) {
	      // Getting the properties of the intent
	      this.IS_PRO = parms.getBoolean("is_pro", false);
	  }
	  // Any failure, such as a failed package lookup, is swallowed. The edition text is set first,
	  // so it stays even when the version lookup fails.
	  try {
		  final TextView textViewEdition = (TextView)this.findViewById(R.id.edition);
		  if (this.IS_PRO) {
			  textViewEdition.setText("PRO");
		  } else {
			  textViewEdition.setText("FREE");
		  }
		  // Passing 0 as flags requests only the basic package data, which includes versionName.
		  PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		  final TextView textViewVersion = (TextView)this.findViewById(R.id.version);
		  textViewVersion.setText("Version " + pinfo.versionName);
	  } catch (Exception e) {
	  }
	 }
}
