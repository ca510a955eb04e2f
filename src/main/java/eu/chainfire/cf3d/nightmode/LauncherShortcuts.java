/*
 * Builds launcher shortcut intents that start ToggleActivity with the SHORTCUT_EXECUTE action. The
 * shortcut is either returned as this activity's result when a launcher requests one, or broadcast
 * as an install request.
 */
package eu.chainfire.cf3d.nightmode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class LauncherShortcuts extends Activity {
	public static final String NIGHTMODE_TOGGLE = "eu.chainfire.cf3d.nightmode.SHORTCUT_TOGGLE";
	
	public static final String NIGHTMODE_SHORTCUT_EXECUTE = "eu.chainfire.cf3d.nightmode.SHORTCUT_EXECUTE";

    /**
     * Returns the shortcut as the result and finishes at once without showing any UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createToggleShortcut(this, false);
        finish();
    }
    
    /**
     * With install false the intent becomes the result for the requesting launcher; with install
     * true it is broadcast with INSTALL_SHORTCUT so launchers add it themselves.
     */
    public static Intent createToggleShortcut(Activity ctx, boolean install) {
    	Intent i = setupShortcut(ctx, NIGHTMODE_TOGGLE, "Toggle NightMode", R.drawable.icon);
    	if (!install) {
            ctx.setResult(Activity.RESULT_OK, i);
    	} else {
    		i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
    		ctx.sendBroadcast(i);
    	}
        return i;
    }
    
    public static Intent setupShortcut(Context ctx, String what, String title, int icon) {
    	return setupShortcut(ctx, what, title, icon, NIGHTMODE_SHORTCUT_EXECUTE, "eu.chainfire.cf3d.nightmode.ToggleActivity");
    }
    
    /**
     * The inner intent launches the named class without animation; the outer intent carries it
     * together with the shortcut's name and icon resource extras.
     */
    public static Intent setupShortcut(Context ctx, String what, String title, int icon, String action, String className) {
		Intent shortcutIntent = new Intent(action);
        shortcutIntent.setClassName(ctx, className);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(ctx, icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        return intent;
    }
}
