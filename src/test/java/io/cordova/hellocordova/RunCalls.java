package io.cordova.hellocordova;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (left out of the test run): starts the app and makes the calls listed in the
 * file named by -Dcalls, one a line as "<service> <action> <JSON array of args>".
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {

    @Test
    public void run() throws Exception {
        WebPage page = new WebPage();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // At most three parts, so the JSON array of arguments may hold spaces.
            String[] call = line.trim().split("\\s+", 3);
            // Blank lines and lines with only a service are skipped.
            if (call.length < 2) {
                continue;
            }
            // A line without arguments calls with an empty array.
            WebPage.Answer answer = page.callJson(call[0], call[1], call.length > 2 ? call[2] : "[]", WebPage.WAIT_MS);
            System.out.println(call[0] + " " + call[1] + ": " + (answer == null ? "no answer in time" : answer));
        }
    }
}
