/*
 * Applies a night-mode change without visible UI: a fullscreen, untitled activity with no
 * transitions that does its work in an AsyncTask and then finishes. With a "force" extra, such as
 * a color or MODE_DISABLED from MainActivity, it passes that string to CF3D.setNightMode; without
 * one it calls CF3D.toggleNightMode.
 */
package eu.chainfire.cf3d.nightmode;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ToggleActivity extends Activity {
	public Context context = null;
	public String force = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(0, 0);

		context = this;
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			force = getIntent().getExtras().getString("force");
		}
		new AsyncToggle().execute();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Finishing on stop as well means the activity does not linger if it is hidden before the
		// task ends.
		finish();
		overridePendingTransition(0, 0);
	}

	private class AsyncToggle extends AsyncTask<Integer, Integer, Integer>
	{
		
		@Override
		protected void onPreExecute()
		{
		}
		
		@Override
		protected Integer doInBackground(Integer... dummy)
		{
			if (force == null) {
				CF3D.toggleNightMode(context);
			} else {
				CF3D.setNightMode(force);
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			finish();
			overridePendingTransition(0, 0);
		}
	}
	
}
