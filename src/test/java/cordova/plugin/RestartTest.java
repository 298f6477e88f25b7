/*
 * Checks that the restart plugin's ejecutar schedules MainActivity to launch after the given delay
 * and then attempts to end the process. A security manager turns the exit into an exception so the
 * test JVM keeps running. Robolectric's shadow alarm manager exposes the scheduled alarm for the
 * checks.
 */
package cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import io.cordova.hellocordova.MainActivity;
import io.cordova.hellocordova.WebPage;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    /** Lets everything but the process exit, which the test JVM has to survive. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Throwing here stops the exit call from ending the JVM.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void ejecutarSchedulesTheLaunchIntentAndEndsTheProcess() throws Exception {
        WebPage page = new WebPage();
        long before = System.currentTimeMillis();
        WebPage.Answer answer;
        System.setSecurityManager(new NoExit());
        try {
            answer = page.call("restart", "ejecutar", 200);
        } finally {
            // The security manager is removed in finally, so later tests run without it even when
            // call throws.
            System.setSecurityManager(null);
        }
        long after = System.currentTimeMillis();

        assertEquals("success OK", answer.toString());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        // The trigger time must fall at least 200 ms after the call began and no later than the
        // moment it returned.
        assertTrue(alarm.triggerAtTime >= before + 200 && alarm.triggerAtTime <= after);
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
