/*
 * Runs the real loaders through loadInBackground on the test thread against the harness SERVER and
 * checks each operation_status: 0 success, 1 a server error message, 2 no active network, 3 no
 * server answering, 5 a refused token. Loaders and assertions share the session kept by
 * NetworkUtils in the context and the backend URL in the yovoy.api.url system property, which must
 * be put back after any change.
 */
package com.lannenia.yovoy.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.network.loaders.GetClientsLoader;
import com.lannenia.yovoy.network.loaders.GetUserInfoLoader;
import com.lannenia.yovoy.network.loaders.LoginLoader;

import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The operation_status rules every screen rests on, through the real loaders and the backend stand-in.
 */
public class LoaderStatusTest extends AppHarness {

    @Test
    public void loginStoresTheSessionOrReportsTheServerMessage() {
        // A wrong password gives status 1 with the server's message as plain text: the "[" and
        // quote checks reject a raw JSON array or quoted string, and the user stays a guest.
        Bundle wrong = new LoginLoader(context, "ana@example.com", "not-her-password").loadInBackground();
        assertEquals(1, wrong.getInt("operation_status"));
        String message = wrong.getString("error_message_first");
        assertTrue(message.length() > 1 && !message.contains("[") && !message.contains("\""));
        assertTrue(NetworkUtils.isGuest(context));

        // Success stores the session, so the stored user id equals the returned id and
        // GetUserInfoLoader, run next, is authorized without further setup.
        Bundle ok = new LoginLoader(context, "ana@example.com", "secret123").loadInBackground();
        assertEquals(0, ok.getInt("operation_status"));
        assertFalse(NetworkUtils.isGuest(context));
        assertEquals(ok.getLong("id"), NetworkUtils.getUserId(context));

        Bundle info = new GetUserInfoLoader(context).loadInBackground();
        assertEquals(0, info.getInt("operation_status"));
        assertEquals("ana@example.com", info.getString("email"));
    }

    @Test
    public void rejectedTokenIsStatusFive() {
        // A stored user id with a token the server does not accept makes GetUserInfoLoader report
        // 5.
        NetworkUtils.setUserId(1, context);
        NetworkUtils.setAuthorizationToken("0000000000000000000000000000000000000000", context);
        assertEquals(5, new GetUserInfoLoader(context).loadInBackground().getInt("operation_status"));
    }

    @Test
    public void offlineIsStatusTwoAndAnUnreachableServerStatusThree() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes a login and a clients query both report 2; the saved
        // NetworkInfo is restored before the next case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(2, new LoginLoader(context, "ana@example.com", "secret123").loadInBackground().getInt("operation_status"));
        assertEquals(2, new GetClientsLoader(context, 19.4230, -99.1630).loadInBackground().getInt("operation_status"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        int closedPort;
        // Port 0 takes a free port, and closing the socket leaves it with no listener, so the
        // connection is refused and the loader reports 3.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("yovoy.api.url", "http://127.0.0.1:" + closedPort + "/api/v1");
        try {
            assertEquals(3, new LoginLoader(context, "ana@example.com", "secret123").loadInBackground().getInt("operation_status"));
        } finally {
            // Restoring the harness URL keeps later tests off the closed port.
            System.setProperty("yovoy.api.url", SERVER.apiUrl());
        }
    }
}
