package com.amazon.adep.nimh.device.management.arcus;

import static org.junit.Assert.assertEquals;

import com.amazon.adep.AppTestCase;

import org.junit.Test;

public class ArcusConfigTest extends AppTestCase {
    @Test
    public void preProductionSwitch_choosesTheAppConfigurationId() {
        ArcusConfig.setEnablePreProdArcusConfig(false, app);
        assertEquals("<PROD_ARCUS_APP_CONFIG_ID>", ArcusConfig.getAppConfigurationID(app));
        ArcusConfig.setEnablePreProdArcusConfig(true, app);
        assertEquals("<PRE_PROD_ARCUS_APP_CONFIG_ID>", ArcusConfig.getAppConfigurationID(app));
    }
}
