/*
 * String and boolean constants used as preference keys, defaults and stored values. The COLOR_*
 * strings are the values of MainActivity's color list, and together with MODE_DISABLED they are
 * the strings sent as ToggleActivity's "force" extra.
 */
package eu.chainfire.cf3d.nightmode;

public class NightMode {
	public static final String PREF_NOTIFICATION = "notification";
	public static final boolean PREF_NOTIFICATION_DEFAULT = true;
	public static final boolean NOTIFICATION_ENABLED = true;
	public static final boolean NOTIFICATION_DISABLED = false;
	public static final String PREF_MODE = "mode";
	/**
	 * Holds the same string as MODE_DISABLED; the shown code compares these values with equals,
	 * not by reference.
	 */
	public static final String PREF_MODE_DEFAULT = "disabled";
	public static final String MODE_DISABLED = "disabled";
	public static final String MODE_SENSOR = "sensor";
	public static final String MODE_SCHEDULE = "schedule";
	public static final String MODE_SENSOR_AND_SCHEDULE = "sensor_and_schedule";
	public static final String MODE_SENSOR_OR_SCHEDULE = "sensor_or_schedule";
	public static final String MODE_ALWAYS = "always";
	public static final String PREF_COLOR = "color";
	public static final String PREF_COLOR_DEFAULT = "red";
	public static final String COLOR_RED = "red";
	public static final String COLOR_GREEN = "green";
	public static final String COLOR_BLUE = "blue";
	public static final String COLOR_AMBER = "amber";
	public static final String COLOR_SALMON = "salmon";
}
