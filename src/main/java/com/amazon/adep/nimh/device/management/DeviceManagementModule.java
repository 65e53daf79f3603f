package com.amazon.adep.nimh.device.management;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.adep.nimh.device.management.allowance.AllowanceManager;
import com.amazon.adep.nimh.device.management.allowance.HashMismatchAllowance;
import com.amazon.adep.nimh.device.management.allowance.SignatureMatchAllowance;
import com.amazon.adep.nimh.device.management.hostbridge.Clock;
import com.amazon.adep.nimh.device.management.hostbridge.EnrollmentStatusProvider;
import com.google.common.base.Optional;

import java.util.Date;

/**
 * Entry point of the Device Management module. Use the {@link Builder} to configure
 * its dependencies, then call {@link #initialize()}.
 */
public class DeviceManagementModule {
    /**
     * The builder for the DeviceManagement module.
     */
    public static class Builder {
        private Optional<AllowanceManager> mAllowanceManager;
        private Optional<Clock> mClock;
        private Optional<EnrollmentStatusProvider> mEnrollmentStatusProvider;
        private Context mContext;

        /**
         * Builds the DeviceManagement module.
         * @return a new DeviceManagement module instance.
         */
        public DeviceManagementModule build() {
            // Context is the only dependency that must be given. The other three are each combined
            // with a default instance below.
            if (mContext == null) {
                throw new IllegalStateException("Must pass in a Context when creating a DeviceManagementModule.");
            }

            Clock clock = mClock.or(new DefaultClock());
            EnrollmentStatusProvider enrollmentStatusProvider =
                    mEnrollmentStatusProvider.or(new DefaultEnrollmentStatusProvider());

            // Default allowances: signature match and hash mismatch.
            AllowanceManager allowanceManager = mAllowanceManager.or(
                    AllowanceManager.of(SignatureMatchAllowance.SIGNATURE_MATCH_ALLOWANCE_NAME, SignatureMatchAllowance.class)
                            .and(HashMismatchAllowance.HASH_MISMATCH_ALLOWANCE_NAME, HashMismatchAllowance.class));

            return new DeviceManagementModule(mContext, clock, enrollmentStatusProvider, allowanceManager);
        }

        public Builder() {
            mAllowanceManager = Optional.absent();
            mClock = Optional.absent();
            mEnrollmentStatusProvider = Optional.absent();
        }

        /**
         * Set the AllowanceManager.
         * @param allowanceManager to use.
         * @return this Builder.
         */
        public Builder withAllowanceManager(AllowanceManager allowanceManager) {
            mAllowanceManager = Optional.of(allowanceManager);
            return this;
        }

        /**
         * Set the Clock.
         * @param clock to use.
         * @return this Builder.
         */
        public Builder withClock(Clock clock) {
            mClock = Optional.of(clock);
            return this;
        }

        /**
         * Set the Context.
         * @param context to use.
         * @return this Builder.
         */
        public Builder withContext(Context context) {
            mContext = context;
            return this;
        }

        /**
         * Set the EnrollmentStatusProvider.
         * @param provider to use.
         * @return this Builder.
         */
        public Builder withEnrollmentStatusProvider(EnrollmentStatusProvider provider) {
            mEnrollmentStatusProvider = Optional.of(provider);
            return this;
        }

    }


    private final AllowanceManager mAllowanceManager;
    private final Clock mClock;
    private final Context mContext;
    private final EnrollmentStatusProvider mEnrollmentStatusProvider;

    private boolean mIsInitialized;

    /**
     * Instances normally come from Builder.build, which has already rejected a null context.
     */
    protected DeviceManagementModule(Context context, Clock clock, EnrollmentStatusProvider enrollmentStatusProvider, AllowanceManager allowanceManager) {
        mContext = context;
        mClock = clock;
        mEnrollmentStatusProvider = enrollmentStatusProvider;
        mAllowanceManager = allowanceManager;
    }

    AllowanceManager getAllowanceManager() {
        return mAllowanceManager;
    }

    Clock getClock() {
        return mClock;
    }

    Context getContext() {
        return mContext;
    }

    EnrollmentStatusProvider getEnrollmentStatusProvider() {
        return mEnrollmentStatusProvider;
    }

    /**
     * Initializes the DeviceManagement module. This call is idempotent; it will only initialize once.
     * Thereafter, all subsequent calls will be ignored.
     */
    public void initialize() {
        // The flag is set before the work below, so if DMComponent initialization throws, later
        // calls still return here without retrying. The flag belongs to this module instance,
        // while DMComponent is one shared singleton.
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;
        // Keep this order: the scheduler started on the next line is only created inside this
        // call.
        DMComponent.getInstance().initialize(mContext, mClock, mEnrollmentStatusProvider, mAllowanceManager);

        //initialize the recurring sync
        DMComponent.getInstance().syncScheduler().initScheduler();
    }

    /**
     * getTime and currentTimeMillis follow wall-clock time, which can jump when the clock is set.
     * elapsedRealtime counts from boot, including deep sleep, and never goes backwards, so it
     * suits measuring intervals.
     */
    static class DefaultClock implements Clock {
        @Override
        public Date getTime() {
            return new Date(currentTimeMillis());
        }

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * Every device is reported as enrolled.
     */
    static class DefaultEnrollmentStatusProvider implements EnrollmentStatusProvider {
        @Override
        public boolean isEnrolled() {
            return true;
        }
    }
}
