/*
 * Stands in for a Cordova page in Robolectric tests. The constructor builds MainActivity, finds
 * its SystemWebView, sends the gap_init prompt to get the bridge secret, and takes the
 * _cordovaNative bridge. call and callJson send cordova.exec calls with a fresh callback id, then
 * poll retrieveJsMessages every 20 ms until that id's answer arrives or time runs out. take parses
 * the message stream into the answers map, which holds any answer not yet asked for until its own
 * call collects it.
 */
package io.cordova.hellocordova;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * The web page's part: starts MainActivity, opens Cordova's bridge as cordova.js does and calls
 * plugins as cordova.exec does, collecting the callbacks that their threads send later.
 */
public class WebPage {

    /** A callback's result: success or error, and its text. */
    public static class Answer {
        public final boolean success;
        public final String text;

        Answer(boolean success, String text) {
            this.success = success;
            this.text = text;
        }

        @Override
        public String toString() {
            return (success ? "success " : "error ") + text;
        }
    }

    public static final long WAIT_MS = 10000;

    private final SystemWebView webView;
    private final ExposedJsApi bridge;
    /**
     * Returned by gap_init and passed with every bridge call.
     */
    private final int secret;
    /**
     * Answers by callback id; answers for other calls wait here until their own call removes them.
     */
    private final Map<String, Answer> answers = new HashMap<>();
    /**
     * Makes each callback id unique within this page.
     */
    private int callbackCount;

    public WebPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = find(activity.getWindow().getDecorView());
        // The prompt's result is read back directly, so its callback does nothing.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        ((SystemWebChromeClient) shadowOf(webView).getWebChromeClient())
                .onJsPrompt(webView, "https://localhost/", "", "gap_init:0", prompt);
        // The prompt result holds the bridge secret as decimal text.
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** A port on this machine where nothing listens. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Closing the socket on return leaves a port the system just handed out, with no
            // listener.
            return socket.getLocalPort();
        }
    }

    public CordovaWebView cordovaWebView() {
        return webView.getCordovaWebView();
    }

    /** cordova.exec(service, action, args) and its answer, or null when none came in time. */
    public Answer call(String service, String action, Object... args) throws Exception {
        return callJson(service, action, new JSONArray(args).toString(), WAIT_MS);
    }

    public Answer callJson(String service, String action, String jsonArgs, long waitMs) throws Exception {
        // The counter is shared by all services, so the third call on this page, if made to
        // mdsGas, gets the id mdsGas3.
        String callbackId = service + ++callbackCount;
        // exec may already return messages, so they are parsed before the waiting starts.
        take(bridge.exec(secret, service, action, callbackId, jsonArgs));
        long end = System.currentTimeMillis() + waitMs;
        while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            take(bridge.retrieveJsMessages(secret, false));
        }
        // remove keeps the map from growing and gives null when no answer came in time.
        return answers.remove(callbackId);
    }

    /** Repeats a call (bounded) until its answer's text is the one expected; returns the last answer. */
    public Answer callUntil(String expected, String service, String action, Object... args) throws Exception {
        Answer answer;
        // The total wait is bounded by three WAIT_MS, and each try waits a fifth of WAIT_MS, 2000
        // ms.
        long end = System.currentTimeMillis() + 3 * WAIT_MS;
        do {
            answer = callJson(service, action, new JSONArray(args).toString(), WAIT_MS / 5);
        } while ((answer == null || !expected.equals(answer.text)) && System.currentTimeMillis() < end);
        return answer;
    }

    /** Reads "<length> <S|F><keep><status> <callbackId> s<text>" messages, one after another. */
    private void take(String messages) {
        int at = 0;
        while (messages != null && at < messages.length()) {
            int space = messages.indexOf(' ', at);
            // The leading number is the message length: for "12 S01 abc1 sok", space is 2 and end
            // is 15, giving callback abc1 with text "ok".
            int end = space + 1 + Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, end);
            String[] parts = message.split(" ", 3);
            String payload = parts[2];
            // Only the first character decides success, and a payload without the s prefix is kept
            // whole.
            answers.put(parts[1], new Answer(message.charAt(0) == 'S',
                    payload.startsWith("s") ? payload.substring(1) : payload));
            at = end;
        }
    }

    /**
     * Searches the view tree depth-first and returns null when it holds no SystemWebView.
     */
    private static SystemWebView find(View view) {
        if (view instanceof SystemWebView) {
            return (SystemWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SystemWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
