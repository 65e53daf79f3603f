/*
 * Checks that ArcusConfig's saved pre-production switch chooses between the production and
 * pre-production app configuration IDs. It also checks that the choice is read back from storage
 * once the cached static is cleared.
 */
package com.amazon.adep.nimh.device.management.arcus;

import static org.junit.Assert.assertEquals;

import com.amazon.adep.AppTestCase;
import com.amazon.adep.Device;

import org.junit.Test;

public class ArcusConfigTest extends AppTestCase {
    @Test
    public void preProductionSwitch_choosesTheAppConfigurationId() throws Exception {
        ArcusConfig.setEnablePreProdArcusConfig(false, app);
        // A new process loads the saved switch.
        Device.setStatic(ArcusConfig.class, "enablePreProdArcusConfig", null);
        assertEquals("<PROD_ARCUS_APP_CONFIG_ID>", ArcusConfig.getAppConfigurationID(app));
        // Turning the switch on changes the ID at once, with no reload.
        ArcusConfig.setEnablePreProdArcusConfig(true, app);
        assertEquals("<PRE_PROD_ARCUS_APP_CONFIG_ID>", ArcusConfig.getAppConfigurationID(app));
    }
}
