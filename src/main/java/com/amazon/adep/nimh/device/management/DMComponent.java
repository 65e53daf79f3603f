/*
 * Holds the process-wide objects that device management shares, created once through
 * getInstance(). initialize() must run before the getters are used, because it stores the context,
 * clock, enrollment provider and allowance manager, and builds everything else from them. It wraps
 * a MinervaLogger in a CompositeLogger, sets up the remote configuration manager from the Arcus
 * storage context, and then builds ArcusConfig, its sync and the SyncScheduler from the remote
 * sync schedule. Workers such as DeviceManagementService pull these through the getters. A lazily
 * built Jackson ObjectMapper picks each Allowance's concrete class by its allowanceType field
 * through the AllowanceManager.
 */
package com.amazon.adep.nimh.device.management;

import android.content.Context;
import android.content.pm.PackageManager;

import b.a.a.a.d;

import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.allowance.Allowance;
import com.amazon.adep.nimh.device.management.allowance.AllowanceManager;
import com.amazon.adep.nimh.device.management.arcus.ArcusConfig;
import com.amazon.adep.nimh.device.management.arcus.ArcusConfigSync;
import com.amazon.adep.nimh.device.management.hostbridge.Clock;
import com.amazon.adep.nimh.device.management.hostbridge.EnrollmentStatusProvider;
import com.amazon.adep.nimh.device.management.metrics.CompositeLogger;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;
import com.amazon.adep.nimh.device.management.metrics.MinervaLogger;
import com.amazon.adep.nimh.device.management.scheduler.RemoteConfigSync;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleConfig;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduler;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DMComponent {
    private static DMComponent mInstance;

    private MetricsLogger metricLogger;
    private MinervaLogger minervaLogger;
    private ArcusConfig arcusConfig;

    private d remoteConfigurationManager;
    private Context mApplicationContext;
    private SyncScheduler syncScheduler;

    private ArcusConfigSync arcusConfigSync;

    private Clock mClock;
    private EnrollmentStatusProvider mEnrollmentStatusProvider;
    private AllowanceManager mAllowanceManager;
    private ObjectMapper objectMapper;

    private DMComponent() {
    }

    public static DMComponent getInstance() {
        if (mInstance == null) {
            mInstance = new DMComponent();
        }
        return mInstance;
    }

    public void initialize(Context applicationContext, Clock clock, EnrollmentStatusProvider enrollmentStatusProvider, AllowanceManager allowanceManager){
        // Only the application context is kept, so a shorter-lived context that a caller passes in
        // is not held by this singleton.
        mApplicationContext = applicationContext.getApplicationContext();
        mClock = clock;
        mEnrollmentStatusProvider = enrollmentStatusProvider;
        mAllowanceManager = allowanceManager;

        minervaLogger = new MinervaLogger(applicationContext);

        // The list has one entry, so every metric recorded through metricsLogger() goes to the
        // MinervaLogger by way of the CompositeLogger.
        List<MetricsLogger> loggerList = new ArrayList<>();
        loggerList.add(minervaLogger);

        metricLogger = new CompositeLogger(loggerList);

        //Initialize the manager builder to get a remote configuration manager
        Context arcusContext = FOSUtils.getArcusStorageContext(applicationContext);

        // The default JSON config is handed to the builder before a() is called, and only then is
        // the manager fetched by the same app configuration ID. remoteConfigurationManager()
        // repeats this exact sequence, so a change here must be made there too.
        d.b_2 managerBuilder = d.a(
                arcusContext, ArcusConfig.getAppConfigurationID(arcusContext), true);
        managerBuilder.a(ArcusConfig.getDefaultJSONConfig(arcusContext));
        managerBuilder.a();

        remoteConfigurationManager = d.b(ArcusConfig.getAppConfigurationID(arcusContext));
        // arcusConfig is built after the remote configuration manager exists, and before
        // arcusConfigSync and the schedule lookup, which both use it.
        arcusConfig = new ArcusConfig(applicationContext);

        arcusConfigSync = new ArcusConfigSync(applicationContext, arcusConfig);
        SyncScheduleConfig syncScheduleConfig = arcusConfig.getRemoteConfiguration().getSyncScheduleConfig();

        //initialize the recurring sync
        syncScheduler = new SyncScheduler(applicationContext, syncScheduleConfig);
    }

    public ArcusConfig getArcusConfig() { return arcusConfig; }

    public Context applicationContext() { return mApplicationContext; }

    public MetricsLogger metricsLogger() { return metricLogger; }

    /**
     * The config is read again on each call, whereas the SyncScheduler was given the config read
     * during initialize().
     */
    public SyncScheduleConfig syncScheduleConfig() {
        return arcusConfig.getRemoteConfiguration().getSyncScheduleConfig();
    }

    public SyncScheduler syncScheduler() {
        return syncScheduler;
    }

    /**
     * Returns the ArcusConfigSync built in initialize(), exposed through its RemoteConfigSync
     * type.
     */
    public RemoteConfigSync arcusConfigSync() {
        return arcusConfigSync;
    }

    public d remoteConfigurationManager() {
        // This rebuild uses mApplicationContext, so it needs initialize() to have stored the
        // context first.
        if (remoteConfigurationManager == null) {
            Context arcusContext = FOSUtils.getArcusStorageContext(mApplicationContext);

            d.b_2 managerBuilder = d.a(
                    arcusContext, ArcusConfig.getAppConfigurationID(arcusContext), true);
            managerBuilder.a(ArcusConfig.getDefaultJSONConfig(arcusContext));
            managerBuilder.a();

            remoteConfigurationManager = d.b(ArcusConfig.getAppConfigurationID(arcusContext));
        }
        return remoteConfigurationManager;
    }

    public AllowanceManager allowanceManager() {
        return mAllowanceManager;
    }

    public DeviceManagementService.ServiceHelper serviceHelper() {
        // A new helper is created on each call, bound to the stored application context.
        return new DeviceManagementService.ServiceHelper(mApplicationContext);
    }

    public PackageManager getPackageManager() {
        return mApplicationContext.getPackageManager();
    }

    /**
     * The mapper is built once and reused. With auto-detection set to NONE for every accessor,
     * only explicitly annotated properties are read or written. Null fields are left out of output
     * and unknown input fields are ignored. An Allowance is read as the class that the
     * AllowanceManager gives for its allowanceType.
     */
    public ObjectMapper getObjectMapper() {
        if(objectMapper == null){
            objectMapper = new ObjectMapper()
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                    .registerModule(new SimpleModule()
                            .addDeserializer(Allowance.class, new AllowanceDeserializer()));

        }
        return  objectMapper;
    }

    public Clock getClock() {
        return mClock;
    }

    public EnrollmentStatusProvider getEnrollmentStatusProvider() {
        return mEnrollmentStatusProvider;
    }

    /**
     * Reads an Allowance through the JSON creator of the class that allowanceManager() maps its
     * allowanceType to. A missing or unknown type fails the read as Jackson fails it.
     */
    private class AllowanceDeserializer extends StdDeserializer<Allowance> {
        AllowanceDeserializer() {
            super(Allowance.class);
        }

        @Override
        public Allowance deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // The whole object is buffered as a tree, so allowanceType is found wherever it
            // appears among the fields. The same node is then read again as the concrete class.
            final JsonNode node = context.readTree(parser);
            final JavaType baseType = context.constructType(Allowance.class);
            final JsonNode typeId = node.get("allowanceType");
            // An allowanceType the manager does not map yields a null class, and the unknown-type
            // branch below handles it.
            final Class<? extends Allowance> allowanceClass =
                    typeId == null ? null : mAllowanceManager.getAllowanceType(typeId.asText());
            final JavaType type = allowanceClass != null ? context.constructType(allowanceClass)
                    : typeId == null ? context.handleMissingTypeId(baseType, null, "missing allowanceType")
                    : context.handleUnknownTypeId(baseType, typeId.asText(), null,
                            "no such allowance in the AllowanceManager");
            // The deserializer is registered for Allowance exactly, so reading the concrete
            // subclass uses that subclass's own deserializer and does not come back here. type is
            // null only when Jackson's missing or unknown type handling returns null instead of
            // throwing.
            return type == null ? null : context.readTreeAsValue(node, type);
        }
    }
}
