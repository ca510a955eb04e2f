/*
 * Builds the settings screen for a root-only night-mode display driver. On create it starts the
 * Startup task, which checks for su, asks cf3d to check driver versions and starts
 * BackgroundService off the UI thread. Only after that does createPreferenceHierarchy read cf3d's
 * wantInstall, wantUpgrade and wantUninstall flags to pick which entries appear. Night-mode
 * changes are not applied here: they launch ToggleActivity with a "force" extra. The finishOnStop
 * flag, shared by onStop, onPostResume and the change listeners, decides whether leaving the
 * screen closes it.
 */
package eu.chainfire.cf3d.nightmode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import java.util.List;

public class MainActivity extends PreferenceActivity
{
	private Context context;
	private Activity activity;
	/**
	 * Created with the activity on the UI thread, so runnables that Startup posts to it run where
	 * dialogs may be touched.
	 */
	private Handler handler = new Handler();
	private CF3D cf3d = new CF3D();
	private static final String APP_TITLE = "NightMode v1.1";
	private static final String APP_TITLE_SHORT = "NightMode";
	private static final String APP_COPYRIGHT = "Copyright (C) 2011 - ExampleDev";
	private static final String APP_WEBSITE = "Tap to visit XDA thread";
	private static final String APP_WEBSITE_URL = "http://forum.example/showthread.php?t=1";
	/**
	 * While true, onStop finishes the activity. Listeners that launch ToggleActivity clear it so
	 * this screen survives that launch, and onPostResume sets it again on return.
	 */
	private boolean finishOnStop = true;
	
	private void startService() {
		startService(new Intent(this, BackgroundService.class));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("CF3D :: NightMode");
		context = this;
		activity = this;
		// The preference screen is set only after the background checks, so nothing but the
		// progress dialog shows until then.
		new Startup().go(handler);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (finishOnStop) finish();
	}
	
    @Override
    protected void onPostResume() {
		finishOnStop = true;
		
    	super.onPostResume();
    }

	private PreferenceScreen createPreferenceHierarchy()
	{
    	PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

    	Preference copyright = new Preference(this);
    	copyright.setTitle(APP_TITLE);
   		copyright.setSummary(APP_COPYRIGHT + "\n" + APP_WEBSITE);
   		copyright.setKey("copyright");
   		copyright.setEnabled(true);
   		copyright.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
   			@Override
   			public boolean onPreferenceClick(Preference preference) {
   				Intent i = new Intent(Intent.ACTION_VIEW);
  				i.setData(Uri.parse(APP_WEBSITE_URL));
  				startActivity(i);
   				// Returning false leaves the click unconsumed by this listener.
   				return false;
   			}
   		});
   		root.addPreference(copyright);
    		
    	PreferenceCategory catInstall = Pref.Category(this, root, "CF3D driver");
    	
    	// Each flag adds its own entry independently, so more than one driver action can be listed
    	// at once.
    	if (cf3d.wantInstall) {
	    	Pref.Preference(
	    			this, 
	    			catInstall, 
	    			"Install", 
	    			"Install CF3D driver and reboot", 
	    			true, 
	    			new Preference.OnPreferenceClickListener() {
	
								@Override
								public boolean onPreferenceClick(Preference preference) {
									// Install and Upgrade both call cf3d.install; the Runnable
									// passed last finishes this activity.
									cf3d.install(context, handler, null, new Runnable() { public void run() { finish(); } });
									return false;
								}
	               			}
	               	);
    	}
    	if (cf3d.wantUpgrade) {
	    	Pref.Preference(
	    			this, 
	    			catInstall, 
	    			"Upgrade", 
	    			"Upgrade CF3D driver and reboot", 
	    			true, 
	    			new Preference.OnPreferenceClickListener() {

								@Override
								public boolean onPreferenceClick(Preference preference) {
									cf3d.install(context, handler, null, new Runnable() { public void run() { finish(); } });
									return false;
								}
	               			}
	               	);
    	}
    	if (cf3d.wantUninstall) {
	    	Pref.Preference(
	    			this, 
	    			catInstall, 
	    			"Uninstall", 
	    			"Uninstall CF3D driver and reboot", 
	    			true, 
	    			new Preference.OnPreferenceClickListener() {
	
								@Override
								public boolean onPreferenceClick(Preference preference) {
									cf3d.uninstall(context, handler, null, new Runnable() { public void run() { finish(); } });
									return false;
								}
	               			}
	               	);
    	}

    	PreferenceCategory catNightMode = Pref.Category(this, root, "NightMode");
    	
    	// Full configuration needs wantUninstall set and wantUpgrade clear. If wantUpgrade is set,
    	// the upgrade notice replaces it even when wantUninstall is also set; with neither flag
    	// set, the install notice shows.
    	if (cf3d.wantUninstall && !cf3d.wantUpgrade) {
    		Pref.Preference(
        			this, 
        			catNightMode, 
        			"Create shortcut", 
        			"Create a Toggle NightMode shortcut on the home screen", 
        			true, 
        			new Preference.OnPreferenceClickListener() {
//shortcut
								@Override
								public boolean onPreferenceClick(Preference preference) {
									LauncherShortcuts.createToggleShortcut(activity,true);
									// Disabling the entry stops a second tap from requesting
									// another shortcut while this screen stays open.
									preference.setEnabled(false);
									return false;
								}
	               			}
	               	);
    		
    		CheckBoxPreference inNightMode = Pref.Check(this, catNightMode, "NightMode", "Currently in NightMode ?", null, true); 
        	// Any mode other than MODE_DISABLED, e.g. "sensor" or "always", shows as checked.
        	inNightMode.setChecked(!CF3D.getNightMode().equals(NightMode.MODE_DISABLED));
        	inNightMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Cleared before startActivity so that onStop, fired when ToggleActivity comes
					// to the front, does not finish this screen.
					finishOnStop = false;
					Intent shortcutIntent = new Intent(LauncherShortcuts.NIGHTMODE_SHORTCUT_EXECUTE);
		            shortcutIntent.setClassName(context,"eu.chainfire.cf3d.nightmode.ToggleActivity");
					shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// newValue is a Boolean, and equals(true) compares it with the boxed TRUE.
					// Checking forces the stored color, e.g. "red", and unchecking forces
					// MODE_DISABLED, so ToggleActivity sets a value instead of toggling.
					if (newValue.equals(true)) {
						shortcutIntent.putExtra("force", CF3D.getNightModeColor(context));
					} else {
						shortcutIntent.putExtra("force", NightMode.MODE_DISABLED);						
					}
					context.startActivity(shortcutIntent);
					// Returning true lets the checkbox keep its new state.
					return true;
				}
        	});
			// Labels and values pair by index, so both arrays must keep the same length and order;
			// picking "Amber" stores NightMode.COLOR_AMBER under PREF_COLOR.
			Pref.List(
					this, 
					catNightMode, 
					"Color", 
					"Set the NightMode color", 
					"Color", 
            		NightMode.PREF_COLOR, 
            		NightMode.PREF_COLOR_DEFAULT, 
            		new String[] { "Red", "Green", "Blue", "Amber", "Salmon" },
            		new String[] { 
            				NightMode.COLOR_RED, 
            				NightMode.COLOR_GREEN, 
            				NightMode.COLOR_BLUE, 
            				NightMode.COLOR_AMBER, 
            				NightMode.COLOR_SALMON }, 
          			true).setOnPreferenceChangeListener(
       				new Preference.OnPreferenceChangeListener() {
	    				@Override
	    				public boolean onPreferenceChange(Preference preference, Object newValue) {
	        				// The color is saved first. It is applied at once only while night
	        				// mode is on, by forcing the new color through ToggleActivity;
	        				// otherwise it is only stored.
	        				CF3D.setNightModeColor(context, (String)newValue);

	    					if (!CF3D.getNightMode().equals(NightMode.MODE_DISABLED)) {
	    						finishOnStop = false;
	    						Intent shortcutIntent = new Intent(LauncherShortcuts.NIGHTMODE_SHORTCUT_EXECUTE);
	    						shortcutIntent.setClassName(context,"eu.chainfire.cf3d.nightmode.ToggleActivity");
	    						shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    						shortcutIntent.putExtra("force", (String)newValue);
	    						context.startActivity(shortcutIntent);
	    					}
	    					return true;
	    				}
        			}
				);
    	} else if (cf3d.wantUpgrade) {
    		Pref.Preference(
        			this, 
        			catNightMode, 
        			"Please upgrade !", 
        			"Configuration is disabled until you upgrade the CF3D driver", 
        			false, 
        			null
        	);
    	} else {
    		Pref.Preference(
        			this, 
        			catNightMode, 
        			"Please install !", 
        			"Configuration is disabled until you install the CF3D driver", 
        			false, 
        			null
        	);    		
    	}
    	
    	PreferenceCategory catDonate = Pref.Category(this, root, "Donate");
    	Pref.Preference(
    			this, 
    			catDonate, 
    			"Donate !", 
    			"Support my efforts\nPayPal: dev@mail.example", 
    			true, 
    			new Preference.OnPreferenceClickListener() {
    				@Override
					public boolean onPreferenceClick(Preference preference) {
    					Intent paypalIntent = null;
    					
    					// Looks for launcher activities in one payment app package. The first
    					// match with activityInfo becomes the target: a clone of this activity's
    					// own intent with its component replaced.
    					PackageManager mPM = getPackageManager();
    				    Intent i = new Intent(Intent.ACTION_MAIN);
    				    i.addCategory(Intent.CATEGORY_LAUNCHER);
    				    i.setPackage("com.paypal.android.p2pmobile");
    				    List<ResolveInfo> resolves = mPM.queryIntentActivities(i, 0);
    				    if (resolves!=null) {
	    				    for (ResolveInfo res : resolves) {
	    				    	if (res.activityInfo != null) {
	    				    		i = (Intent) getIntent().clone();
	    				    		i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
	    				    		paypalIntent = i;
	    				    		break;
	    				    	}
	    				    }
    				    }
    				    // A final copy is needed so the nested click listener can capture it.
    				    final Intent paypalLaunchIntent = paypalIntent;
    				    
    					String[] options;
    				    // Item indices matter here. Indices 0 and 1 always exist, and 2 exists
    				    // only when an app intent was found, so paypalLaunchIntent is non-null
    				    // whenever the third branch runs.
    				    if (paypalIntent != null) {
    				    	options = new String[] { "View my apps in Market", "Open PayPal in browser", "Open PayPal app" };
    				    } else {
    				    	options = new String[] { "View my apps in Market", "Open PayPal in browser" };    				    	
    				    }
    					
    					AlertDialog.Builder builder = new AlertDialog.Builder(context);
    					builder
    						.setTitle("Donate to ExampleDev")
    						.setItems(
    		 						   options, 
    								   new DialogInterface.OnClickListener() {
    									   @Override
    									   public void onClick(DialogInterface dialog, int which) {
    										   if (which == 0) {
    											   Intent i = new Intent(Intent.ACTION_VIEW);
    											   i.setData(Uri.parse("market://search?q=pub:ExampleDev"));
    											   startActivity(i);
    								   		       finish();
    										   } else
    										   if (which == 1) {
    											   Intent i = new Intent(Intent.ACTION_VIEW);
    											   i.setData(Uri.parse("http://donate.example/dx.php"));
    											   startActivity(i);
    								   		       finish();
    										   } else
    										   if (which == 2) {
        										   // A second dialog asks the user to enter the address
        										   // by hand. OK launches the app and closes this
        										   // screen; Cancel only dismisses.
        										   AlertDialog.Builder builder = new AlertDialog.Builder(context);
        										   builder
        										   	.setTitle("Donate to ExampleDev")
       										   	    .setMessage(
       										   	    	"The PayPal app will be opened, but it will not have my email address listed, you need to enter it manually. The address is:" + "\n\n" +
       										   	    	"dev@mail.example"
       										   	    )
        										    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        										        public void onClick(DialogInterface dialog, int id) {
        										            startActivity(paypalLaunchIntent);
        								   		            finish();
        										        }
        										    })
        										    .setNegativeButton("Cancel", null);
        										   try {
        										   	builder.show();
        										   } catch (Exception e) { }
    										   }
        								   }
    								   }
	    							)
    						.setNeutralButton("Cancel", null);
    					
    					// Any exception from show() is discarded, so no dialog appears and the
    					// click handler still returns normally.
    					try { builder.show(); } catch (Exception e) { }
       					return false;
    				}
               	}
			);
    	
    	return root;
	}
	
	/**
	 * Runs the startup checks, with onPreExecute and onPostExecute on the UI thread and
	 * doInBackground on a worker thread. It returns 1 when su is unavailable and 0 otherwise.
	 */
	private class Startup extends AsyncTask<Integer, Integer, Integer>
	{
		private ProgressDialog dialog = null;
		private Handler handler = null;

		public void go(Handler handler)
		{
			// Must be set before execute(), because doInBackground posts progress text through it.
			this.handler = handler;
			execute();
		}
		
		protected void updateMessage(String message) {
			// The dialog may only be changed on the UI thread, so each message travels in a
			// runnable posted to handler.
			class UpdateRunnable implements Runnable {
				public String message = "";
				public void run() { if (dialog != null) dialog.setMessage(message); }
			}
			UpdateRunnable r = new UpdateRunnable();
			r.message = message;
			handler.post(r);
		}
		
		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(context);
			dialog.setTitle("NightMode");
			dialog.setMessage("Loading ...");
			dialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it before the checks end.
			dialog.setCancelable(false);
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(Integer... dummy)
		{
			updateMessage("Loading ...\n\nChecking SuperUser ...");
			// SuperUser.haveSU caches its answer and runs "ls /" under su only on the first call.
			// Without su, the version check and the service start are both skipped.
			if (!SuperUser.haveSU()) return 1;
			updateMessage("Loading ...\n\nChecking driver version ...");
			// Must complete before onPostExecute builds the screen, which reads cf3d's want flags.
			cf3d.checkDriverVersions(context);
			updateMessage("Loading ...\n\nStarting service ...");
			startService();
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			dialog.dismiss();
			// Result 1 shows an error whose OK button finishes the activity; 0 builds the settings
			// screen.
			if (result == 1) {
				okMessage("Could not acquire SuperUser access ! Is your device rooted ?");
			} else {
		    	setPreferenceScreen(createPreferenceHierarchy());
			}
		}
	}
	
	/**
	 * Asks before rebooting. Reboot Now runs SuperUser.executeSUreboot, which sends several reboot
	 * command variants in turn to a single su shell.
	 */
	private void confirmReboot(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
		   	.setTitle(APP_TITLE_SHORT)
		   	.setMessage(message)
		    .setPositiveButton("Reboot Now", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	SuperUser.executeSUreboot();
		        }
		    })
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        }
		    });
		try { builder.show(); } catch (Exception e) { }
	}
	
	/**
	 * Single-button notice whose OK closes the whole activity; here it reports the missing su
	 * access.
	 */
	private void okMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
		   	.setTitle(APP_TITLE_SHORT)
		   	.setMessage(message)
		    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	finish();
		        }
		    });
		try { builder.show(); } catch (Exception e) { }
	}
}
