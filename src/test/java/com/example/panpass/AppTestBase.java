package com.example.panpass;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.example.panpass.base.GVariables;
import com.example.panpass.db.model.StoreInfo;
import com.example.panpass.util.WcfNetUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import webapi.WebApiServer;

/** Signs in as the login screen would, and points the app at the web API's stand-in, started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String USER = "clerk01";
    protected static final String AGENCY = "门店一";
    protected static final String STORE = "ST001";

    private HttpServer server;

    @Before
    public void signInAndStartServer() throws Exception {
        GVariables g = GVariables.getInstance();
        g.mSessionId = "session-1";
        g.mStoreId = STORE;
        g.mUserSN = USER;
        g.AgencyId = AGENCY;
        g.setCodelist3(new ArrayList<String>());
        if (usesStandIn()) {
            server = WebApiServer.start(0);
            System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    /** Whether the test starts its own web API stand-in, in place of the server.url it was given. */
    protected boolean usesStandIn() {
        return true;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Points the app at a port where nothing listens. */
    protected static void serverDown() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("server.url", "http://127.0.0.1:" + port);
    }

    /** Calls the web API as another device of the store would, e.g. to take codes into stock beforehand. */
    protected static JSONObject call(String name, JSONObject parameters) throws Exception {
        parameters.put("SessionId", "session-1").put("StoreId", STORE);
        String url = "https://203.0.113.10:8080/AppWebApi.svc/webapi/ST/" + name + ".do";
        return new JSONObject(WcfNetUtil.mpost(url, new JSONObject().put("parameters", parameters.toString()).toString()));
    }

    protected static JSONArray codes(String... codes) throws Exception {
        JSONArray data = new JSONArray();
        for (String code : codes) {
            data.put(new JSONObject().put("GoodsCode", code));
        }
        return data;
    }

    protected static void stockIn(String... codes) throws Exception {
        call("StockAdd", new JSONObject().put("Data", codes(codes)));
    }

    /** Saves a scanned code as the scanning screens do. */
    protected static void saveCode(String code, String gurid, String time) {
        StoreInfo info = new StoreInfo();
        info.code = code;
        info.gurid = gurid;
        info.username = USER;
        info.storename = AGENCY;
        info.create_time = time;
        info.save();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the screen to start another activity, and returns its intent. */
    protected static Intent waitForStart(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Waits for an alert (not a progress dialog) to show, and returns it. */
    protected static AlertDialog waitForAlert() throws Exception {
        final List<AlertDialog> alerts = new ArrayList<AlertDialog>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                        alerts.add((AlertDialog) dialog);
                    }
                }
                return !alerts.isEmpty();
            }
        });
        return alerts.get(alerts.size() - 1);
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
