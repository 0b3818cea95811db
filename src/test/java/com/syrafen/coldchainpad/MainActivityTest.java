/*
 * Runs MainActivity under Robolectric against python scripts run as child processes. Each module
 * script is configured by a JSON file and prints one line per event; the first line expected is
 * "ready", and after that the names of the commands it receives. launch points every SERIAL_PORT_i
 * at folder/port<i>, where a module for channel i listens. Tests drive the main looper's clock by
 * hand, with await for conditions and idleFor for timed steps.
 */
package com.syrafen.coldchainpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the activity on modules and a server from stubs/, each channel's port a module's pty. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Module info spliced into configs; its values reappear in the shown lines, the print
     * broadcast and the upload.
     */
    private static final String INFO = "\"info\": {\"Bluetooth_Mac\": \"A4:C1\", \"Gsm_Imei\": \"8600\", \"Mcu_Ver\": \"1.0\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Process> processes = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void stop() {
        // Child processes are killed after each test; the activity is only destroyed where a test
        // does it.
        processes.forEach(Process::destroy);
    }

    /** Starts a stand-in; what it prints is gathered in the list. */
    private List<String> start(String... command) throws IOException {
        // The script's stderr goes to the test output, so its errors stay visible.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        processes.add(process);
        // Thread-safe, because the reader thread appends while the test thread reads.
        List<String> printed = new CopyOnWriteArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Daemon, so a script that never closes its output cannot keep the JVM alive.
        Thread thread = new Thread(() -> reader.lines().forEach(printed::add));
        thread.setDaemon(true);
        thread.start();
        // Returns only after the first printed line, so a module has its port ready before the
        // activity opens it.
        await(() -> !printed.isEmpty());
        return printed;
    }

    /** A module on channel pos's port; the config is JSON members beside the port. */
    private List<String> module(int pos, String config) throws IOException {
        File file = folder.newFile();
        String port = new File(folder.getRoot(), "port" + pos).getPath();
        // config is spliced in after the port member and must begin with a comma: ", \"keys\":
        // [1]" gives {"port": "...", "keys": [1]}.
        Files.writeString(file.toPath(), "{\"port\": \"" + port + "\"" + config + "}");
        return start("python3", "stubs/module.py", file.getPath());
    }

    private static int freePort() throws IOException {
        // Binding port 0 picks a free port, and closing the socket releases it;
        // refusedUploadShowsTheFault relies on nothing listening there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void launch(String keyCount, String serverUrl) {
        Intent intent = new Intent().putExtra("KEY_COUNT", keyCount).putExtra("SERVER_URL", serverUrl)
                .putExtra("Bluetooth_Mac", "蓝牙MAC");
        for (int i = 0; i < 4; i++) {
            intent.putExtra("SERIAL_PORT_" + i, new File(folder.getRoot(), "port" + i).getPath());
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is wall-clock time, but the looper clock gains 10 ms per pass without
            // sleeping, so simulated time can run far past 10 seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String lines(int pos) {
        return activity.lines[pos].getText().toString();
    }

    private boolean shown(int pos) {
        return activity.buttons[pos].getVisibility() == View.VISIBLE;
    }

    @Test
    public void startConnectsAndANakWithoutKeysAsksForInfo() throws IOException {
        List<String> module = module(0, "");
        launch("0", "http://localhost/");
        for (int i = 0; i < 4; i++) {
            // All four buttons are shown right after launch, before any run starts.
            assertTrue(shown(i));
        }
        activity.buttons[0].performClick();
        await(() -> module.contains("info"));
        // With KEY_COUNT "0" the module receives a connect (its "ack" frame) and then the info
        // request, with no key step between.
        assertEquals(List.of("ready", "ack", "info"), module);
        assertEquals("串口通信正常\n", lines(0));
        // The button stays hidden while the channel is still running.
        assertFalse(shown(0));
    }

    @Test
    public void passedKeyCheckAsksForInfoWhichIsShownPrintedAndQueried() throws IOException {
        // The module reports keys 2 and 1, which satisfies KEY_COUNT "2".
        List<String> module = module(0, ", \"keys\": [2, 1], " + INFO);
        launch("2", "http://localhost/");
        activity.buttons[0].performClick();
        await(() -> module.contains("query"));
        assertTrue(lines(0), lines(0).contains("按键校验通过\n正在获取模块信息\n"));
        assertTrue(lines(0), lines(0).contains("蓝牙MAC:A4:C1\n"));
        assertTrue(lines(0), lines(0).contains("Gsm_Imei:8600\n"));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Exactly one print broadcast is sent, with the module's Bluetooth_Mac carried as the
        // "imei" extra.
        assertEquals(1, broadcasts.size());
        assertEquals("com.syrafen.coldchain.selfdevelopedtc.print", broadcasts.get(0).getAction());
        assertEquals("A4:C1", broadcasts.get(0).getStringExtra("imei"));
    }

    @Test
    public void missingKeyFailsThirtyTicksAfterTheLatestNak() throws IOException {
        // Only key 1 of the two required is reported, so the key check must eventually fail.
        List<String> module = module(0, ", \"keys\": [1]");
        launch("2", "http://localhost/");
        activity.buttons[0].performClick();
        await(() -> lines(0).contains("按键"));
        idleFor(20);
        // A marker in the log; its disappearance shows that the nak restarted the run and cleared
        // the lines.
        activity.lines[0].append("before the nak");
        // Writing a JSON line to the module's stdin makes it emit that frame on the port.
        OutputStream in = processes.get(0).getOutputStream();
        in.write("{\"cmd\": \"nak\", \"msgId\": 0}\n".getBytes(StandardCharsets.UTF_8));
        in.flush();
        await(() -> !lines(0).contains("before the nak"));
        // 20 s before the nak plus 29 s after it is still no failure, so the countdown restarted
        // at the nak. One more second reaches 30 s and fails.
        idleFor(29);
        assertFalse(lines(0).contains("按键校验失败"));
        assertFalse(shown(0));
        idleFor(1);
        assertTrue(lines(0).contains("按键校验失败"));
        assertTrue(shown(0));
        // After a failed key check the info request is never sent.
        assertFalse(module.contains("info"));
    }

    @Test
    public void closeStopsPendingKeyTicks() throws IOException {
        module(0, "");
        launch("1", "http://localhost/");
        activity.buttons[0].performClick();
        await(() -> lines(0).contains("按键"));
        // Running the lifecycle through destroy triggers onDestroy, which closes the delegate.
        controller.pause().stop().destroy();
        idleFor(31);
        // 31 s is past the 30 s timeout, so a failure line here would mean a tick outlived close.
        assertFalse(lines(0).contains("按键校验失败"));
    }

    @Test
    public void queryIsUploadedOnceAndTheReplyShown() throws IOException {
        int port = freePort();
        // The server script starts first, so processes index 0 is the server and index 1 is
        // channel 0's module.
        List<String> server = start("python3", "stubs/server.py", String.valueOf(port));
        List<String> module = module(0, ", " + INFO + ", \"query\": {\"GPO_Fan\": \"1\"}");
        // An empty GPO_Fan makes channel 1's upload fail, and its reason names that field.
        module(1, ", " + INFO + ", \"query\": {\"GPO_Fan\": \"\"}");
        launch("0", "http://127.0.0.1:" + port + "/");
        activity.buttons[0].performClick();
        activity.buttons[1].performClick();
        await(() -> activity.marks[0].length() > 0 && activity.marks[1].length() > 0);
        assertTrue(lines(0), lines(0).endsWith("开始上报服务器\n上报成功\n"));
        assertEquals("通过", activity.marks[0].getText().toString());
        assertTrue(lines(1), lines(1).endsWith("上报失败\n失败原因:GPO_Fan  \n"));
        assertEquals("失败", activity.marks[1].getText().toString());
        assertTrue(shown(0) && shown(1));
        // The server prints each upload body; channel 0's is the one carrying GPO_Fan "1".
        String json = server.stream().filter(line -> line.contains("\"GPO_Fan\": \"1\"")).findFirst().get();
        Map<?, ?> upload = new Gson().fromJson(json, Map.class);
        assertEquals("0", upload.get("KEY_COUNT"));
        assertEquals("A4:C1", upload.get("Bluetooth_Mac"));
        // The upload carries Gsm_Imei as MAC and Mcu_Ver as VERSION.
        assertEquals("8600", upload.get("MAC"));
        assertEquals("1.0", upload.get("VERSION"));

        // a second query, then an info frame whose query request shows that both were handled
        OutputStream in = processes.get(1).getOutputStream();
        in.write("{\"cmd\": \"query\", \"params\": {}}\n{\"cmd\": \"info\", \"params\": {}}\n".getBytes(StandardCharsets.UTF_8));
        in.flush();
        await(() -> Collections.frequency(module, "query") == 2);
        // A single "开始上报服务器" line means the second query started no second upload.
        assertEquals(lines(0).indexOf("开始上报服务器"), lines(0).lastIndexOf("开始上报服务器"));
    }

    @Test
    public void refusedUploadShowsTheFault() throws IOException {
        module(0, ", " + INFO + ", \"query\": {}");
        // Nothing listens on the freed port, so the connection is refused and reaches netError.
        launch("0", "http://127.0.0.1:" + freePort() + "/");
        activity.buttons[0].performClick();
        await(() -> activity.marks[0].length() > 0);
        // The fault line is "上报失败 " followed by the exception text, which includes "refused".
        assertTrue(lines(0), lines(0).contains("上报失败 "));
        assertTrue(lines(0), lines(0).contains("refused"));
        assertEquals("失败", activity.marks[0].getText().toString());
        assertTrue(shown(0));
    }
}
