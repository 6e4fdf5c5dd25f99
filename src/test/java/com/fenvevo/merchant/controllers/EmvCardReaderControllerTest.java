/*
 * Drives EmvCardReaderController through its transaction state machine, with the test registered
 * on the CoreState bus in place of the payment and checkout-flow controllers, so every posted
 * event ends up in mPosted. Each test starts a transaction. It plays the backend by taking the
 * last posted request event and calling its handler with a built RPC reply, and it plays the
 * reader by posting reader events on the bus. The checks read the FSM state name, the status of
 * the last CompleteTransactionEvent and the reason of the last SendCancelPaymentEvent. After each
 * test, close resets the shared singletons so the next test builds a fresh controller.
 */
package com.fenvevo.merchant.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.PaymentEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendReaderResponseEvent;
import com.fenvevo.merchant.events.SendStartEmvFlowEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import toothpick.Toothpick;

/**
 * The EMV state machine of a transaction with the Datecs EMV reader on its error, cancel and unplug transitions. The
 * payment requests the controller posts are kept here (no backend answers them); the test answers with their
 * handlers, as the request thread does.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvCardReaderControllerTest {

    /**
     * Shared by every test of the class; its URL goes into a system property so app traffic other
     * than the payment requests reaches it.
     */
    private static PaymentBackend sBackend;
    /**
     * Every event posted on the bus while the test is registered, oldest first; the copy-on-write
     * list lets last() and count() iterate over a snapshot while posts may still add to it.
     */
    private final List<Object> mPosted = new CopyOnWriteArrayList<>();
    private EmvCardReaderController mController;

    @BeforeClass
    public static void startBackend() throws Exception {
        // anything the app sends besides the payment requests (e.g. logs) goes to the stand-in
        sBackend = new PaymentBackend(0, "token", PaymentBackend.READER_CHIP_AND_SIGNATURE).start();
        System.setProperty(EnvironmentUtil.BACKEND_URL_PROPERTY, sBackend.getUrl());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
        System.clearProperty(EnvironmentUtil.BACKEND_URL_PROPERTY);
    }

    @Before
    public void setUp() {
        // With these two controllers off the bus, their reactions to the controller's events do
        // not run, and the test's own replies decide each step.
        CoreState.getBus().unregister(CoreState.Instance().getPaymentController());
        CoreState.getBus().unregister(CoreState.Instance().getCheckoutFlowController());
        CoreState.getBus().register(this);
        mController = CoreState.Instance().get(EmvCardReaderController.class);
        startTransaction();
    }

    private void startTransaction() {
        ReaderLibManager readerLibManager = CoreState.Instance().get(ReaderLibManager.class);
        // Each call starts a new transaction with a new reader device; the controller then posts a
        // SendCheckoutRequestEvent, which the tests fetch with last().
        mController.startNewTransaction(new DatecsEmvChipReaderDevice(CardReaderManager.getInstance()),
                readerLibManager, Collections.<String, String>emptyMap());
    }

    /**
     * Taking Object makes EventBus deliver every posted event here, whatever its type.
     */
    @Subscribe
    public void onPosted(Object event) {
        mPosted.add(event);
    }

    @Test
    public void serverErrorsEndTheTransactionWithTheirStatus() throws Exception {
        // Each row pairs an RPC error body with the status the transaction must end with; for
        // example, code -32000 with isIOException true must end as SERVER_CONNECTION_LOST.
        Object[][] errors = {{"{code: -32000, message: 'reset', isIOException: true}",
                TransactionStatus.SERVER_CONNECTION_LOST},
                {"{code: 1006, message: 'Duplicate'}", TransactionStatus.FAILED},
                {"{code: 1004, message: 'Unexpected'}", TransactionStatus.UNEXPECTED_RESPONSE}};
        for (Object[] error : errors) {
            // A new transaction for each row, so the checkout request found next belongs to this
            // row and not to the previous row's ended transaction.
            startTransaction();
            SendCheckoutRequestEvent checkout = last(SendCheckoutRequestEvent.class);
            // The error body is wrapped as {error: ...}, the shape of a failed RPC reply.
            rpcEvent reply = new rpcEventCheckout(new JSONObject("{error: " + error[0] + "}"));
            checkout.getHandler().onEvent(reply);

            assertState("ExitEmv");
            assertEquals(error[1], last(CompleteTransactionEvent.class).getStatus());
            assertFalse(mController.isTransactionRunning());
            // a late answer of the ended transaction changes nothing
            int posted = mPosted.size();
            // The same reply is delivered again; if nothing new is posted, the ended transaction
            // ignored it.
            checkout.getHandler().onEvent(reply);
            assertEquals(posted, mPosted.size());
        }
    }

    @Test
    public void readerLostDuringTheTransactionIsCancelledWithTheBackend() throws Exception {
        waitingForTheReader();
        // The reader already returned one answer before failing; the cancel must carry that answer
        // to the backend.
        List<ReaderResponse> answered = Collections.singletonList(new ReaderResponse(new byte[]{(byte) 0xB1, 0}));

        CoreState.getBus().post(new CardReaderErrorEvent(new ChipSigReaderError(1), false, answered));

        SendCancelPaymentEvent cancel = last(SendCancelPaymentEvent.class);
        assertEquals(EmvCancelReason.READER_NOT_RESPOND, cancel.getReason());
        assertEquals(answered, cancel.getReaderResponses());
        // Sending the cancel does not end the transaction; it waits for the backend's answer to
        // the cancel.
        assertState("WaitForServerResponse");
        reply(cancel, "{tx_id: '1001', status: 20, action: 'stop', screens: [{ref: 'tx_failed'}]}");
        assertState("ExitEmv");
        // Although the backend's answer is a plain stop, the end status is READER_ERROR because
        // the reader failure caused the cancel.
        assertEquals(TransactionStatus.READER_ERROR, last(CompleteTransactionEvent.class).getStatus());

        // the reader unplugged while the transaction waits for the backend
        startTransaction();
        checkedOut();
        CoreState.getBus().post(new ProtectedModeEnteredEvent(new ReaderResponse(new byte[10])));
        // The checkout was answered and protected mode was entered, so the transaction now waits
        // for the backend's start-EMV answer.
        assertState("WaitForServerResponse");

        // An unplug event with false, which the test expects to turn into a READER_UNPLUGGED
        // cancel.
        CoreState.getBus().post(new CardReaderHotPluggedEvent(false));

        assertEquals(EmvCancelReason.READER_UNPLUGGED, last(SendCancelPaymentEvent.class).getReason());
        assertState("WaitForServerResponse");
    }

    @Test
    public void cancelWaitsForTheReadersAnswerUnlessTheMerchantLeaves() throws Exception {
        waitingForTheReader();

        // A user cancel while the reader is working sends nothing yet; the cancel waits for the
        // reader's answer.
        mController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_BY_USER);
        assertEquals(0, count(SendCancelPaymentEvent.class));
        CoreState.getBus().post(new CardReaderResponseEvent(
                Collections.singletonList(new ReaderResponse(new byte[]{(byte) 0xB1, 0}))));

        // The reader's answer triggers the deferred cancel, and the answer itself is not forwarded
        // to the backend.
        assertEquals(EmvCancelReason.CANCELLATION_BY_USER, last(SendCancelPaymentEvent.class).getReason());
        assertEquals(0, count(SendReaderResponseEvent.class));
        reply(last(SendCancelPaymentEvent.class), "{tx_id: '1001', status: 20, action: 'stop'}");
        assertEquals(TransactionStatus.CANCELLED_IN_APP, last(CompleteTransactionEvent.class).getStatus());
        assertFalse(mController.isTransactionRunning());

        // leaving the app cancels at once: the failure shows, the backend is told without waiting for the reader
        startTransaction();
        waitingForTheReader();
        // A cancel for going to the background does not wait: it completes the transaction and
        // tells the backend at once, then waits only for the backend's reply.
        mController.cancelTransactionByUser(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND);
        assertEquals(TransactionStatus.CANCELLED_IN_APP, last(CompleteTransactionEvent.class).getStatus());
        assertEquals(EmvCancelReason.CANCELLATION_APP_IN_BACKGROUND, last(SendCancelPaymentEvent.class).getReason());
        assertState("WaitForServerResponse");
    }

    /** The gateway checked the transaction out: the reader is asked to enter protected mode. */
    private void checkedOut() throws Exception {
        // The id '1001' is the transaction id that the later replies repeat as tx_id.
        last(SendCheckoutRequestEvent.class).getHandler().onEvent(
                new rpcEventCheckout(new JSONObject("{result: {id: '1001'}}")));
    }

    /** The gateway's first command went to the reader, whose answer the transaction waits for. */
    private void waitingForTheReader() throws Exception {
        checkedOut();
        CoreState.getBus().post(new ProtectedModeEnteredEvent(new ReaderResponse(new byte[10])));
        // The start-EMV answer holds one reader request; the controller passes it to the reader
        // and waits for the reader's answer.
        reply(last(SendStartEmvFlowEvent.class), "{tx_id: '1001', reader: {requests: ['MQ==']}}");
        assertState("WaitForReaderResponse");
    }

    private static void reply(PaymentEvent request, String result) throws Exception {
        // Wraps the body as {result: ...} and calls the request's handler directly, as the request
        // thread would on a successful answer.
        request.getHandler().onEvent(new rpcEventEmvServerResponse(new JSONObject("{result: " + result + "}")));
    }

    private void assertState(String state) {
        // State names are qualified by the machine, so "ExitEmv" is compared as
        // "TransactionFSM.ExitEmv"; mFsm is read directly from the controller.
        assertEquals("TransactionFSM." + state, mController.mFsm.getState().getName());
    }

    private <T> T last(Class<T> type) {
        // Scans from the newest event, so the most recent event of the type wins; if no such event
        // was posted, the AssertionError fails the test.
        for (int i = mPosted.size() - 1; i >= 0; i--) {
            if (type.isInstance(mPosted.get(i))) {
                return type.cast(mPosted.get(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " posted");
    }

    private int count(Class<?> type) {
        int count = 0;
        for (Object event : mPosted) {
            count += type.isInstance(event) ? 1 : 0;
        }
        return count;
    }

    @After
    public void close() {
        // Clears the singletons and the Toothpick scopes so the next test's CoreState and
        // controller start with no leftover transaction.
        ReaderLibManager.destroy();
        rpcManager.reset();
        OrderModel.reset();
        Toothpick.reset();
    }
}
