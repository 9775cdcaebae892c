package com.galmetia.dejavoice;

import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for storage paths, device-model checks, clipboard access and a diagnostic report.
 * The storage root is cached in m_sFolder and shared by every path helper.
 */
public class App {
	public final static String TAG = "App";

	public final static String APP_FOLDER = "galmetia/voicewriter/";
	
	public final static String DB_NAME = "history.db";
	
	/**
	 * Storage root, cached after the first computation and ending in "/" once set. Null means it
	 * has not been computed yet.
	 */
	public static String m_sFolder = null;
	
	/**
	 * -1 means the SDK level has not been read yet.
	 */
	public static int m_iSdkVersion = -1;
	
	/**
	 * Cached install location: -1 not yet known, 0 internal, 1 external storage.
	 */
	public static int m_iInstalledToSdcard = -1;
	
	/**
	 * Returns the folder to store DB files based on storage location
	 */
	public static String getStorageLocationDb(Context context) {
		String				sFolder = null;
		
		// recalculate the path
		if (m_sFolder == null ||
			m_sFolder.length() <= 0) {
			// With a null context, getStorageLocation computes nothing, so this returns null until
			// a call with a context has filled the cache.
			App.getStorageLocation(context);
		}
		
		// if a folder was recalculated
		if (m_sFolder != null &&
			m_sFolder.length() > 0) {
			// Relies on the root ending in "/", e.g. "/sdcard/" + "galmetia/voicewriter/" gives
			// "/sdcard/galmetia/voicewriter/".
			sFolder = m_sFolder + App.APP_FOLDER;
		}
			
		return sFolder;
	}
	
	/**
	 * Returns the storage location for Android. This will typically be the sdcard,
	 * with device specific fallbacks.
	 */
	public static String getStorageLocation(Context context) {
		return getStorageLocation(context, false);
	}
	
	public static String getStorageLocation(Context context, boolean bRecalculatePath) {
			
		// Clearing the cache forces the whole search below to run again.
		if (bRecalculatePath) {
			m_sFolder = null;
		}
		
		// make sure we have a path to parse
		if (m_sFolder == null && context != null) {
			// Get the external storage state
			String  storageStateStr = Environment.getExternalStorageState();
			
			// if the external storage types aren't missing or unsupported
			if (!storageStateStr.equalsIgnoreCase("removed")   &&
				!storageStateStr.equalsIgnoreCase("nofs")) {
				// try the default sdcard path
				if (m_sFolder == null || m_sFolder.length() == 0) {
					// test the /sdcard folder
					File testSdFolder = new File("/sdcard/");
					if (testSdFolder.isDirectory() && testSdFolder.exists()) {
						m_sFolder = "/sdcard/";
					}
				}
				
				// setup a real sdcard
				if (m_sFolder == null || m_sFolder.length() == 0) {
					// Get the sdcard
					m_sFolder = Environment.getExternalStorageDirectory().toString();
				}
				
				// if the folder is still invalid
				if (m_sFolder == null || m_sFolder.length() == 0) {
					// set a default
					m_sFolder = "/sdcard/";
				}
				
				// it so very much MUST be that the path ends in a seperator
				if (!m_sFolder.endsWith("/")) {
					m_sFolder += "/";
				}
			}
			
			// if the folder was invalid
			if (m_sFolder == null) {
				// set a default
				m_sFolder = "/sdcard/";
			}
			
			// m_sFolder is non-null from here on. This is required because getDatabaseName goes
			// back through getStorageLocationDb, which would call this method again if the cache
			// were still null.
			File        folder = new File(m_sFolder);
			String      dbName = getDatabaseName(context);
			
			// if the sdcard is removed, use the database path
			if (!folder.isDirectory() && storageStateStr.equalsIgnoreCase("removed")) {
				File localDb = context.getDatabasePath(dbName);
				if (localDb != null) {
					// getParent returns no trailing separator, so one is added below once the
					// folder is confirmed.
					m_sFolder = localDb.getParent();
					
					// if the path didn't exist
					File testDir = new File(m_sFolder);
					if (!testDir.isDirectory()) {
						// Opening a throwaway database makes the platform create the databases
						// folder, so the second isDirectory check can pass.
						SQLiteDatabase      db = context.openOrCreateDatabase("test.db", Context.MODE_PRIVATE, null);
						db.close();
					}
					if (!testDir.isDirectory()) {
						m_sFolder = "/sdcard/";
					}
					else {
						// it so very much MUST be that the path ends in a seperator
						m_sFolder += "/";
					}
				}
			}
			
			// move the db from the old Droid X / Droid 2 path
			if (App.isDroidX() || App.isDroid2()) {
				// Resolves against the m_sFolder already set above, so it does not start another
				// search.
				String newPath = App.getStorageFileDb(context);
				String oldPath = "/sdcard/sdcard/" + App.APP_FOLDER + dbName;
				
				File testNewPath = new File(newPath);
				// An existing database at the new path is never overwritten.
				if (!testNewPath.exists()) {
					// if the old path exists, then move the file
					File testOldPath = new File(oldPath);
					if (testOldPath.exists()) {
						// The old file is deleted only after a successful copy, so the database
						// always exists in at least one place.
						boolean result = Utility.copyFile(oldPath, newPath, false);
						if (result) {
							// remove the old file
							testOldPath.delete();
						}
					}
				}
			}

			// The device-specific overrides run in order, and a later match replaces an earlier
			// one. The Galaxy S4 check runs last.
			if (App.isBionic()) {
				File ext = new File("/sdcard-ext");
				if (ext.exists()) {
					m_sFolder = ext.getAbsolutePath();
					
					// it so very much MUST be that the path ends in a seperator
					if (!m_sFolder.endsWith("/")) {
						m_sFolder += "/";
					}
				}
			}

			if (App.isNook() && !App.isNookHD()) {
				File ext = new File("/media");
				if (ext.exists()) {
					m_sFolder = ext.getAbsolutePath();
					
					// it so very much MUST be that the path ends in a seperator
					if (!m_sFolder.endsWith("/")) {
						m_sFolder += "/";
					}
				}
			}
			
			// if the phone is a Droid3
			if (App.isDroid3()) {
				File ext = new File("/sdcard/external_sd");
				if (ext.exists()) {
					// set the sdcard path
					m_sFolder = ext.getAbsolutePath();
					
					// it so very much MUST be that the path ends in a seperator
					if (!m_sFolder.endsWith("/")) {
						m_sFolder += "/";
					}
				}
				else {
					// Fallback when there is no external card: the parent of the app's databases
					// path, created if missing.
					String databasePath = context.getDatabasePath("test").getAbsolutePath();
					int pos = databasePath.lastIndexOf("/");
					if (pos >= 0) {
						databasePath = databasePath.substring(0, pos);
					}
					
					File ext2 = new File(databasePath);
					ext2.mkdir();
					
					m_sFolder = databasePath;
					
					// it so very much MUST be that the path ends in a seperator
					m_sFolder += "/";
				}
			}
			
			// if the phone is a Nook
			if (App.isNook()) {
				// A Nook candidate is accepted only if its folder exists or can be made and a
				// Log.txt exists or can be created in it. Any exception just moves on to the next
				// candidate.
				boolean found = false;
				
				// try a first location
				if (!found) {
					try {
						// The first candidate is built from the current m_sFolder, so when it
						// succeeds m_sFolder is left unchanged.
						String tDir = App.getStorageLocationDb(context);
						File file = new File(tDir);
						if (file.exists() || file.mkdir()) {
							File file2 = new File(tDir + "Log.txt");
							if (file2.exists() || file2.createNewFile()) {
								found = true;
							}
						}
					}
					catch (Exception ex) {}
				}
				
				// try a second location
				if (!found) {
					try {
						String tDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + App.APP_FOLDER;
						File file = new File(tDir);
						if (file.exists() || file.mkdir()) {
							File file2 = new File(tDir + "Log.txt");
							if (file2.exists() || file2.createNewFile()) {
								found = true;
								m_sFolder = tDir;
							}
						}
					}
					catch (Exception ex) {}
				}
				
				// try a third location
				if (!found) {
					try {
						// Only the folder of this path is used. The "test.db" name just locates
						// the databases directory.
						String tDir = context.getDatabasePath("test.db").getAbsolutePath();
						int pos = tDir.lastIndexOf("/");
						if (pos >= 0) {
							tDir = tDir.substring(0, pos);
						}
						tDir += "/" + App.APP_FOLDER;
						
						File file = new File(tDir);
						if (file.exists() || file.mkdir()) {
							File file2 = new File(tDir + "Log.txt");
							if (file2.exists() || file2.createNewFile()) {
								m_sFolder = tDir;
							}
						}
					}
					catch (Exception ex) {}
				}
				
				// if the folder is valid
				if (m_sFolder != null && !m_sFolder.endsWith("/")) {
					m_sFolder += "/";		
				}
			}
			
			// if the phone is a Galaxy S4
			if (App.isGalaxyS4()) {
				String tDir = "/storage/extSdCard/";
				// APP_FOLDER already ends in "/", so this path has a doubled separator, which File
				// collapses. The root switches to the card only when a database already exists
				// there.
				File file = new File(tDir + App.APP_FOLDER + "/" + App.DB_NAME);
				if (file.exists()) {
					m_sFolder = tDir;
				}
			}
			
			// report a logging message
			Log.d(TAG, "getStorageLocation(): " + m_sFolder);
		}
		
		return m_sFolder;
	}
	
	// returns the plain db name, or the encrypted one if only that exists
	public static String getDatabaseName(Context context) {
		// Prefers the plain name. The encrypted name is used only when the plain file is missing
		// and the encrypted one exists. If neither exists, the plain name is returned, so a new
		// database is created unencrypted.
		String   storageLocation = getStorageLocationDb(context);
		String   dbName = getDatabaseName(context, false);
		
		File     testDb = new File(storageLocation + dbName);
		if (!testDb.exists()) {
			dbName = getDatabaseName(context, true);
			File testEncryptedDb = new File(storageLocation + dbName);
			if (!testEncryptedDb.exists()) {
				dbName = getDatabaseName(context, false);
			}
		}
		
		return dbName;
	}
	
	public static String getDatabaseName(Context context, boolean encrypted) {
		String dbName = App.DB_NAME;
		
		if (encrypted) {
			// "history.db" becomes "history_enc.db". The context is not used.
			dbName = dbName.replace(".db", "_enc.db");
		}
		
		return dbName;
	}
	
	public static boolean isDroidX() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("DroidX")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isDroid2() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("Droid2")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isDroid3() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("XT860")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isGalaxyS4() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9500")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isBionic() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("DROID BIONIC")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isNook() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("BNTV250")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isNookHD() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("BNTV600") &&
			!android.os.Build.MODEL.equalsIgnoreCase("BNTV250")) {
			result = true;
		}
		return result;
	}
	
	public static boolean isKindleFire() {
		boolean result = false;
		if (android.os.Build.MODEL.equalsIgnoreCase("Kindle Fire")) {
			result = true;
		}
		return result;
	}
	
	public static String getStorageFileDb(Context context) {
		return App.getStorageLocationDb(context) + App.getDatabaseName(context);
	}
	
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics			dm = new DisplayMetrics();
		WindowManager			window = null;
		
		// create the screen objects
		window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		// get the metrics
		window.getDefaultDisplay().getMetrics(dm);

		return dm;
	}

	/**
	 * Parses the SDK level once and caches it. On failure it stays -1 and is retried on the next
	 * call. Callers comparing -1 against version codes take the older-API branch.
	 */
	public static int GetSdkVersion() {
		
		// if the version hasn't been figured out yet
		if (m_iSdkVersion == -1) {
			try {
				String ver = Build.VERSION.SDK;
				
				// if the version is valid
				if (ver != null) {
					m_iSdkVersion = Integer.parseInt(ver);
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "GetSdkVersion failed", ex);
			}
		}
		
		return m_iSdkVersion;
	}
	
	/**
	 * Returns 0 when the package manager or package info is unavailable.
	 */
	public static int getVersionCode(Context context) {
		int				version = 0;
		
		// get the package manager
		PackageManager pm  = context.getPackageManager();
		
		// if the package manager is valid
		if (pm != null) {
			try {
				String       packageName = context.getPackageName();
				PackageInfo  pi = pm.getPackageInfo(packageName, 0);
				if (pi != null) {
					version = pi.versionCode;
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "getVersionCode()", ex);
			}
		}
		
		return version;
	}
	
	public static String getStorageFileLog() {
		return App.getStorageLocationLog() + "log.txt";
	}

	/**
	 * Without a context this can only use an already cached root.
	 */
	public static String getStorageLocationLog() {
		return getStorageLocationLog(null);
	}
	
	// makes the assumption that we should store the log file in the db folder
	public static String getStorageLocationLog(Context context) {
		// Logs share the database folder. Returns null when no root can be found.
		String				sFolder = null;
		
		// recalculate the path
		if (m_sFolder == null ||
			m_sFolder.length() <= 0) {
			App.getStorageLocation(context);
		}
		
		// if a folder was recalculated
		if (m_sFolder != null &&
			m_sFolder.length() > 0) {
			sFolder = m_sFolder + App.APP_FOLDER;
		}
			
		return sFolder;
	}
	
	/**
	 * Returns null when the private files directory is unavailable.
	 */
	public static String getStorageFileLogAlt(Context context) {
		String				sLogFileAlt = null;

		// store in the private directory for the application
		File				folder = context.getFilesDir();
		
		// if the folder is valid
		if (folder != null) {
			sLogFileAlt = folder.getAbsolutePath();
		}

		if (sLogFileAlt != null) {
			sLogFileAlt += "/log-alt.txt";
		}
		
		return sLogFileAlt;
	}
	
	/**
	 * Only reads the cache and never computes it, so this is false before the first
	 * getStorageLocation with a context.
	 */
	public static boolean isStorageAvailable() {
		boolean             result = false;
		
		// if the folder is type is still valid
		if (m_sFolder != null) {
			// if there is an sdcard
			if (m_sFolder.startsWith("/sdcard/") ||
				m_sFolder.startsWith(Environment.getExternalStorageDirectory().toString())) {
				// if the sdcard is mounted
				if (Environment.getExternalStorageState().contentEquals("mounted")) {
					result = true;
				}
			}
			else {
				// not stored on an sdcard, check the path for capability
				File dbFolder = new File(getStorageLocationDb());
				File dcimFolder = new File(m_sFolder + "DCIM");
				if (dbFolder.exists() ||
					dcimFolder.exists()) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public static String getStorageLocationDb() {
		return App.getStorageLocationDb(null);
	}
	
	/**
	 * Builds a CRLF-separated diagnostic report. Failures are appended as exception text instead
	 * of being thrown, so partial output is still returned.
	 */
	public static String getOSInfo(Context context) {
		String				osinfo = "";
		PackageManager		pm = null;
		WindowManager		window = null;
		Calendar cal = Calendar.getInstance();
		Runtime rt = Runtime.getRuntime();
		long lFreeSpace = 0;
		long lTotalSpace = 0;
		int iPercent = 0;
		TimeZone tz = TimeZone.getDefault();
		String sTZInfo = null;
		Calendar calTZ = Calendar.getInstance();
		SimpleDateFormat dtFmtTZ = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
		SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
		boolean inDST = false;
		
		// if DST is being observed
		if (tz.useDaylightTime()) {
			// set the temporary calendar to Jan 1
			calTZ.set(Calendar.MONTH, 0);
			calTZ.set(Calendar.DAY_OF_MONTH, 1);
			calTZ.set(Calendar.HOUR_OF_DAY, 12);
			inDST = tz.inDaylightTime(calTZ.getTime());
			
			// for every day
			for (int ii = 0; ii < 365; ii++) {
				// advance the calendar day by 1
				calTZ.add(Calendar.DAY_OF_MONTH, 1);
				
				// if the DST status changed
				if (tz.inDaylightTime(calTZ.getTime()) != inDST) {
					// invert the DST status
					inDST = (inDST ? false : true);
					
					// if the local is null
					if (sTZInfo == null) {
						sTZInfo = "";
					}
					else {
						sTZInfo += ", ";
					}
					
					// if DST just started
					if (inDST) {
						sTZInfo += "DST Starts: " + dtFmtTZ.format(calTZ.getTimeInMillis());
					}
					else {
						sTZInfo += "DST Ends: " + dtFmtTZ.format(calTZ.getTimeInMillis());
					}
				}
			}
			
			// Offsets are shown in minutes, e.g. a raw offset of -18000000 ms becomes -300.
			sTZInfo += ", UTC Offset: " + (tz.getRawOffset() / 60000);
			sTZInfo += ", DST Shift: " + (tz.getDSTSavings() / 60000);
		}
		else {
			sTZInfo = "DST unused, UTC Offset: " + (tz.getRawOffset() / 60000);
		}
		
		// get the database location
		String sStorageLocationDB = App.getStorageLocationDb();
		if (sStorageLocationDB != null &&
			sStorageLocationDB.length() > 0) {
			File fStorageLocationDB = new File(sStorageLocationDB);
			if (fStorageLocationDB.isDirectory()) {
				StatFs stat = new StatFs(sStorageLocationDB);
				// The product is computed in double so large block counts cannot overflow int. For
				// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which gives 3906
				// MB.
				lFreeSpace = (long)(stat.getAvailableBlocks() * (double)stat.getBlockSize() / 1048576);
				lTotalSpace = (long)(stat.getBlockCount() * (double)stat.getBlockSize() / 1048576);
				// A whole-number percentage of the MB values, e.g. 3906 free of 15000 gives 26.
				iPercent = (int)((lFreeSpace * 100) / lTotalSpace);
			}
		}
		
		try {
			osinfo += "OS v:           " + android.os.Build.VERSION.RELEASE;
			osinfo += "\r\nsdk v:          " + android.os.Build.VERSION.SDK;
			osinfo += "\r\nBrand:          " + android.os.Build.BRAND;
			osinfo += "\r\nDevice:         " + android.os.Build.DEVICE;
			osinfo += "\r\nModel:          " + android.os.Build.MODEL;
			osinfo += "\r\nManufacturer:   " + android.os.Build.MANUFACTURER;
			osinfo += "\r\nExt path:       " + Environment.getExternalStorageDirectory().toString();
			osinfo += "\r\nExt state:      " + Environment.getExternalStorageState();
			osinfo += "\r\nDb Path:        " + App.getStorageLocationDb();
			osinfo += "\r\nFree Space:     " + lFreeSpace + " MB of " + lTotalSpace + " MB (" + iPercent + "% free)";
			osinfo += "\r\nSQLite Version: " + Database.getSQLVersion();
			osinfo += "\r\nMax Memory:     " + rt.maxMemory() + " bytes";
			osinfo += "\r\nFree Memory:    " + rt.freeMemory() + " bytes";
			osinfo += "\r\nTotal Memory:   " + rt.totalMemory() + " bytes";
			osinfo += "\r\nProcessors:     " + rt.availableProcessors();
			osinfo += "\r\nTime Zone:      " + tz.getID() + " (" + sTZInfo + ")";
		}
		catch (Exception ex) {
			osinfo += ex.toString();
		}
			
		// A separate try block, so a failure here keeps the lines already built above.
		try {
			// if the context is specified
			if (context != null) {
				pm  = context.getPackageManager();
				String packageName = context.getPackageName();
				window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics     dm = new DisplayMetrics();

				osinfo += "\r\nPackage:        " + packageName;
				if (pm != null) {
					PackageInfo pi = pm.getPackageInfo(packageName, 0);
					if (pi != null) {
						osinfo += "\r\n" + context.getString(R.string.app_name) + " v:    " + pi.versionName;
						osinfo += "\r\nVersion code:   " + Integer.toString(pi.versionCode);
					}
					
					// get the resolution
					int width = window.getDefaultDisplay().getWidth();
					int height = window.getDefaultDisplay().getHeight();
					
					// get the metrics
					window.getDefaultDisplay().getMetrics(dm);
					
					// calculate the resolution in inches
					double inchWidth = width / dm.xdpi;
					double inchHeight = height / dm.ydpi;
					
					// pythagorean theorem
					double diagonal = Math.sqrt(Math.pow(inchWidth, 2) + Math.pow(inchHeight, 2));
					
					
					osinfo += "\r\nResolution:     " + width + " x " + height;
					osinfo += " [" + String.format("%.3f", inchWidth) + "\" x " + String.format("%.3f", inchHeight) + "\"]";
					osinfo += " [" + String.format("%.3f", diagonal) + "\" diagonal]";
					osinfo += "\r\nDensity:        " + dm.density;
					osinfo += "\r\nScreen Size:    ";
					if (App.isXLargeScreen(context)) {
						osinfo += "XLarge";
					}
					else if (App.isLargeScreen(context)) {
						osinfo += "Large";
					}
					else if (App.isNormalScreen(context)) {
						osinfo += "Normal";
					}
					else if (App.isSmallScreen(context)) {
						osinfo += "Small";
					}
					else {
						osinfo += "Unknown";
					}
				}
				
				// get the system time
				long lSystemTime = System.currentTimeMillis();
				
				// calculate the boot time
				long lBootTime = lSystemTime - SystemClock.elapsedRealtime();
				
				// set the calendar to the boot time
				cal.setTimeInMillis(lBootTime);
				
				// build the info string
				osinfo += "\r\nDevice Bootup:  " + dtfmt.format(new Date(lBootTime));

				DateFormat dtFmt = android.text.format.DateFormat.getDateFormat(context);
				SimpleDateFormat simpleDtFmt = null;
				String sDateFormat = null;
				// toPattern exists only on SimpleDateFormat. For any other format class, its class
				// name is reported instead.
				if (dtFmt instanceof SimpleDateFormat) {
					simpleDtFmt = (SimpleDateFormat)dtFmt;
					sDateFormat = simpleDtFmt.toPattern();
				}
				else {
					sDateFormat = dtFmt.getClass().getName();
				}
				sDateFormat += " [" + dtFmt.format(new Date(System.currentTimeMillis())) + "]";
				
				dtFmt = android.text.format.DateFormat.getMediumDateFormat(context);
				String sMediumDateFormat = null;
				if (dtFmt instanceof SimpleDateFormat) {
					simpleDtFmt = (SimpleDateFormat)dtFmt;
					sMediumDateFormat = simpleDtFmt.toPattern();
				}
				else {
					sMediumDateFormat = dtFmt.getClass().getName();
				}
				sMediumDateFormat += " [" + dtFmt.format(new Date(System.currentTimeMillis())) + "]";
				
				dtFmt = android.text.format.DateFormat.getLongDateFormat(context);
				String sLongDateFormat = null;
				if (dtFmt instanceof SimpleDateFormat) {
					simpleDtFmt = (SimpleDateFormat)dtFmt;
					sLongDateFormat = simpleDtFmt.toPattern();
				}
				else {
					sLongDateFormat = dtFmt.getClass().getName();
				}
				sLongDateFormat += " [" + dtFmt.format(new Date(System.currentTimeMillis())) + "]";
				
				dtFmt = android.text.format.DateFormat.getTimeFormat(context);
				String sTimeDateFormat = null;
				if (dtFmt instanceof SimpleDateFormat) {
					simpleDtFmt = (SimpleDateFormat)dtFmt;
					sTimeDateFormat = simpleDtFmt.toPattern();
				}
				else {
					sTimeDateFormat = dtFmt.getClass().getName();
				}
				sTimeDateFormat += " [" + dtFmt.format(new Date(System.currentTimeMillis())) + "]";
				sTimeDateFormat += " [" + (android.text.format.DateFormat.is24HourFormat(context) ? "24 Hour" : "12 Hour") + "]";
				
				osinfo += "\r\nDate Format:    " + sDateFormat;
				osinfo += "\r\nM Date Format:  " + sMediumDateFormat;
				osinfo += "\r\nL Date Format:  " + sLongDateFormat;
				osinfo += "\r\nTime Format:    " + sTimeDateFormat;
				osinfo += "\r\nLocale:         " + Locale.getDefault().toString();
				osinfo += "\r\nDebugging:      " + isDebuggingEnabled(context);
				osinfo += "\r\nApp Location:   " + (isInstalledToSdcard(context) ? "SDCard" : "Local");
				osinfo += "\r\n-------------------------------------\r\n";
			}
			else {
				osinfo += "\r\n-------------------------------------\r\n";
			}
		}
		catch (Exception ex) {
			osinfo += ex.toString();
		}
		
		return osinfo;
	}
	
	/**
	 * Classifies by screen area in density-scaled pixels. For example, 1280 x 720 at density 2.0
	 * gives 460800, which is at least 307200, so the result is 2.
	 */
	public static int getScreenSize(Context context) {
		//Returns 0 for small, 1 for normal, 2 for large and 3 for xlarge screen sizes.
		DisplayMetrics    dm = new DisplayMetrics();
		WindowManager     window = null;
		
		// create the screen objects
		window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		// get the metrics
		window.getDefaultDisplay().getMetrics(dm);
		int pixels = (int) (window.getDefaultDisplay().getWidth() * window.getDefaultDisplay().getHeight() / dm.density);
		return ( pixels >= 691200 ) ? 3 :  // 960 * 720
		       ( pixels >= 307200 ) ? 2 :  // 640 * 480
		       ( pixels >= 150400 ) ? 1 :  // 470 * 320
		                              0 ;
	}

	public static boolean isSmallScreen(Context context) {
		// if this is a Small screen
		return getScreenSize(context) == 0;
	}

	public static boolean isNormalScreen(Context context) {
		// if this is a Normal screen
		return getScreenSize(context) == 1;
	}
	
	public static boolean isLargeScreen(Context context) {
		// if this is a Large screen
		return getScreenSize(context) == 2;
	}

	public static boolean isXLargeScreen(Context context) {
		// if this is a xLarge screen
		return getScreenSize(context) == 3;
	}

	public static boolean isDebuggingEnabled(Context context) {
		boolean result = false;
		
		// get the device setting
		try {
			  // A missing setting throws SettingNotFoundException, which leaves the result false.
			  if (android.provider.Settings.Secure.getInt(context.getContentResolver(),
			            android.provider.Settings.Secure.ADB_ENABLED) == 1)
			        result = true;
		}
		
		// squelch the Settings.SettingNotFoundException
		catch (android.provider.Settings.SettingNotFoundException e) {}
		
		// if this phone is known to support debugging
		if (App.isKindleFire()) {
			result = true;
		}
		
		return result;
	}

	/**
	 * @return whether the application is installed on SD card
	 */
	public static boolean isInstalledToSdcard(Context context) {
		// Computed once and cached. An exception leaves the cache at -1, so this returns false and
		// tries again on the next call.
		boolean				bInstalledToSdcard = false;
		
		// if the location hasn't been defined yet
		if (m_iInstalledToSdcard == -1) {
			try {
				// if this is froyo or better
		        if (App.GetSdkVersion() >= Build.VERSION_CODES.FROYO) {
					// get the package manager and package information
					PackageManager pm  = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
					
					// if the app is installed to external storage
					if ((pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) == android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
		        		m_iInstalledToSdcard = 1;
		        	}
		        	else {
		        		m_iInstalledToSdcard = 0;
		        	}
		        }
		        // if the version of the OS is pre 2.2 (api level 8)
		        else {
					// Before FROYO there is no external-storage flag, so the files-dir path prefix
					// is used to guess the location.
					String sFilesDir = context.getFilesDir().getAbsolutePath();
					
					// if the application path is installed to sdcard
					if (sFilesDir.startsWith("/mnt/") ||
						sFilesDir.startsWith("/sdcard/")) {
						m_iInstalledToSdcard = 1;
					}
					else {
						m_iInstalledToSdcard = 0;
					}
				}
			}
			// squelch the exception
			catch (Exception ex) {
				Log.e(TAG, "isInstalledToSdcard()", ex);
			}
		}
		
		// the app is installed to sdcard if the flag is set
		bInstalledToSdcard = (m_iInstalledToSdcard == 1 ? true : false);
		
		return bInstalledToSdcard;
	}

	public final static void copyToClipboard(Context context, String sText) {
		App.copyToClipboard(context, context.getString(R.string.app_name), sText);
	}
	
	public final static void copyToClipboard(Context context, String sLabel, String sText) {
		// if the sdk version supports setting the clipboard
		if (GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
			copyToClipboardOld(context, sText);
		}
		else {
			copyToClipboardNew(context, sLabel, sText);
		}
	}
	
	public final static void copyToClipboardOld(Context context, String sText) {
		// get the clipboard service
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// set the clipboard text
		clipboard.setText(sText);
	}

	/**
	 * ClipData and this ClipboardManager exist only from HONEYCOMB on.
	 */
	public final static void copyToClipboardNew(Context context, String sLabel, String sText) {
		// get the clipboard service
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// require newer API
		ClipData clip = ClipData.newPlainText(sLabel, sText);
		
		// set the clipboard data
		clipboard.setPrimaryClip(clip);
	}
	
	public final static String getClipboard(Context context) {
		String sClipboard = null;
		
		// if the sdk version supports getting the clipboard
		if (GetSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
			sClipboard = App.getClipboardOld(context);
		}
		else {
			sClipboard = App.getClipboardNew(context);
		}
		
		return sClipboard;
	}
	
	public final static String getClipboardOld(Context context) {
		String sClipboard = null;
		
		// get the clipboard service
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// get the clipboard text
		CharSequence result = clipboard.getText();
		
		// get the string value from the clipboard
		if (result != null) {
			sClipboard = result.toString();
		}
		
		return sClipboard;
	}
	
	public final static String getClipboardNew(Context context) {
		String sClipboard = null;
		
		// get the clipboard service
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// an empty clipboard has no clip or no items
		ClipData clip = clipboard.getPrimaryClip();
		// Only the first item is read. coerceToText turns non-text items such as URIs or intents
		// into text.
		if (clip == null || clip.getItemCount() <= 0) {
			return null;
		}
		
		// require newer API        
		CharSequence result = clip.getItemAt(0).coerceToText(context);
		
		// get the string value from the clipboard
		if (result != null) {
			sClipboard = result.toString();
		}
		
		return sClipboard;
	}
	
}
