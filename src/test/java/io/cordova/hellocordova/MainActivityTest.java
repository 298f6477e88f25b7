/*
 * Starts the app through WebPage and checks that each of the nine service names resolves to the
 * plugin class cordova.plugin.<service>.<service>.
 */
package io.cordova.hellocordova;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndResolvesEachServiceToItsPlugin() {
        // getPlugin creates a plugin on first request, so this also checks that each one can be
        // built.
        PluginManager plugins = new WebPage().cordovaWebView().getPluginManager();
        for (String service : new String[] {"analizadorCapelec", "analizadorSensor", "captadorBrainBee",
                "captadorCapelec", "mdsGas", "mdsGasReset", "opacimetroCapelec", "opacimetroSensor", "restart"}) {
            assertEquals("cordova.plugin." + service + "." + service,
                    plugins.getPlugin(service).getClass().getName());
        }
    }
}
