package com.amazon.adep.nimh.device.management.allowance;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/**
 * Closure that contains relevant data about the application to be used to determine the
 * allowance state.
 *
 * @see AllowanceState
 */
public class AllowanceClosure {
    /**
     * Holds the references as given, and any of them may be null. Each allowance reads only the
     * part it needs.
     */
    private final Context mContext;
    private final ApplicationInfo mApplicationInfo;
    /**
     * SignatureMatchAllowance reads signatures from this PackageInfo without a null check, so it
     * must be fetched with signatures requested. HashMismatchAllowance needs
     * ApplicationInfo.publicSourceDir set.
     */
    private final PackageInfo mPackageInfo;

    /**
     * Constructor for {@link AllowanceClosure}.
     * @param context context
     * @param applicationInfo {@link ApplicationInfo} of the application
     * @param packageInfo {@link PackageInfo} of the application
     */
    public AllowanceClosure(Context context,
                            ApplicationInfo applicationInfo,
                            PackageInfo packageInfo) {
        mContext = context;
        mApplicationInfo = applicationInfo;
        mPackageInfo = packageInfo;
    }

    /**
     * Returns the application information of the application.
     * @return application information of the application
     */
    public ApplicationInfo getApplicationInfo() {
        return mApplicationInfo;
    }

    /**
     * Returns the {@link Context}.
     * @return {@link Context}
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the {@link PackageInfo} of the application.
     * @return {@link PackageInfo} of the application
     */
    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }
}
