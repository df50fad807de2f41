/*
 * Checks that each connectivity broadcast makes the app log the current network state under the
 * eSchool tag. broadcast sends the change, drains the main looper so the receivers run, and
 * returns the newest log message. The test first expects the connected message with the default
 * network, then sets a disconnected Wi-Fi entry as the active network and expects the disconnected
 * message.
 */
package com.zalmelix.ednforparents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class InternetReceiverTest extends PortalTest {

    /**
     * The host's broadcast reaches the receivers that the manifest registers for it.
     */
    static String broadcast(Application application) {
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Receivers run on the main looper, so without draining it the new log entry would not
        // exist yet.
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("eSchool");
        // Only the last entry counts, so messages from earlier broadcasts don't affect the result;
        // an empty log would throw here.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void logsTheStateOnEachConnectivityChange() {
        Application application = RuntimeEnvironment.getApplication();
        assertEquals("Internet Connected", broadcast(application));

        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("Internet Disconnected", broadcast(application));
    }
}
