/*
 * Shows a four-column test screen, one column per serial channel, and acts as the host for the
 * serial delegate. onCreate copies the launch extras into params, builds each column's start
 * button, mark and step log, then creates the delegate, registers this activity for all three
 * callbacks, and calls init before open. The base delegate's open reads the port names from the
 * params that init stores. The delegate drives the screen through start, delieveUiValue, end and
 * net. An upload runs on its own thread and answers its listener back on the main looper.
 */
package com.syrafen.coldchainpad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.PassiveConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the module test on each serial channel: a start button, the steps as coloured lines and a
 * pass/fail mark per channel. The init params are the launch Intent's string extras.
 */
public class MainActivity extends Activity
        implements ISerialDexNetCallback, ISerialDexStatusCallback, ISerialDexUiValueCallback {
    /**
     * Half-intensity green, used both for result lines and for the pass mark.
     */
    private static final int GREEN = Color.rgb(0, 128, 0);
    /** Line colours by level: 0 a fault, 1 a result, 2 a step under way. */
    private static final int[] LEVEL_COLORS = {Color.RED, GREEN, Color.BLUE};

    /**
     * One Gson instance serves both the upload body and the server's reply.
     */
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper so that upload results reach the listener on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This same map is handed to the delegate by init, and upload later reads SERVER_URL from it.
     */
    private final HashMap<String, String> params = new HashMap<>();
    private SerialDexDelegateImpl delegate;
    /**
     * Indexed by channel position 0 to SERIAL_COUNT-1 and left package-visible so that tests can
     * read the widgets.
     */
    final Button[] buttons = new Button[PassiveConst.SERIAL_COUNT];
    final TextView[] marks = new TextView[PassiveConst.SERIAL_COUNT];
    final TextView[] lines = new TextView[PassiveConst.SERIAL_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.addLogAdapter(new AndroidLogAdapter());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Bundle.getString gives null for an extra that is not a String, so such keys are
                // kept with a null value.
                params.put(key, extras.getString(key));
            }
        }
        LinearLayout root = new LinearLayout(this);
        for (int i = 0; i < PassiveConst.SERIAL_COUNT; i++) {
            final int pos = i;
            LinearLayout channel = new LinearLayout(this);
            channel.setOrientation(LinearLayout.VERTICAL);
            buttons[i] = new Button(this);
            buttons[i].setText("开始 " + (i + 1));
            // Buttons stay hidden until the delegate sends a "passive" net request with isShow.
            buttons[i].setVisibility(View.GONE);
            // pos is a per-iteration copy, so each button reports its own channel. The delegate
            // field is read at click time, after onCreate has assigned it.
            buttons[i].setOnClickListener(v -> delegate.manualResult(new Pair<>("passive_start", ""), pos));
            marks[i] = new TextView(this);
            lines[i] = new TextView(this);
            channel.addView(buttons[i]);
            channel.addView(marks[i]);
            channel.addView(lines[i]);
            // Zero width with weight 1 gives every channel an equal share of the row.
            root.addView(channel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        setContentView(root);
        delegate = new SerialDexDelegateImpl();
        delegate.setNetCallback(this);
        delegate.setStatusCallback(this);
        delegate.setUiValueCallback(this);
        // init must come before open, or open would look up the ports in a null map.
        delegate.init(params);
        delegate.open();
    }

    @Override
    protected void onDestroy() {
        delegate.close();
        super.onDestroy();
    }

    @Override
    public void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos) {
        // The inner pair holds the text and its level, and the level indexes LEVEL_COLORS. A level
        // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        SpannableString line = new SpannableString(value.first.first + "\n");
        line.setSpan(new ForegroundColorSpan(LEVEL_COLORS[value.first.second]), 0, line.length(), 0);
        // Lines accumulate until start clears them for the next run.
        lines[pos].append(line);
    }

    @Override
    public void start(int pos) {
        lines[pos].setText("");
        marks[pos].setText("");
    }

    @Override
    public void end(boolean success, int pos) {
        marks[pos].setText(success ? "通过" : "失败");
        marks[pos].setTextColor(success ? GREEN : Color.RED);
    }

    @Override
    public void net(String type, HashMap<String, String> datas, int pos, ISerialDexNetListener listener) {
        switch (type) {
            case "passive":
                // Any non-null isShow value shows the button, so {"isShow":"0"} shows it too. An
                // absent key hides it.
                buttons[pos].setVisibility(datas.get("isShow") != null ? View.VISIBLE : View.GONE);
                break;
            case "broadcast":
                // for the label printer
                Intent intent = new Intent(datas.get("broadcast_action"));
                for (Map.Entry<String, String> entry : datas.entrySet()) {
                    if (!entry.getKey().equals("broadcast_action")) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
                sendBroadcast(intent);
                break;
            case "dtuResultUp2":
                // The whole map goes up as one flat JSON object. Other request types are ignored
                // and their listener is never called.
                upload(gson.toJson(datas), pos, listener);
                break;
        }
    }

    /** POSTs the JSON to the server off the main thread and answers the listener on it. */
    private void upload(String json, int pos, ISerialDexNetListener listener) {
        String url = params.get("SERVER_URL") + "dtuResultUp2";
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Enabling output makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body stream is closed before the reply is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // getInputStream throws IOException for an HTTP error status, so a 4xx or 5xx
                // reply also ends in netError.
                try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    DtuResult result = gson.fromJson(in, DtuResult.class);
                    handler.post(() -> listener.netSuccess(result, pos));
                }
            } catch (IOException e) {
                handler.post(() -> listener.netError(e, pos));
            }
        }).start();
    }
}
