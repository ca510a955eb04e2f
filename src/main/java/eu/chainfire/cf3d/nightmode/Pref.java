/*
 * Creates android.preference entries for a settings screen in code: a category goes straight onto
 * the screen, while plain, checkbox and list entries go into whatever group is passed, usually
 * such a category. Each factory copies its arguments onto a new preference before adding it. The
 * caller gets back an entry already in place and can keep it to change its summary or enabled
 * state later.
 */
package eu.chainfire.cf3d.nightmode;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

/**
 * Builds the settings screen's preferences. Each one is set up with what it is given, added to
 * the screen or category passed in, and returned.
 */
public class Pref {
	public static PreferenceCategory Category(Context context, PreferenceScreen screen, String title) {
		PreferenceCategory category = new PreferenceCategory(context);
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}

	public static android.preference.Preference Preference(Context context, PreferenceGroup category, String title, String summary, boolean enabled, android.preference.Preference.OnPreferenceClickListener clickListener) {
		android.preference.Preference preference = new android.preference.Preference(context);
		preference.setTitle(title);
		preference.setSummary(summary);
		preference.setEnabled(enabled);
		// A null listener is skipped, so the entry then has no click handling of its own.
		if (clickListener != null) preference.setOnPreferenceClickListener(clickListener);
		category.addPreference(preference);
		return preference;
	}

	/**
	 * A null key leaves the checkbox unstored.
	 */
	public static CheckBoxPreference Check(Context context, PreferenceGroup category, String title, String summary, String key, boolean enabled) {
		CheckBoxPreference check = new CheckBoxPreference(context);
		check.setTitle(title);
		check.setSummary(summary);
		check.setKey(key);
		check.setEnabled(enabled);
		// Adding comes after setKey because attaching to the group is when a keyed preference
		// reads its stored value.
		category.addPreference(check);
		return check;
	}

	/**
	 * The key names the default shared preference that stores the chosen entry value.
	 */
	public static ListPreference List(Context context, PreferenceGroup category, String title, String summary, String dialogTitle, String key, String defaultValue, String[] entries, String[] entryValues, boolean enabled) {
		ListPreference list = new ListPreference(context);
		list.setTitle(title);
		list.setSummary(summary);
		list.setDialogTitle(dialogTitle);
		list.setKey(key);
		// The default is applied on attach only when the key has no stored value yet.
		list.setDefaultValue(defaultValue);
		// Entries and entryValues are matched by index: picking the label at i stores the value at
		// i.
		list.setEntries(entries);
		list.setEntryValues(entryValues);
		list.setEnabled(enabled);
		category.addPreference(list);
		return list;
	}
}
