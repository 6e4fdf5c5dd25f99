/*
 * Sends backend actions through rpcManager to a test backend and checks where each reply lands.
 * Handlers are registered per request when the action is posted, and the tests poll with runUntil
 * until replies or recorded backend requests appear. One test clears the listeners after posting
 * to show that a reply with no listener is dropped; another sends to a port with nothing listening
 * to get an I/O failure. The class setup adds two handlers on the checkout gateway path: one
 * returns reader requests and a signature screen together, the other echoes back the signature it
 * receives.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionSendSignature;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckToken;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteShelf;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper.RpcEventHandler;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules of the backend client (rpcManager, JsonRpcClient, JsonRpcHttpClient and the HTTP client the app builds)
 * against the backend stand-in: replies go to the handler of their own request, error replies and failed calls reach
 * the caller, an expired token is dropped, and a gateway reply with both reader requests and the signature screen is
 * logged.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest extends ProgramTest {

    /**
     * The backend is shared by all tests, so the two gateway handlers registered here apply to
     * every test in the class.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        // The reply keeps the tx_id from the request and adds one reader request together with the
        // signature screen.
        PaymentBackend backend = ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
        // a faulty gateway: it asks the reader for more and shows the signature screen in one reply
        backend.getServer().on(PaymentBackend.GATEWAY_CHECKOUT, "readerResponses", params -> new JSONObject()
                .put("tx_id", params.getString("tx_id"))
                .put("reader", new JSONObject().put("requests", new JSONArray().put("MQ==")))
                .put("show_screen", "signature"));
        // a gateway that replies with the signature it is sent, as the odd replies of the test below
        backend.getServer().on(PaymentBackend.GATEWAY_CHECKOUT, "sendSignature",
                params -> params.getJSONObject("signature"));
    }

    @Test
    public void repliesGoToTheirOwnRequest() {
        // Every test logs in first, so requests carry a valid access token.
        ProgramHost.logIn();
        List<String> answered = new ArrayList<>();
        for (String name : new String[]{"Coffee", "Tea", "Cakes"}) {
            // Three requests are in flight at once; each handler records its own name next to the
            // name in its reply, so a reply sent to the wrong handler would show as a pair like
            // "Coffee=Tea".
            post(new rpcActionCreateShelf(name),
                    (RpcEventHandler<rpcEventCreateShelf>) event -> answered.add(name + "=" + event.getSelf().getName()));
        }
        mHost.runUntil("the replies", () -> answered.size() == 3);
        // Order is not checked, since the replies may come back in any order.
        assertTrue(answered.toString(), answered.containsAll(List.of("Coffee=Coffee", "Tea=Tea", "Cakes=Cakes")));

        // a request whose listener is gone (as when a payment is cancelled): its reply goes nowhere
        post(new rpcActionCreateShelf("Juice"), event -> answered.add("Juice"));
        // Clears the listeners right after posting, while the request is still in flight.
        rpcManager.Instance().clearResponseListeners();
        // Waits until the backend has received the fourth createShelf, so the request really left
        // the app.
        mHost.runUntil("the request", () -> ProgramHost.backendRequests("createShelf").size() == 4);
        // Then gives the reply 500 ms to arrive; the count must still be 3.
        mHost.runUntil("a while", ProgramHost.deadline(Duration.ofMillis(500)));
        assertEquals(3, answered.size());
    }

    @Test
    public void errorRepliesReachCallerAndExpiredTokenIsDropped() {
        UserModel user = ProgramHost.logIn();
        List<rpcEvent> replies = new ArrayList<>();

        // No shelf 4242 exists on the backend, so this reply is an error.
        post(new rpcActionDeleteShelf(4242), replies::add);
        mHost.runUntil("the error reply", () -> replies.size() == 1);
        // Error 1008 and its message reach the caller, and the user stays logged in.
        assertEquals(1008, replies.get(0).getErrorCode());
        assertEquals("This shelf no longer exists.", replies.get(0).getPrintableErrorMessage());
        assertTrue("another error keeps the token", user.isLoggedIn());

        // A token the backend does not accept, so checkToken answers with error code 2.
        user.APIInformation().setAccessToken("expired-token");
        post(new rpcActionCheckToken(), replies::add);
        mHost.runUntil("the token error", () -> replies.size() == 2);
        assertEquals(2, replies.get(1).getErrorCode());
        assertEquals("Please log in again.", replies.get(1).getPrintableErrorMessage());
        // Error code 2 logs the user out, unlike error 1008 above.
        assertFalse(user.isLoggedIn());
        // this SDK build leaves the login to the calling app
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void failedCallBecomesErrorReplyOfItsRequest() throws Exception {
        UserModel user = ProgramHost.logIn();
        String noServer;
        // Binding to port 0 picks a free port; the socket is closed at the end of the try block,
        // so nothing listens there and the call fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            noServer = "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/api/0.1/";
        }
        rpcAction action = new rpcActionCheckToken();
        // Only this action goes to the dead address; other actions keep the configured base URL.
        action.setBaseUrl(noServer);
        List<rpcEvent> replies = new ArrayList<>();

        post(action, replies::add);
        mHost.runUntil("the error reply", () -> replies.size() == 1);

        assertTrue(replies.get(0).isError());
        assertTrue(replies.get(0).isIOError());
        // The failed call still comes back as a reply matched to its own request through the
        // request's id.
        assertEquals(action.getRpcId(), replies.get(0).getTransactionId());
        // An I/O failure, unlike a token error, leaves the user logged in.
        assertTrue(user.isLoggedIn());
    }

    @Test
    public void gatewayReplyWithReaderRequestsAndSignatureScreenIsLogged() throws Exception {
        ProgramHost.logIn();
        // One reader response for transaction 1001, sent to the checkout gateway, whose handler
        // replies with both reader requests and the signature screen.
        rpcAction action = new rpcActionReaderResponses("1001",
                Collections.singletonList(new ReaderResponse(new byte[]{(byte) 0xB1, 0})));
        EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW);
        List<rpcEventEmvServerResponse> replies = new ArrayList<>();

        post(action, (RpcEventHandler<rpcEventEmvServerResponse>) replies::add);
        // Waits for the log entry first, then for the reply, since both are needed before the
        // checks.
        mHost.runUntil("the log entry", () -> !ProgramHost.backendRequests("log").isEmpty());
        mHost.runUntil("the reply", () -> replies.size() == 1);

        // the caller still gets the whole reply
        assertEquals(List.of("MQ=="), replies.get(0).getReaderRequests());
        assertEquals("signature", replies.get(0).getResultObject().getString("show_screen"));
        String logged = ProgramHost.backendRequests("log").get(0).getString("message");
        assertTrue(logged, logged.startsWith("Received both reader and signature screen in the same response"));
        assertTrue(logged, logged.contains(PaymentBackend.GATEWAY_CHECKOUT) && logged.contains("MQ=="));
        // Exactly one log entry for the one reply.
        assertEquals(1, ProgramHost.backendRequests("log").size());
    }

    @Test
    public void gatewayReplyWithNullOrPlainReaderValuesReachesCaller() throws Exception {
        ProgramHost.logIn();
        // Five shapes of reply, echoed back unchanged by the sendSignature handler: reader null,
        // reader a string, requests null, requests a string, and a requests array with a null
        // show_screen.
        String[] results = {"{\"reader\":null}", "{\"reader\":\"MQ==\"}", "{\"reader\":{\"requests\":null}}",
                "{\"reader\":{\"requests\":\"MQ==\"}}", "{\"reader\":{\"requests\":[\"MQ==\"]},\"show_screen\":null}"};
        List<rpcEvent> replies = new ArrayList<>();

        for (String result : results) {
            rpcAction action = new rpcActionSendSignature("1001", new JSONObject(result));
            EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW);
            post(action, replies::add);
        }
        mHost.runUntil("the replies", () -> replies.size() == results.length);

        for (rpcEvent reply : replies) {
            // None of the five replies is an error; the reply text is shown when one fails.
            assertFalse(reply.getResultString(), reply.isError());
        }
    }

    /**
     * Posts with a reply handler, so each reply goes to this handler only.
     */
    private static void post(rpcAction action, RpcEventHandler<? extends rpcEvent> handler) {
        rpcManager.Instance().postAction(action, handler);
    }
}
