/*
 * WorkManager worker that hashes the APKs of third-party apps and enforces restrictions on
 * packages. doWork() returns success and does nothing while NIMH status is off. Otherwise a
 * package name in the input data scans that one package. A null name scans each installed
 * third-party app whose stored hash record is missing or older than its last update, then enforces
 * on every blocked-list package that is still installed. A scan computes SHA256, SHA1 and MD5
 * hashes, enforces when NIMHUtils reports them blocked, and then stores the hashes with install
 * data in HashInfoDatabase, which later full scans compare against. ServiceHelper builds and
 * enqueues the one-time requests for this worker.
 */
package com.amazon.adep.nimh.device.management;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.amazon.adep.common.platform.ComponentControlUtils;
import com.amazon.adep.nimh.device.management.arcus.ArcusConfig;
import com.amazon.adep.nimh.device.management.database.AppInfo;
import com.amazon.adep.nimh.device.management.database.HashInfoDatabase;
import com.amazon.adep.nimh.device.management.deserializer.TierConfigurationDeserializer;
import com.amazon.adep.nimh.device.management.dimension.DimensionConfigEvaluator;
import com.amazon.adep.nimh.device.management.helper.JsonHelper;
import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;
import com.amazon.adep.nimh.device.management.restriction.RestrictionsEnforcer;
import com.amazon.adep.nimh.device.management.tier.TierConfiguration;
import com.amazon.adep.nimh.device.management.userInteraction.UserInteractionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class DeviceManagementService extends Worker {
    /**
     * Token accepted by ServiceHelper in any letter case that means all third-party packages. It
     * never reaches the worker: it is turned into a null package name.
     */
    private static final String NIMH_ALL_3P_PACKAGES = "nimh_all_3p_packages";
    /**
     * Asset file name read by ServiceHelper.getDefaultTierConfiguration().
     */
    private static final String DEFAULT_TIER_CONFIGURATION_JSON = "defaultTierConfiguration.json";
    public static final String EXTRA_KEY_PACKAGE_NAME = "app_name";
    private static final String EXTRA_KEY_SCHEDULED = "scheduled";
    private static final String TAG = LogHelper.getTag(DeviceManagementService.class);

    PackageManager mPackageManager;
    MetricsLogger metricsLogger;
    DimensionConfigEvaluator dimensionConfigEvaluator;
    ArcusConfig arcusConfig;
    UserInteractionManager userInteractionManager;
    RestrictionsEnforcer restrictionsEnforcer;
    TierConfigurationDeserializer tierConfigurationDeserializer;
    ServiceHelper mDeviceManagementServiceHelper;
    Context context;

    private static Set<String> setSHA256;
    private static Set<String> setSHA1;
    private static Set<String> setMD5;


    public DeviceManagementService(Context context, WorkerParameters params) {
        super(context, params);
        // Every dependency comes from the DMComponent singleton, so DMComponent.initialize() must
        // have run before WorkManager creates this worker.
        DMComponent dmComponent = DMComponent.getInstance();
        //Loggers
        metricsLogger = dmComponent.metricsLogger();
        mPackageManager = dmComponent.getPackageManager();

        this.context = dmComponent.applicationContext();
        arcusConfig = dmComponent.getArcusConfig();

        mDeviceManagementServiceHelper = dmComponent.serviceHelper();

        //Tier and Dimension Config
        restrictionsEnforcer = new RestrictionsEnforcer();
        dimensionConfigEvaluator = new DimensionConfigEvaluator(this.context, metricsLogger, mPackageManager);
        userInteractionManager = new UserInteractionManager();
        // The deserializer shares DMComponent's ObjectMapper, with its Allowance handling and its
        // rule of ignoring unknown fields.
        tierConfigurationDeserializer = new TierConfigurationDeserializer(dmComponent.getObjectMapper(), metricsLogger);
    }

    // Enforce Package restrictions using Hash Info present in DB
    private void enforcePackageRestrictionsFromDB(String packageName) {
        // User interaction runs only when applyRestrictionsFromDB reports true for the package.
        if(restrictionsEnforcer.applyRestrictionsFromDB(packageName)) {
            //perform user interaction if any
            userInteractionManager.handleUserInteractionFromDB(packageName);
        }
    }

    /**
     * Scans the given package, or all third-party packages when it is null, and enforces
     * the restrictions stored in the DB.
     *
     * @param packageName - the package name of the app received.
     */
    private void evaluatePackageRestriction(final String packageName) {
        // The metric name tells the two modes apart: a full scan records
        // "ScanPackagesInitiated-scheduled", while a single package records
        // "ScanPackagesInitiated".
        if (packageName == null) {
            metricsLogger.recordMetric(new StringBuilder("ScanPackagesInitiated")
                    .append("-")
                    .append(EXTRA_KEY_SCHEDULED).toString());
        } else {
            metricsLogger.recordMetric("ScanPackagesInitiated");
        }

        if (packageName != null) {
            ApplicationInfo appInfo;
            try {
                // The single-package path always rehashes the APK and does not consult the stored
                // record, unlike the full scan.
                appInfo = mPackageManager.getApplicationInfo(packageName, 0);

                // Only third-party apps are evaluated
                if (!isThirdPartyApp(appInfo)) {
                    return;
                }

                String apkPath = getApkDirectory(packageName);
                if (apkPath != null) {
                    scanNewApplication(apkPath, packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Package is not installed; nothing to scan
            }
        } else {
            final List<ApplicationInfo> pkgAppsList = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            final List<ApplicationInfo> non3pPkgAppsList =
                    getNonSystem3PApps(pkgAppsList);
            for (ApplicationInfo appInfo : non3pPkgAppsList) {
                String apkPath = getApkDirectory(appInfo.packageName);
                // Check if hash entry is valid
                AppInfo entryInDB = getAppFromDB(appInfo.packageName);
                // Only stale or missing records are rehashed. For example, a stored lastUpdateTime
                // of "1700" with a current value of 1700 is skipped, while a current value of 1800
                // is rescanned.
                if(apkPath != null && !isHashEntryValid(entryInDB, appInfo.packageName)){
                    scanNewApplication(apkPath, appInfo.packageName);
                }
            }
            //- Enforce restrictions on Apps with Hash Info in DB
            scanKnownApplication();
        }
    }

    private String getApkDirectory(String packageName) {
        String apkDir = null;
        try {
           // Also serves as an installed check: a null result means PackageManager no longer knows
           // the package.
           apkDir = mPackageManager.getApplicationInfo(packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            apkDir = null;
        }

        return apkDir;
    }

    private AppInfo getAppFromDB(String packageName){
        HashInfoDatabase dbInstance = HashInfoDatabase.getInstance(getApplicationContext());
        return dbInstance.appInfoDao().getAppInfoByPackageName(packageName);
    }

    /**
     * Despite the list's name, it keeps only the apps that isThirdPartyApp accepts, in
     * PackageManager's order.
     */
    private List<ApplicationInfo> getNonSystem3PApps(List<ApplicationInfo> pkgAppsList){
        final List<ApplicationInfo> non3pPkgAppsList = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo app : pkgAppsList) {
            if (isThirdPartyApp(app)) {
                non3pPkgAppsList.add(app);
            }
        }
        return non3pPkgAppsList;
    }

    private boolean isHashEntryValid(AppInfo entryInfoDb, String packageName){
        // isValid starts true, so a package that vanishes before getPackageInfo counts as valid
        // and is not rescanned. A null DB entry is always invalid.
        boolean isValid = true;
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName, 0);
            Long packageLastUpdateTime = packageInfo.lastUpdateTime;

            // The stored time is a decimal string written by saveAppInfo through Long.toString,
            // and it is parsed back here for the comparison.
            if (entryInfoDb != null && packageLastUpdateTime <= Long.parseLong(entryInfoDb.getLastUpdateTime())){
                isValid = true;
            }else{
                isValid = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"NameNotFoundException: "+ e);
        }
        return isValid;
    }

    public static boolean isThirdPartyApp(ApplicationInfo app) {
        // Both preinstalled system apps and updated system apps are excluded. For example, flags
        // that contain only FLAG_UPDATED_SYSTEM_APP mask to a non-zero value and give false.
        return (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    private void saveAppInfo(String packageName, String sha256Hash, String sha1Hash, String md5Hash) {
        HashInfoDatabase dbInstance = HashInfoDatabase.getInstance(getApplicationContext());
        try {
            // The times are saved as decimal strings so that isHashEntryValid can parse them back.
            // versionName is stored through setVersionCode.
            Long packageFirstInstallTime = mPackageManager.getPackageInfo(packageName, 0).firstInstallTime;
            Long packageLastUpdateTime = mPackageManager.getPackageInfo(packageName, 0).lastUpdateTime;
            String packageVersionCode = mPackageManager.getPackageInfo(packageName, 0).versionName;

            AppInfo appEntryInfoDb = new AppInfo();
            appEntryInfoDb.setPackageName(packageName);
            appEntryInfoDb.setFirstInstallTime(packageFirstInstallTime.toString());
            appEntryInfoDb.setLastUpdateTime(packageLastUpdateTime.toString());
            appEntryInfoDb.setVersionCode(packageVersionCode);
            appEntryInfoDb.setSha256Hash(sha256Hash);
            appEntryInfoDb.setSha1Hash(sha1Hash);
            appEntryInfoDb.setMd5Hash(md5Hash);
            dbInstance.appInfoDao().insert(appEntryInfoDb);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"NameNotFoundException: "+ e);
        }

    }
    /**
     * Enforcement runs for every name in the blocked set, whether or not that package was scanned;
     * a name that is no longer installed is skipped.
     */
    private void scanKnownApplication() {
        // Known harmful apps to enforce restrictions on
        Set<String> knownHarmfulAppsList = new HashSet<>(NIMHUtils.getAppsToBeBlocked());
        // The blocked list is copied into a HashSet, so a name listed twice is enforced only once
        // per pass.
        Iterator<String> iterator = knownHarmfulAppsList.iterator();
        while (iterator.hasNext()) {
            String packageName = iterator.next();
            // Apply enforcement
            if (getApkDirectory(packageName) != null) {
                enforcePackageRestrictionsFromDB(packageName);
            }
        }
    }

    private void scanNewApplication(String apkPath, String packageName) {
        // Reads the APK three times, once per algorithm. Enforcement runs before saveAppInfo
        // stores these hashes.
        String sha256Hash = NIMHUtils.computeAPKHash(apkPath, "SHA256").toString();
        String sha1Hash = NIMHUtils.computeAPKHash(apkPath, "SHA1").toString();
        String md5Hash = NIMHUtils.computeAPKHash(apkPath, "MD5").toString();
        if (NIMHUtils.isHashInBlockedList(sha256Hash, sha1Hash, md5Hash)) {
            enforcePackageRestrictionsFromDB(packageName);
        }
        saveAppInfo(packageName, sha256Hash, sha1Hash, md5Hash);
    }

    @Override
    public ListenableWorker.Result doWork() {
        if (!ComponentControlUtils.getNIMHStatus()) {
            // Returning success while NIMH is off marks the work done, so WorkManager does not
            // retry it.
            return ListenableWorker.Result.success();
        }

        Data inputData = getInputData();
        // A null value, whether from the full-scan token or an absent key, selects the full scan.
        String packageName = inputData.getString(EXTRA_KEY_PACKAGE_NAME);
        evaluatePackageRestriction(packageName);
        return ListenableWorker.Result.success();
    }

    public static class ServiceHelper {

        private final Context mContext;

        private final String sTAG = LogHelper.getTag(ServiceHelper.class);

        public ServiceHelper(Context context) {
            mContext = context;
        }

        private TierConfiguration fetchTierConfiguration(final String tier, final TierConfigurationDeserializer tierConfigurationDeserializer) {
            final JSONObject defaultConfigJson = getDefaultTierConfiguration();
            // The asset file is read again on every call. A tier that is absent from it yields a
            // null configuration.
            final JSONObject tierJson = defaultConfigJson.optJSONObject(tier);
            final TierConfiguration tierConfiguration = (tierJson != null)
                    ?
                    //parse the configuration into pojos.
                    tierConfigurationDeserializer.deserialize(tierJson.toString())
                    //If tier is not present in default config fail.
                    : null;
            return tierConfiguration;
        }

        private JSONObject getDefaultTierConfiguration() {
            return JsonHelper.readJsonFile(mContext.getApplicationContext().getAssets(), DEFAULT_TIER_CONFIGURATION_JSON);
        }

        public OneTimeWorkRequest buildDeviceManagementRequestForAll3pPackages() {
            return buildDeviceManagementWorkRequest(NIMH_ALL_3P_PACKAGES);
        }

        public OneTimeWorkRequest buildDeviceManagementWorkRequest(String packageName) {
            Data inputData;
            Data.Builder dataBuilder = new Data.Builder();
            // Every request built here marks scheduled as false.
            dataBuilder.putBoolean(EXTRA_KEY_SCHEDULED, false);

            if (NIMH_ALL_3P_PACKAGES.equalsIgnoreCase(packageName)) {
                dataBuilder.putString(EXTRA_KEY_PACKAGE_NAME, null);
            } else {
                dataBuilder.putString(EXTRA_KEY_PACKAGE_NAME, packageName);
            }
            inputData = dataBuilder.build();

            Constraints.Builder constraints = new Constraints.Builder();

            // Device idle is required only for the full scan and only on API 23 and above, where
            // setRequiresDeviceIdle exists. Single-package requests carry no constraint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(NIMH_ALL_3P_PACKAGES.equalsIgnoreCase(packageName)) {
                    constraints.setRequiresDeviceIdle(true);
                }
            }

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DeviceManagementService.class)
                    .setInputData(inputData)
                    .setConstraints(constraints.build()).build();

            return workRequest;
        }

        /**
         * Nothing is enqueued while NIMH is disabled. Each request's unique work name is the
         * class's simple name and the package name, with the REPLACE policy, so a new request
         * replaces only the pending one for the same package, or the pending full scan.
         */
        public void startDeviceManagementService(String packageName) {

            if (!ComponentControlUtils.getNIMHStatus()) {
                return;
            }

            OneTimeWorkRequest workRequest = buildDeviceManagementWorkRequest(packageName);
            // The unique work name is, for example, "DeviceManagementService-pkg" for package
            // "pkg", or "DeviceManagementService-nimh_all_3p_packages" for the full scan.
            WorkManager.getInstance(mContext).enqueueUniqueWork(DeviceManagementService.class.getSimpleName() + "-" + packageName, ExistingWorkPolicy.REPLACE, workRequest);
        }
    }
}
