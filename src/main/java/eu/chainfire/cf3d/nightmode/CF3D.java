/*
 * Installs and removes replacement OpenGL ES libraries under /system through root shell commands,
 * and reads and writes a persistent system property that selects the night mode color.
 * checkDriverVersions scans the installed libraries for an embedded version marker and sets the
 * wantInstall, wantUpgrade and wantUninstall flags by comparing against the shipped versions.
 * install and uninstall each start a background task that checks free space, remounts /system
 * writable, copies files with ownership and mode fixes, and ends by trying reboot commands.
 * Outcomes are reported through a dialog and the caller's Handler and Runnables.
 * systemRemountWritable fills remountString, which the install script embeds, so it runs before
 * that script is written.
 */
package eu.chainfire.cf3d.nightmode;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class CF3D {
	/**
	 * Null until systemRemountWritable finds /system in the mount table; after that it holds the
	 * shell command that remounts that device read/write.
	 */
	public String remountString = null;
	
    public String fnV1 = "/system/lib/libGLESv1_CM.so";
    /**
     * Backup of the library as it was before the first install; install creates it only when
     * absent, so a reinstall never overwrites it with the replacement.
     */
    public String fnV1org = "/system/lib/libGLESv1_CM_ORG_CF3D.so";
    public String fnV2 = "/system/lib/libGLESv2.so";
    public String fnV2org = "/system/lib/libGLESv2_ORG_CF3D.so";
    
    /**
     * Written at install time as a shebang, the remount command, "stop", then the bundled
     * cf3d_uninstall.sh; uninstall deletes it.
     */
    public String fnScript = "/system/lib/cf3d_uninstall.sh";
    
    /**
     * Versions of the bundled libraries; checkDriverVersions compares installed versions against
     * these to set wantUpgrade.
     */
    public int versionGLESv1_major_ship = 1;
    public int versionGLESv1_minor_ship = 1;
    public int versionGLESv2_major_ship = 1;
    public int versionGLESv2_minor_ship = 1;

    public String versionGLESv1 = null;
    public String versionGLESv2 = null;
    
    /**
     * Stays -1 when a library has no version marker, which makes it compare as older than any
     * shipped version.
     */
    public int versionGLESv1_major = -1;
    public int versionGLESv1_minor = -1;
    public int versionGLESv2_major = -1;
    public int versionGLESv2_minor = -1;
    
    /**
     * Assigned only by checkDriverVersions, so they are meaningful only after it has run.
     */
    public boolean wantInstall = false;
    public boolean wantUpgrade = false;
    public boolean wantUninstall = false;
    
    public boolean orgv1exists = false;
    public boolean orgv2exists = false;
    
    /**
     * Rounds a file's size up to whole /system blocks, and a missing file counts as 0; with
     * 4096-byte blocks 5000 bytes gives (1+1)*4096 = 8192, and an exact 8192 still gets one more
     * block: (2+1)*4096 = 12288.
     */
    protected long getSystemFileUsed(String filename) {
        StatFs fs = new StatFs("/system");
        File f = new File(filename);
        
        long l = 0;
        if (!f.exists()) {
            l = 0;
        } else {
            l = f.length();
            l = l / fs.getBlockSize();
            l++;
            l = l * fs.getBlockSize();
        }
        
        return l;
    }
    
    /**
     * Returns available bytes minus the estimate, so a negative value is the shortfall; the
     * install and uninstall tasks return it as their result code, and onPostExecute shows it
     * negated.
     */
    protected long getSystemNeeded() {
        StatFs fs = new StatFs("/system");
        
        long v1 = getSystemFileUsed(fnV1);
        long v1org = getSystemFileUsed(fnV1org);
        
        // The three checks run in order on the updated v1: backup and library both 8192 bytes
        // gives 307200 and stays there, while both 409600 gives 307200 first and then 409600
        // because the backup is larger.
        if (v1org == v1) { v1 = 300 * 1024; }
        if (v1org == 0) { v1 = 300 * 1024; }
        if (v1org > v1) { v1 = v1org; }
        
        long v2 = getSystemFileUsed(fnV2);
        long v2org = getSystemFileUsed(fnV2org);
        
        if (v2org == v2) { v2 = 300 * 1024; }
        if (v2org == 0) { v2 = 300 * 1024; }
        if (v2org > v2) { v2 = v2org; }
        
        long needed = 0;
        // The 10L keeps the ten-block slack in long arithmetic; the size of /system/bin/sh is
        // counted in as well.
        needed = v1 + v2 + getSystemFileUsed("/system/bin/sh") + (fs.getBlockSize() * 10L);  
        // Casting before the multiply keeps block size times block count from overflowing int on
        // large partitions.
        long available = (long) fs.getBlockSize() * fs.getAvailableBlocks();
        
        needed = available - needed;
        
        return needed; 
    }
    
    /**
     * Runs getprop as root and takes the first output line, trimmed; gives null when su produces
     * no output or the line is blank, as for an unset property.
     */
    protected static String getProp(String prop) {
        String result = null;
        
        List<String> rootResult = SuperUser.executeSU("getprop " + prop);
        if (rootResult != null) {
            if (rootResult.size() > 0) {
                result = rootResult.get(0);
                result = result.trim();
                if (result.equals("")) {
                    result = null;
                }
            }
        }
        
        return result;
    }

    /**
     * Parses output the same way as getProp; callers here ignore the return value, and install
     * checks the result by reading the property back.
     */
    protected static String setProp(String prop, String value) {
        String result = null;
        
        List<String> rootResult = SuperUser.executeSU("setprop " + prop + " " + value);
        if (rootResult != null) {
            if (rootResult.size() > 0) {
                result = rootResult.get(0);
                result = result.trim();
                if (result.equals("")) {
                    result = null;
                }
            }
        }
        
        return result;
    }

    /**
     * Falls back to MODE_DISABLED when the property is unset or su gives no output; a persist.*
     * property keeps its value across reboots.
     */
    public static String getNightMode() {
		String mode = NightMode.MODE_DISABLED;
		String ret = getProp("persist.cf3d.nightmode");
    	if (ret != null) {
    		mode = ret;
    	}
        return mode;
    }
    
    public static void setNightMode(String mode) {
    	setProp("persist.cf3d.nightmode", mode);
    }
    
	/**
	 * Any value other than MODE_DISABLED counts as on, and switching on applies the color saved in
	 * preferences, so the last chosen color comes back each time.
	 */
	public static void toggleNightMode(Context ctx) {
		if (!getNightMode().equals(NightMode.MODE_DISABLED)) setNightMode(NightMode.MODE_DISABLED);
		else setNightMode(getNightModeColor(ctx));
	}
    
    /**
     * Reads only the local preference, defaulting to PREF_COLOR_DEFAULT; the active system
     * property is separate.
     */
    public static String getNightModeColor(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString(NightMode.PREF_COLOR, NightMode.PREF_COLOR_DEFAULT);    	
    }       

    public static void setNightModeColor(Context ctx, String mode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Stores the preference only and does not change the active property; commit writes it
        // synchronously.
        prefs.edit().putString(NightMode.PREF_COLOR, mode).commit();    	
    }       

    /**
     * Lists the quoted path as root and reports it as present when any output line contains the
     * path text.
     */
    protected boolean fileExists(String filename) {
        boolean b = false;
        List<String> rootResult = SuperUser.executeSU("ls \"" + filename + "\"");
        if (rootResult != null) {
            if (rootResult.size() > 0) {
            	for (String line : rootResult) {
            		if (line.indexOf(filename) != -1) {
            			b = true;
            		}
            	}
            }
        }
        return b;
    }

    /**
     * Copies the file as root into a tmp file in the asset folder so the app can read it without
     * root, scans each 16 KiB read for "CF3D_VERSION=[", then takes the text after the first "/"
     * up to "]" within 100 characters; "CF3D_VERSION=[x/1.1]" yields "1.1". Returns null when no
     * marker is found or reading fails.
     */
    protected String driverVersion(Context _this, String checkfile) {
        String ret = null;
        
        // Deleting first means a tmp file left by an earlier run cannot be read if the cat below
        // fails.
        SuperUser.executeSU("rm \"" + Asset.assetFolder(_this) + "tmp\"");
		SuperUser.executeSU("cat \"" + checkfile + "\" > \"" + Asset.assetFolder(_this) + "tmp\"");
	
		File f = new File(Asset.assetFolder(_this) + "tmp");
		if (f != null) {
			if (f.exists()) {
				FileInputStream fs = null;
				try {
					 fs = new FileInputStream(f);
					 byte[] buf = new byte[16384];
					 while (true) {
						 int read = fs.read(buf);
						 if (read < 0) break;
						 if (read > 0) {
							 String contents = new String(buf);
							 int start = contents.indexOf("CF3D_VERSION=[");
							 if (start > -1) {
								 contents = contents.substring(start, Math.min(start+100, contents.length()));
								 start = contents.indexOf("/");
								 if (start > -1) {
									 contents = contents.substring(start + 1);
									 start = contents.indexOf("]");
									 if (start > -1) {
										 ret = contents.substring(0, start);
										 break;
									 }
								 }
							 }
						 }
					 }
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try { if (fs != null) fs.close(); } catch (Exception e) { }
				}
			}
		}

        // The tmp copy is removed again whether or not a version was found.
        SuperUser.executeSU("rm \"" + Asset.assetFolder(_this) + "tmp\"");
		
		return ret; 
    }
    
    /**
     * Splits each version at its first dot, so "1.1" gives major 1, minor 1. A marker in either
     * library counts as installed; a library without one keeps -1, so with v1 at "1.1" and v2
     * unmarked, v2 major -1 < 1 makes wantUpgrade true.
     */
    public void checkDriverVersions(Context _this) {
        versionGLESv1 = driverVersion(_this, fnV1);
        if (versionGLESv1 != null) {
        	versionGLESv1_major = new Integer(versionGLESv1.substring(0, versionGLESv1.indexOf(".")));
        	versionGLESv1_minor = new Integer(versionGLESv1.substring(versionGLESv1.indexOf(".") + 1));
        }

        versionGLESv2 = driverVersion(_this, fnV2);
        if (versionGLESv2 != null) {
        	versionGLESv2_major = new Integer(versionGLESv2.substring(0, versionGLESv2.indexOf(".")));
        	versionGLESv2_minor = new Integer(versionGLESv2.substring(versionGLESv2.indexOf(".") + 1));
        }
        
        wantInstall = ((versionGLESv1 == null) && (versionGLESv2 == null));
        wantUninstall = ((versionGLESv1 != null) || (versionGLESv2 != null));
        wantUpgrade = wantUninstall && (!wantInstall);
        
        if (wantUpgrade) {
        	wantUpgrade = (
        						(versionGLESv1_major < versionGLESv1_major_ship)
        					||	(
        							(versionGLESv1_major == versionGLESv1_major_ship)
        						&&	(versionGLESv1_minor < versionGLESv1_minor_ship)
        					)
        					||	(versionGLESv2_major < versionGLESv2_major_ship)
        					||	(
        							(versionGLESv2_major == versionGLESv2_major_ship)
        						&&	(versionGLESv2_minor < versionGLESv2_minor_ship)
        					)
        			);
        }
    }
    
    /**
     * The OK button posts r on h only when both are non-null; an exception from show is ignored,
     * and then r is never posted.
     */
    private void okMessage(Context _this, final String message, final Handler h, final Runnable r) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_this);
        builder
	        .setTitle("CF3D driver")
	        .setMessage(message)
	        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	if ((h != null) && (r != null)) {
	            		h.post(r);
	            	}
	            }
	        })
        	;
        
       	try { builder.show(); } catch (Exception e) { }
    }
    
    /**
     * Mount lines are normalised to comma-separated fields with a trailing comma, so ",/system,"
     * and ",rw," match whole fields in both the "(rw,...)" and space-separated formats. The first
     * field is taken as the device. remountString is assigned whenever /system is found, even
     * when it is already read/write. The install script embeds it.
     */
    public boolean systemRemountWritable() {
    	boolean b = false;
        List<String> rootResult = SuperUser.executeSU("mount");
        String systemDev = null;
        if (rootResult != null) {
            if (rootResult.size() > 0) {
            	for (String mnt : rootResult) {
            		String cmp = mnt.trim();
            		cmp = cmp.replace("(", ",");
            		cmp = cmp.replace(")", ",");
            		cmp = cmp.replace(" ", ",");
            		cmp = cmp + ",";
            		if (cmp.indexOf(",/system,") != -1) {
            			if (cmp.indexOf(",rw,") != -1) {
            				b = true;
            				// When several lines mention /system the last one's device wins, and b
            				// stays true once any of them is rw.
            				systemDev = cmp.substring(0, cmp.indexOf(","));
            			} else {
                    		if (cmp.indexOf(",") != -1) {
                    			systemDev = cmp.substring(0, cmp.indexOf(","));
                    		}
            			}
            		}
            	}
            }
        }
        if (systemDev != null) remountString = "mount -o rw -o remount " + systemDev + " /system";
        if (! b) {
        	if (systemDev != null) {
        		// The remount command's own output is ignored; systemWritable re-reads the mount
        		// table to decide.
        		SuperUser.executeSU(remountString);
        		b = systemWritable();
        	}
        }
        return b;
    }

    /**
     * Uses the same field normalisation as systemRemountWritable without remounting: "dev /system
     * ext4 ro,relatime 0 0" becomes ",dev,/system,ext4,ro,relatime,0,0," with no ",rw," field, so
     * the result is false.
     */
    public boolean systemWritable() {
    	boolean b = false;
        List<String> rootResult = SuperUser.executeSU("mount");
        if (rootResult != null) {
            if (rootResult.size() > 0) {
            	for (String mnt : rootResult) {
            		String cmp = mnt.trim();
            		cmp = cmp.replace("(", ",");
            		cmp = cmp.replace(")", ",");
            		cmp = cmp.replace(" ", ",");
            		cmp = cmp + ",";
            		if (cmp.indexOf(",/system,") != -1) {
            			if (cmp.indexOf(",rw,") != -1) {
            				b = true;
            			}
            		}
            	}
            }
        }
        return b;
    }

    /**
     * r1 is posted on success and r2 after an error dialog, both through h; h must be non-null
     * because progress updates post on it unconditionally.
     */
    public void install(Context _this, Handler h, Runnable r1, Runnable r2) {
    	new AsyncInstall().go(_this, h, r1, r2);
    }
    
    /**
     * Result codes are: negative for a space shortfall in bytes, 0 for success, 1 when an asset
     * did not extract, 2 when USB debugging could not be enabled, and 3 when /system is not
     * writable.
     */
    private class AsyncInstall extends AsyncTask<Integer, Integer, Integer> {
        private ProgressDialog dialog = null;
        private Handler handler = null;
        private Context _this = null;
        private Runnable onSuccess = null;
        private Runnable onError = null;
        
        public void go(Context _this, Handler h, Runnable r1, Runnable r2) {
        	handler = h;
        	this._this = _this;
        	onSuccess = r1;
        	onError = r2;
        	// The fields are set before execute so that onPreExecute and doInBackground see the
        	// context and callbacks.
        	execute();
        }
        
        /**
         * Called from the background thread; posting to the handler makes setMessage run on the
         * handler's thread.
         */
        protected void updateMessage(String message) {
    		class UpdateRunnable implements Runnable {
    			public String message = "";
				public void run() {
					if (dialog != null) {	
						dialog.setMessage(message);
					}
				}
    		};
    		
    		UpdateRunnable r = new UpdateRunnable();
    		r.message = message;
    		handler.post(r);
        }
        
        protected void onPreExecute() {
    		dialog = new ProgressDialog(_this);
    		dialog.setTitle("CF3D driver");
    		dialog.setMessage("Installing ...");
    		dialog.setIndeterminate(true);
    		dialog.setCancelable(false);
    		dialog.show();
        }

    	protected Integer doInBackground(Integer ... dummy) {
    		updateMessage("Installing ...\n\nDetermining space needs ...");
    		long needed = getSystemNeeded();
    		if (needed < 0) {
        		// The shortfall is narrowed to int to serve as the result code.
        		return new Integer((int)needed);
    		}
    		
    		updateMessage("Installing ...\n\nExtracting assets ...");
    		
    	    String fnNewScript = Asset.extractAssetToFile(_this, "cf3d_uninstall.sh");
    	    String fnNewV1 = Asset.extractAssetToFile(_this, "libGLESv1_CM_CF3D.so");
    	    String fnNewV2 = Asset.extractAssetToFile(_this, "libGLESv2_CF3D.so");
    	    
    	    // Code 1 is returned before anything on /system changes if any of the three assets did
    	    // not extract.
    	    if (fnNewScript.equals("")) return 1;
    	    if (fnNewV1.equals("")) return 1;
    	    if (fnNewV2.equals("")) return 1;
    	    
    		updateMessage("Installing ...\n\nEnabling USB debugging ...");

    	    setProp("persist.service.adb.enable", "1");
    	    
    	    // Success is accepted only when the property reads back exactly "1".
    	    String prop = getProp("persist.service.adb.enable");
    	    if (prop == null) return 2;
    	    if (!prop.equals("1")) return 2;
    	    
    		updateMessage("Installing ...\n\nMounting /system read/write ...");
    		
    	    // This also fills remountString, which the script written below embeds, so it must
    	    // come before that step.
    	    if (!systemRemountWritable()) return 3;
    	    
    		if (!fileExists(fnV1org)) {
    			updateMessage("Installing ...\n\nCreating backups ...");
    			// The owner is set in four spellings; whichever form the device's chown accepts
    			// takes effect, and the others' failures are ignored.
    			SuperUser.executeSU(new String[] {
    					"cat " + fnV1 + " > " + fnV1org,
    					"chown 1000.1000 " + fnV1org,
    					"chown 1000:1000 " + fnV1org,
    					"chown system.system " + fnV1org,
    					"chown system:system " + fnV1org,
    					"chmod 644 " + fnV1org
    			});
    		}
    		
    		if (!fileExists(fnV2org)) {
    			updateMessage("Installing ...\n\nCreating backups ...");
    			SuperUser.executeSU(new String[] {
    					"cat " + fnV2 + " > " + fnV2org,
    					"chown 1000.1000 " + fnV2org,
    					"chown 1000:1000 " + fnV2org,
    					"chown system.system " + fnV2org,
    					"chown system:system " + fnV2org,
    					"chmod 644 " + fnV2org
    			});
    		}
    		
    		updateMessage("Installing ...\n\nPerforming install ...");
    		// The script is built first, then both libraries are overwritten with cat, then the
    		// reboot variants are tried in order, with a final "stop" if none of them ends the
    		// system.
    		SuperUser.executeSU(new String[] {
					"echo \"#!/system/bin/sh\" > " + fnScript,
					"echo \"" + remountString + "\" >> " + fnScript,
					"echo \"stop\" >> " + fnScript,
					"cat " + fnNewScript + " >> " + fnScript,
					"chown 0.0 " + fnScript,
					"chown 0:0 " + fnScript,
					"chown root.root " + fnScript,
					"chown root:root " + fnScript,
					"chmod 0755 " + fnScript,

					"cat " + fnNewV1 + " > " + fnV1,
					"chown 1000.1000 " + fnV1,
					"chown 1000:1000 " + fnV1,
					"chown system.system " + fnV1,
					"chown system:system " + fnV1,
					"chmod 644 " + fnV1,

					"cat " + fnNewV2 + " > " + fnV2,
					"chown 1000.1000 " + fnV2,
					"chown 1000:1000 " + fnV2,
					"chown system.system " + fnV2,
					"chown system:system " + fnV2,
					"chmod 644 " + fnV2,
    		
					"reboot -f",
					"reboot",
					"reboot normal",
					"toolbox reboot",
					"busybox reboot -f",
					"busybox reboot",
					"busybox reboot normal",
					"stop"
});

    		return 0;
    	}
        
        /**
         * Success is posted only when both handler and onSuccess are set; each error code shows
         * its own dialog, which posts onError on OK.
         */
        protected void onPostExecute(Integer result) {
    		dialog.dismiss();
    		if (result.intValue() < 0) {
    			// The shortfall is negated for display, so -4096 reads "Need 4096 more bytes".
    			okMessage(_this, "ERROR\n\nNot enough space available ! Need " + new Integer(0 - result.intValue()).toString() + " more bytes !", handler, onError);
    		} else if (result.intValue() == 1) {
    			okMessage(_this, "ERROR\n\nCould not extract assets", handler, onError);
    		} else if (result.intValue() == 2) {
    			okMessage(_this, "ERROR\n\nCould not enable USB debugging ! Please enable it manually and try again !", handler, onError);
    		} else if (result.intValue() == 3) {
    			okMessage(_this, "ERROR\n\nCould not write to /system", handler, onError);
    		} else if ((handler != null) && (onSuccess != null)) {
    			handler.post(onSuccess);
    		}
        }
    }
    
    /**
     * Uses the same callback contract as install: r1 on success, r2 after an error dialog, and h
     * must be non-null.
     */
    public void uninstall(Context _this, Handler h, Runnable r1, Runnable r2) {
    	new AsyncUninstall().go(_this, h, r1, r2);
    }
    
    /**
     * Result codes are: negative for a space shortfall, 1 to 4 for a missing v1 library, v1
     * backup, v2 library and v2 backup in that order, and 5 when /system is not writable.
     */
    private class AsyncUninstall extends AsyncTask<Integer, Integer, Integer> {
        private ProgressDialog dialog = null;
        private Handler handler = null;
        private Context _this = null;
        private Runnable onSuccess = null;
        private Runnable onError = null;
        
        public void go(Context _this, Handler h, Runnable r1, Runnable r2) {
        	handler = h;
        	this._this = _this;
        	onSuccess = r1;
        	onError = r2;
        	execute();
        }
        
        protected void updateMessage(String message) {
    		class UpdateRunnable implements Runnable {
    			public String message = "";
				public void run() {
					if (dialog != null) {	
						dialog.setMessage(message);
					}
				}
    		};
    		
    		UpdateRunnable r = new UpdateRunnable();
    		r.message = message;
    		handler.post(r);
        }

        protected void onPreExecute() {
    		dialog = new ProgressDialog(_this); 
    		dialog.setTitle("CF3D driver");
    		dialog.setMessage("Uninstalling ...");
    		dialog.setIndeterminate(true);
    		dialog.setCancelable(false);
    		dialog.show();
        }

    	protected Integer doInBackground(Integer ... dummy) {
    		updateMessage("Uninstalling ...\n\nDetermining space needs ...");
    		long needed = getSystemNeeded();

    		if (needed < 0) {
        		return new Integer((int)needed);
    		}
    		
    		updateMessage("Uninstalling ...\n\nMounting /system read/write ...");
    			
    		if (!systemRemountWritable()) return 5;
    		
    		updateMessage("Uninstalling ...\n\nLocating files ...");
    		
    		// All four files must exist before anything is written, so a partial install leaves
    		// /system untouched.
    		if (!fileExists(fnV1)) return 1;
    		if (!fileExists(fnV1org)) return 2;
    		if (!fileExists(fnV2)) return 3;
    		if (!fileExists(fnV2org)) return 4;
    		
    		// the backup files are left in place: their rm commands are commented out in the shell
    		
    		updateMessage("Uninstalling ...\n\nPerforming uninstall ...");
    		// Copies each backup over its library, fixes owner and mode, deletes the install
    		// script and /system/lib/cf3d_sh, then tries the same reboot sequence as install.
    		SuperUser.executeSU(new String[] {
    				"cat " + fnV1org + " > " + fnV1,
    				"chown 1000.1000 " + fnV1,
    				"chown 1000:1000 " + fnV1,
    				"chown system.system " + fnV1,
    				"chown system:system " + fnV1,
    				"chmod 644 " + fnV1,

    				"cat " + fnV2org + " > " + fnV2,
    				"chown 1000.1000 " + fnV2,
    				"chown 1000:1000 " + fnV2,
    				"chown system.system " + fnV2,
    				"chown system:system " + fnV2,
    				"chmod 644 " + fnV2,
    				
    				"#rm " + fnV1org,
    				"#rm " + fnV2org,
    				"rm " + fnScript,
    				"rm /system/lib/cf3d_sh",
    				
    				"reboot -f",
					"reboot",
					"reboot normal",
					"toolbox reboot",
					"busybox reboot -f",
					"busybox reboot",
					"busybox reboot normal",
					"stop"
    		});
    		return 0;
        }
        
        /**
         * Maps the codes in the same way as the install task, with 5 for /system not writable
         * instead of 3.
         */
        protected void onPostExecute(Integer result) {
    		dialog.dismiss();
    		if (result.intValue() < 0) {
    			okMessage(_this, "ERROR\n\nNot enough space available ! Need " + new Integer(0 - result.intValue()).toString() + " more bytes !", handler, onError);
    		} else if (result.intValue() == 1) {
    			okMessage(_this, "ERROR\n\nCould not locate CF3D v1 driver", handler, onError);
    		} else if (result.intValue() == 2) {
    			okMessage(_this, "ERROR\n\nCould not locate original v1 driver", handler, onError);
    		} else if (result.intValue() == 3) {
    			okMessage(_this, "ERROR\n\nCould not locate CF3D v2 driver", handler, onError);
    		} else if (result.intValue() == 4) {
    			okMessage(_this, "ERROR\n\nCould not locate original v2 driver", handler, onError);
    		} else if (result.intValue() == 5) {
    			okMessage(_this, "ERROR\n\nCould not write to /system", handler, onError);
    		} else if ((handler != null) && (onSuccess != null)) {
    			handler.post(onSuccess);
    		}
        }
    }
}
