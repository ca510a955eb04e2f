/*
 * Drives the app in Robolectric as a device would, so tests can act like a user. openApp builds
 * MainActivity from a launcher intent, and settle then runs queued AsyncTasks and the main looper
 * in turn. It also hands each activity or service the app started to the activity stack or service
 * list, and closes finished activities. tap and screen act on whichever is in front, a showing
 * alert dialog or else the top settings screen. The stub device folder is shared by all Host
 * objects in a run, while the executor override is static, so the newest Host takes every
 * AsyncTask.
 */
package eu.chainfire.cf3d.nightmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the device's launcher and activity manager in Robolectric: opens the app as a launcher tap
 * does, runs its background work, starts the app's activities and services that it asks for, and
 * taps what the screen shows. The rooted device is stubs/su with its folder in $CF3D_DEVICE.
 */
public class Host {
	/**
	 * If CF3D_DEVICE is unset, new File(null) throws, so loading this class fails.
	 */
	public static final File DEVICE = new File(System.getenv("CF3D_DEVICE"));

	/**
	 * AsyncTasks queue here and run only when settle calls runAll, so background work happens at
	 * known points.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	/** Activities shown, the top last. */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents that left the app, such as a browser's. */
	public final List<Intent> opened = new ArrayList<>();
	/**
	 * One controller per service the app started, each already created and given one start
	 * command.
	 */
	public final List<ServiceController<BackgroundService>> services = new ArrayList<>();

	/** The device's free space on /system, in 4096-byte blocks. */
	public Host(int availableBlocks) {
		// 262144 total blocks of 4096 bytes is 1 GiB; the free and available counts are both set
		// to the given figure.
		ShadowStatFs.registerStats("/system", 262144, availableBlocks, availableBlocks);
		// A static override: each new Host redirects every later AsyncTask to its own executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** A stock device again, laid out by stubs/su, with root not yet asked for. */
	public static void newDevice() throws Exception {
		if (DEVICE.exists()) {
			try (Stream<java.nio.file.Path> paths = Files.walk(DEVICE.toPath())) {
				// Reverse order deletes files before their folders, since File.delete fails on a
				// folder that is not empty.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		// Running su with no commands lets stubs/su lay out a stock device in the empty folder.
		SuperUser.executeSU(new String[0]);
		java.lang.reflect.Field cached = SuperUser.class.getDeclaredField("haveSUresult");
		cached.setAccessible(true);
		// Clears SuperUser's cached haveSUresult after the call above, which may have set it, so
		// the next app start asks for root again.
		cached.setInt(null, 0);
	}

	/** A file of the device, such as /system/lib/libGLESv2.so, in the device folder. */
	public static File file(String path) {
		return new File(DEVICE, path);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public MainActivity openApp() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), MainActivity.class.getName());
		return (MainActivity) launch(launch);
	}

	public Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The covered activity is paused and stopped, as Android does when another opens over
			// it.
			if (!stack.isEmpty()) top().pause().stop();
			// setup runs create, start, postCreate and resume, so the activity is fully shown
			// before settling.
			stack.add(Robolectric.buildActivity(type, intent).setup());
			settle();
			// Settling may finish the new activity at once, so this returns whatever is on top
			// afterwards, or null when all are closed.
			return stack.isEmpty() ? null : top().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Runs background work and the main looper until all is quiet, hands on the activities and
	 * services that the app started, and closes finished activities, resuming the one below.
	 */
	public void settle() {
		// Loops because each step can queue more: a looper message can start an AsyncTask, and a
		// launched activity can post messages.
		do {
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(app()).getNextStartedService()) != null) {
				// Every started service is built as BackgroundService, whatever the intent names,
				// with flags 0 and start id 1.
				services.add(Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1));
			}
			Intent started;
			while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
				// Only intents naming a component of this package open here; implicit ones and
				// other apps' intents are recorded in opened.
				if (started.getComponent() != null && started.getComponent().getPackageName().equals(app().getPackageName())) {
					// launch settles again, so nested starts are handled before this loop goes on.
					launch(started);
				} else {
					opened.add(started);
				}
			}
			while (!stack.isEmpty() && top().get().isFinishing()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				// The activity below is brought back through restart, resume and postResume, and
				// the loop repeats in case it too is finishing.
				if (!stack.isEmpty()) top().restart().resume().postResume();
			}
		} while (executor.hasQueuedTasks() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog stays the latest one, so it is ignored unless still showing;
		// otherwise it would hide the settings screen.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps a dialog's button or item, or else the entry of the settings screen, by its text. */
	public void tap(String text) {
		if (dialog() instanceof AlertDialog) {
			AlertDialog dialog = (AlertDialog) dialog();
			// Only list dialogs have items, and items are matched before buttons.
			CharSequence[] items = dialog.getListView() != null ? shadowOf(dialog).getItems() : null;
			for (int i = 0; items != null && i < items.length; i++) {
				if (items[i].toString().equals(text)) {
					shadowOf(dialog).clickOnItem(i);
					settle();
					return;
				}
			}
			for (Button button : buttons(dialog)) {
				if (button.getText().toString().equals(text)) {
					button.performClick();
					settle();
					return;
				}
			}
			// A showing dialog takes every tap, so the settings screen below is never tried.
			throw new IllegalArgumentException("no '" + text + "' in the dialog");
		}
		// With no dialog, the top activity must be a PreferenceActivity, or the cast throws.
		ListView list = ((PreferenceActivity) top().get()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Groups are skipped so that the "NightMode" checkbox is hit rather than the
			// "NightMode" category above it.
			if (item instanceof Preference && !(item instanceof PreferenceGroup) && text.equals(String.valueOf(((Preference) item).getTitle()))) {
				// The click goes through the list's item listener with a real item view, as a
				// finger tap would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		}
		throw new IllegalArgumentException("no '" + text + "' on the screen");
	}

	/** What the screen shows: the dialog on top, else the settings screen's entries. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		if (dialog() instanceof AlertDialog) {
			AlertDialog dialog = (AlertDialog) dialog();
			ShadowAlertDialog shadow = shadowOf(dialog);
			out.append("dialog '").append(shadow.getTitle()).append("'");
			// The message is added only when non-empty, giving "dialog 'T'" alone for list
			// dialogs.
			if (shadow.getMessage() != null && shadow.getMessage().length() > 0) out.append(": ").append(shadow.getMessage());
			out.append('\n');
			if (dialog.getListView() != null) for (CharSequence item : shadow.getItems()) out.append("  item: ").append(item).append('\n');
			for (Button button : buttons(dialog)) out.append("  button: ").append(button.getText()).append('\n');
		} else if (stack.isEmpty()) {
			out.append("(the app is closed)\n");
		} else if (top().get() instanceof PreferenceActivity && ((PreferenceActivity) top().get()).getPreferenceScreen() != null) {
			// Falls to the last case when the settings screen is not built yet.
			describe(((PreferenceActivity) top().get()).getPreferenceScreen(), "", out);
		} else {
			out.append(top().get().getClass().getSimpleName()).append(" with no entries\n");
		}
		return out.toString();
	}

	private static List<Button> buttons(AlertDialog dialog) {
		List<Button> shown = new ArrayList<>();
		// Buttons are listed positive, neutral, negative; AlertDialog hides the ones never set, so
		// those are dropped.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null && button.getVisibility() == Button.VISIBLE) shown.add(button);
		}
		return shown;
	}

	/**
	 * Writes one line per entry, with children indented by two spaces. Summary newlines become " /
	 * ", checkboxes get [x] or [ ], and only non-group entries can be marked (disabled). For
	 * example, a checked NightMode box becomes "  NightMode | Currently in NightMode ? [x]".
	 */
	private static void describe(PreferenceGroup group, String indent, StringBuilder out) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			out.append(indent).append(p.getTitle());
			if (p.getSummary() != null) out.append(" | ").append(p.getSummary().toString().replace("\n", " / "));
			if (p instanceof CheckBoxPreference) out.append(((CheckBoxPreference) p).isChecked() ? " [x]" : " [ ]");
			out.append(p.isEnabled() || p instanceof PreferenceGroup ? "" : " (disabled)").append('\n');
			if (p instanceof PreferenceGroup) describe((PreferenceGroup) p, indent + "  ", out);
		}
	}
}
