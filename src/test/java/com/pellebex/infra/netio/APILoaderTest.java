/*
 * Drives a DataRequest for the password policy against a local MockWebServer and checks what
 * reaches the ResponseCallback when the server answers with an error. The @Before step points the
 * app's server URL preference at the mock server and drops the cached Retrofit, so the next
 * request is built against the new URL. Each test queues one response, calls request(), and waits
 * until either callback field is set. A 500 reaches onFailure as the inner Message text of its
 * body, and a 401 reaches it as the status line's reason phrase.
 */
package com.pellebex.infra.netio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pellebex.TestBackend;
import com.pellebex.core.constants.AppConstants;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.response.PasswordPolicyResponseModel;
import com.pellebex.infra.prefs.PrefsConfig;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a failed call reaches the caller: through APILoader as an ErrorResponseModel, then onFailure. */
@RunWith(RobolectricTestRunner.class)
public class APILoaderTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Written by the callbacks and read by the await condition; volatile so a write made on
     * another thread is seen by the polling side.
     */
    private volatile String failure;
    private volatile PasswordPolicyResponseModel success;

    @Before
    public void pointAppAtServer() throws IOException {
        // Retrofit's host platform is fixed by TestBackend's first load (main-thread answers, as
        // on a device), before this test builds the first Retrofit of the sandbox.
        TestBackend.server();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The base URL is read from this preference, so it has to be set before Retrofit is built
        // again.
        new PrefsConfig().setString(AppConstants.SERVER_URL, server.url("/").toString());
        // Drops the Retrofit the app has cached so that the next DataRequest is built with the URL
        // set just above.
        DataRequest.Companion.clearRetrofit();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void serverErrorBodyGivesItsMessage() {
        // The text sits under Message.Message in the body, and the test expects that inner string,
        // not the raw JSON.
        server.enqueue(new MockResponse().setResponseCode(500)
                .setBody("{\"Message\":{\"Message\":\"The session has expired.\",\"MessageType\":2}}"));

        request();

        assertEquals("The session has expired.", failure);
        assertNull(success);
    }

    @Test
    public void otherFailedCodeGivesReasonPhraseNotBody() {
        // setStatus replaces the whole status line, so the reason phrase is "Unauthorized"; the
        // body carries different text to show it is not what reaches onFailure.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 401 Unauthorized")
                .setBody("{\"Message\":{\"Message\":\"not read\",\"MessageType\":2}}"));

        request();

        assertEquals("Unauthorized", failure);
        assertNull(success);
    }

    private void request() {
        new DataRequest<PasswordPolicyResponseModel>(RuntimeEnvironment.getApplication(),
                DataRequest.RequestType.GET_PASSWORD_POLICY, null, new ResponseCallback<PasswordPolicyResponseModel>() {
            @Override
            public void onSuccess(PasswordPolicyResponseModel data) {
                success = data;
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                failure = message;
            }
        });
        // Either a success or a failure ends the wait, and the assertions that follow tell which
        // one arrived.
        TestBackend.await(() -> failure != null || success != null);
    }
}
