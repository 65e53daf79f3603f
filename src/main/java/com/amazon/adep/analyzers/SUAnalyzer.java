/*
 * Decides whether the device shows signs of root access and reports the result as one inference
 * for metrics. getAllInferences calls getInference, which first looks for su or daemonsu in
 * protected directories and, only if none is found there, in non-protected ones. Each directory
 * search uses both java.io.File and a native check. getInference then reads the output of the
 * mount command to see whether a watched mount point is mounted read-write, and
 * getFinalInferenceCode folds the two results into one code. provideMetrics passes that list to
 * MetricUtility; the class keeps no state of its own between calls.
 */
package com.amazon.adep.analyzers;

import static com.amazon.adep.analyzers.SUAnalyzerUtils.FALSE_STR;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.MNT_OPTIONS_POS_AFTER_VER_M;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.MNT_OPTIONS_POS_BEFORE_VER_M;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.MNT_POINT_POS_AFTER_VER_M;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.MNT_POINT_POS_BEFORE_VER_M;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.MOUNTING_LIST;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.NON_PROTECTED_LIST;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.OPTION_POS_RW;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.PROTECTED_LIST;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.TARGET_FILE;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.TARGET_FILE_DAEMONSU;
import static com.amazon.adep.analyzers.SUAnalyzerUtils.TRUE_STR;

import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.util.Log;

import com.amazon.adep.common.metrics.MetricUtility;
import com.amazon.minerva.client.api.MetricEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Detects SU binary within the system and Mounting Points.
 * 
 */
public class SUAnalyzer extends GenericAnalyzer {
	private static final String TAG = SUAnalyzer.class.getName();

	public SUAnalyzer(){
	    // nothing to do here
	}

	public SUAnalyzer(Context context){
		super(context);
	}

    /**
     * Builds the inference and its two metadata keys; when checks are skipped both keys hold
     * UNKNOWN and no file or mount check runs, and a JSONException from put propagates to
     * getAllInferences.
     */
    private GenericInference getInference() throws JSONException {
		GenericInference genericInference = new GenericInference("SuStatusInference");
		final boolean checkActuallyEnabled = AnalyzerSharedUtils.isPropReady;
		// Checks are skipped unless the shared prop flag is set, and also on non-production or
		// unlocked devices.
		final boolean shouldSkipCheck = !checkActuallyEnabled || AnalyzerSharedUtils.isNonProdDevice()
				|| AnalyzerSharedUtils.isUnlockedDevice();
		final JSONObject metadataJson = new JSONObject();
		final String inference;
		if (shouldSkipCheck) {
			metadataJson.put("SU_In_Protected_Dir", "UNKNOWN");
			metadataJson.put("SU_Binary_Found", "UNKNOWN");
			inference = "SU_SKIPPED";
		}
		else {
			boolean suInProtectedDir = false;
			// Either the File check or the native check is enough; the native one runs only when
			// the File check finds nothing, since || stops at the first true.
			if	(checkDirectories(PROTECTED_LIST) || checkDirectoriesNative(PROTECTED_LIST)) {
				suInProtectedDir = true;
				metadataJson.put("SU_In_Protected_Dir", TRUE_STR);
				metadataJson.put("SU_Binary_Found", TRUE_STR);
			}

			boolean checkSUFoundInNonProtected = false;
			// Non-protected directories are searched only when protected ones came up empty, so a
			// protected hit keeps SU_In_Protected_Dir at TRUE and is never overwritten.
			if (!suInProtectedDir) {
				if (checkDirectories(NON_PROTECTED_LIST) || checkDirectoriesNative(NON_PROTECTED_LIST)) {
					checkSUFoundInNonProtected = true;
					metadataJson.put("SU_In_Protected_Dir", FALSE_STR);
					metadataJson.put("SU_Binary_Found", TRUE_STR);
				} else {
					metadataJson.put("SU_In_Protected_Dir", FALSE_STR);
					metadataJson.put("SU_Binary_Found", FALSE_STR);
				}
			}

			// The mount check runs in every non-skipped case, whether or not su was found, so both
			// facts can be combined below.
			final boolean checkIsMountModified = checkMountingPoints(MOUNTING_LIST);

			inference = getFinalInferenceCode(suInProtectedDir || checkSUFoundInNonProtected,
                    checkIsMountModified);
		}
		genericInference.setInferenceCode(inference);
		genericInference.setMetadata(metadataJson);
		return genericInference;
	}

	/**
	 * Maps the two flags to one of four codes; for example su found with no read-write mount gives
	 * SU_FOUND, and neither gives SU_OK.
	 */
	String getFinalInferenceCode(boolean checkSUFound, boolean checkIsMountModified) {
		final String inference;

		if(checkSUFound){
			if(checkIsMountModified){
				inference = "SU_FOUND_AND_MOUNTING_POINT_MODIFIED";
			} else {
				inference = "SU_FOUND";
			}
		} else {
			if(checkIsMountModified){
				inference = "SU_MOUNTING_POINT_MODIFIED";
			} else {
				inference = "SU_OK";
			}
		}
		return inference;
	}

	/**
	 * Runs the mount command and returns its stdout split into lines, or null when the stream is
	 * missing or reading fails.
	 */
	private String[] mountReader() {
		Process mountProcess = null;
		try {
			final Runtime runtime = Runtime.getRuntime();
			mountProcess = runtime.exec("mount");
			final InputStream mountInputStream = mountProcess.getInputStream();
			if (null == mountInputStream) {
				return null;
			}
			try (Scanner scanner = new Scanner(mountInputStream, "utf-8")) {
				// The \A delimiter makes next() return the whole stream as one token; on empty
				// output next() throws NoSuchElementException, which is caught below and yields
				// null.
				final String propVal = scanner.useDelimiter("\\A").next();
				return propVal.split("\n");
			}
		} catch (IOException | NoSuchElementException ioe) {
			Log.e(TAG, "Error detected while read mount points:" + ioe);
		} finally {
			// The mount process is destroyed on every path, as getprop's is.
			if (mountProcess != null) {
				mountProcess.destroy();
			}
		}
		return null;
	}

	/**
	 * Returns true at the first directory holding a file named su or daemonsu; an unknown list
	 * name gives an empty array and so false.
	 */
	boolean checkDirectories(final String listName) {
		final String[] dirs = SUAnalyzerUtils.getDirs(listName);
		File f_su = null;
		File f_daemonsu = null;
		for (final String dir : dirs) {
			f_su = new File(dir, TARGET_FILE);
			f_daemonsu = new File(dir, TARGET_FILE_DAEMONSU);
			if (f_su.exists() || f_daemonsu.exists()) {
				Log.i(TAG, "SU/daemonsu binary found.");
				return true;
			}
		}
		return false;
	}

	/**
	 * Same search done through the native library, su first and daemonsu only if su was not found.
	 */
	boolean checkDirectoriesNative(final String listName) {
		final String[] dirs = SUAnalyzerUtils.getDirs(listName);
		return searchFileExistNative(dirs, TARGET_FILE)
				|| searchFileExistNative(dirs, TARGET_FILE_DAEMONSU);
	}

	/**
	 * Returns true if any line of mount output names a watched mount point mounted read-write; a
	 * null mount read counts as not modified.
	 */
	boolean checkMountingPoints(final String listName) {
		final String[] dirs = SUAnalyzerUtils.getDirs(listName);
		final String[] allMountingPointArr = mountReader();

		if (null == allMountingPointArr) {
			return false;
		}

		/*
		 The mount output format differs by Android version.
		 API level above M:
		 source-device-path on mounting-point type filesystem (options)
		 mounting-point at index 2, options at index 5
		 Example:
		 tmpfs on /sdcard type tmpfs (rw,seclabel,nosuid,nodev,relatime,size=1371588k)

		 API level M and below:
		 source-device-path mounting-point filesystem options
		 mounting-point at index 1, options at index 3
		 Example:
		 tmpfs /res tmpfs ro,seclabel,size=10240k
		 */
		final int apiLevel = Build.VERSION.SDK_INT;
		// The defaults fit API M and below; newer levels add the words on and type, which shifts
		// both columns.
		int posMountingPoint = MNT_POINT_POS_BEFORE_VER_M;
		int posOptions = MNT_OPTIONS_POS_BEFORE_VER_M;
		if (apiLevel > VERSION_CODES.M) {
			posMountingPoint = MNT_POINT_POS_AFTER_VER_M;
			posOptions = MNT_OPTIONS_POS_AFTER_VER_M;
		}

		for (final String mountPointStr : allMountingPointArr) {
			// Splitting on single spaces turns tmpfs on /sdcard type tmpfs (rw,seclabel) into six
			// tokens, so index 2 is /sdcard and index 5 is (rw,seclabel).
			final String[] rowArr = mountPointStr.split(" ");

			// Versions after M have more ' ' than M and earlier
			if (   (apiLevel <= VERSION_CODES.M && rowArr.length < 4)
					|| (apiLevel > VERSION_CODES.M && rowArr.length < 6)
					){
				// Lines too short for the chosen indices are logged and skipped rather than
				// indexed past their end.
				Log.e(TAG, "Error formatting mount line:" + mountPointStr);
				continue;
			}

			final String mountingPoint = rowArr[posMountingPoint];
			final String mountOptions = rowArr[posOptions];

			if (checkMountDirectories(dirs, mountingPoint, mountOptions)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Compares the mount point to each watched directory ignoring case but otherwise exactly, so
     * /system matches while /system/app does not; only a match has its options examined.
     */
    boolean checkMountDirectories(String[] dirs,
			String mountingPoint, String mountOptions) {
		for (final String dir : dirs) {
			if (mountingPoint.equalsIgnoreCase(dir)) {
				if (checkOptions(cleanMountOptions(mountOptions))) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Treats a mount as modified only when its first option is rw: rw,seclabel gives true,
     * ro,seclabel gives false. An empty string still splits into one empty element, so index 0
     * always exists.
     */
    boolean checkOptions(final String optionString) {
		final String[] optionArr = optionString.split(",");
		final String option = optionArr[OPTION_POS_RW];
		if (option.equalsIgnoreCase("rw")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Above API M the options arrive wrapped in parentheses, so (rw,seclabel) becomes rw,seclabel;
	 * older levels return the string unchanged.
	 */
	String cleanMountOptions(String optionsStr) {
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel > VERSION_CODES.M) {
			optionsStr = optionsStr.replace("(", "");
			optionsStr = optionsStr.replace(")", "");
		}
		return optionsStr;
	}

    //-----------------------------------------
    // Exposed Method(s)
    //-----------------------------------------
    public List<GenericInference> getAllInferences() {
    	List<GenericInference> resultInferenceList = new ArrayList<>();
    	// Any exception from getInference, JSON or otherwise, is logged and leaves the list empty
    	// instead of propagating.
    	try {
			GenericInference suInference = getInference();
			resultInferenceList.add(suInference);
		} catch (Exception e) {
			Log.e(TAG, "Error detected while trying to get inferences.", e);
		}
        return resultInferenceList;
    }
    
    @Override
    public MetricEvent provideMetrics(MetricEvent metricEvent) {
        // If recording throws, the event passed in is returned as it was.
        try {
            // record all the inference metrics
            List<GenericInference> allInferences = getAllInferences();
            metricEvent = MetricUtility.recordEvent(metricEvent, allInferences);
        } catch (Exception e) {
            Log.e(TAG,"Error detected while trying to record metrics.");
        }
        return metricEvent;
    }
    
  //-----------------------------------------
  // Native Library Method(s)
  //-----------------------------------------
  boolean searchFileExistNative(final String[] dirs, final String fileName) {
      // When the native library did not load, this returns false without searching, so only the
      // File check counts.
      CheckFileExistJNI checkFileExistJNI = new CheckFileExistJNI();
      if (checkFileExistJNI.wasNativeLibraryLoaded()) {
          String[] target_file_arr = new String[dirs.length];
          for (int i=0; i<target_file_arr.length; i++) {
              // Paths are built by plain concatenation, which relies on each directory ending in a
              // slash: /system/xbin/ plus su gives /system/xbin/su.
              target_file_arr[i] = dirs[i]+fileName;
          }
          if (checkFileExistJNI.checkDirectories(target_file_arr)) {
              Log.i(TAG, "SU/daemonsu binary found.");
              return true;
          }
      }
      return false;
  }
}
