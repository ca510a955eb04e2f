package eu.chainfire.cf3d.nightmode;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SuperUser {
	public static final String LOG_TAG = "CF3D::NightMode";
	
	/**
	 * Cached root check: 0 unknown, 1 denied, 2 granted. Only the first call runs su.
	 */
	private static int haveSUresult = 0;
	
	/**
	 * Get SuperUser acccess 
	 */
	public static boolean haveSU() {
		if (haveSUresult == 0) {
			// Only whether su ran matters; the output is ignored.
			List<String> result = executeSU("ls /");
			if (result == null) {
				haveSUresult = 1; 
				return false;
			} else {
				haveSUresult = 2;
				return true;
			}
		}
		return (haveSUresult != 1);
	}
	
	/**
	 * Executes a command or commands as root
	 * 
	 * @param command Command to execute
	 * @return List of command result, or null if root failed
	 */
	public static List<String> executeSU(String command) {
		String[] commands = { command };
		return executeSU(commands);
	}
	
	/**
	 * Executes a command or commands as root
	 * 
	 * @param commands Commands to execute
	 * @return List of command result, or null if root failed
	 */
	public static List<String> executeSU(String[] commands) {
		List<String> res = new ArrayList<String>();
		Process process = null;
		try {
			// One su shell per call. Commands run in order, and the final exit ends the shell so
			// waitFor returns.
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			DataInputStream osRes = new DataInputStream(process.getInputStream());
			DataInputStream osError = new DataInputStream(process.getErrorStream());
			for (String single : commands) {
				Log.e(LOG_TAG, "[" + LOG_TAG + "][SU+] " + single);
				os.writeBytes(single + "\n");
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			// Only exit code 255 counts as refused root; other codes still return the output.
			if (process.exitValue() == 255) {
				return null;
			} else {
				// available() sees only buffered output, which is read after the process has
				// exited.
				while (osError.available() > 0) {
					String read = osError.readLine();
					Log.e(LOG_TAG, "[" + LOG_TAG + "][SU-] " + read);
				}
				while (osRes.available() > 0) {
					String read = osRes.readLine();
					Log.e(LOG_TAG, "[" + LOG_TAG + "][SU*] " + read);
					res.add(read);
				}
				return res;
			}
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		} finally {
			// Also closes the process's three streams.
			if (process != null) process.destroy();
		}
	}
	
	/**
	 * Reboot immediately
	 */
	public static void executeSUreboot() {
		// Tried in order in one shell; a later line runs only if the earlier ones returned.
		String[] commandsReboot = { 
				"reboot -f", 
				"reboot", 
				"reboot normal", 
				"toolbox reboot", 
				"busybox reboot -f", 
				"busybox reboot", 
				"busybox reboot normal" };
		executeSU(commandsReboot);		
	}
}
