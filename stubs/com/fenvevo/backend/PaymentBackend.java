/*
 * Stand-in for the payment backend (the JSON-RPC API at <url>/api/0.1/<target>) and its transaction gateway (the
 * JSON-RPC endpoints that drive the card reader's EMV commands, e.g. <url>/api/checkout/v0). Those servers command
 * other machines (card schemes, acquirers, the reader in protected mode) and are not rebuilt here. This one keeps one
 * merchant and its payments in memory and computes each reply from the request:
 *   getDetails     the merchant's details, with one checkout preference: the reader chosen when it starts
 *   checkout       (API) a transaction id, the total and the screens of the flow, with the readers allowed for it;
 *                  (gateway) the gateway's id of that transaction, found by the client's transaction id
 *   startEmvFlow   once the reader is in protected mode: ask the reader to wait for a card
 *   readerResponses a card inserted: the EMV commands for the reader (read card data 31, authorize 40 with the amount),
 *                  each answer checked (command | 0x80, status 00, the command's data echoed); once the card has
 *                  answered: the signature screen with the card's number; a failed answer ends the payment
 *   sendSignature  the payment succeeds: its transaction (code, amount, card) and the receipt screen
 *   appSelection   the EMV commands go on with the chosen application; cancelPayment: the payment is cancelled,
 *                  the failure screen
 *   getTransactionStatus the status, with the result screen once final; requestReceipt: accepted
 * Each request needs the merchant's access token. Started with new PaymentBackend(port, accessToken, reader).start();
 * the app reaches it through the system property fenvevo.backend.url set to getUrl(). A method is one line in the
 * constructor, on(path, method, handler), with its path (an API target or a gateway endpoint) and its handler here;
 * a run may add its own with getServer().on(...).
 */
package com.fenvevo.backend;

import com.fenvevo.backend.JsonRpcServer.RpcError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class PaymentBackend {

    public static final String API = "/api/0.1/";
    public static final String GATEWAY_CHECKOUT = "/api/checkout/v0";
    /** The checkout preference of the chip and signature readers (Datecs, on the audio jack). */
    public static final String READER_CHIP_AND_SIGNATURE = "chip";

    static final int STATUS_PENDING = 10;
    static final int STATUS_SUCCESSFUL = 11;
    static final int STATUS_FAILED = 20;

    private static final int ERROR_TOKEN = 2;
    private static final int ERROR_UNKNOWN_TRANSACTION = 1003;
    private static final int CARD_INSERTED = 0;
    private static final byte CMD_READ_CARD_DATA = 0x31;
    private static final byte CMD_AUTHORIZE = 0x40;
    private static final String CURRENCY = "EUR";

    /** One payment: what the checkout asked for and how far the card has come. */
    static class Payment {
        final String mId;
        final String mClientId;
        final BigDecimal mAmount;
        final String mForeignId;
        int mStatus = STATUS_PENDING;
        byte[][] mCommands;
        String mCardNumber;
        String mTxCode;
        String mFailure;

        Payment(String id, String clientId, BigDecimal amount, String foreignId) {
            mId = id;
            mClientId = clientId;
            mAmount = amount;
            mForeignId = foreignId;
        }
    }

    private final JsonRpcServer mServer;
    private final String mAccessToken;
    private final String mReader;
    private final Map<String, Payment> mPayments = new HashMap<>();

    /**
     * @param port        the port to listen on, 0 for any free one
     * @param accessToken the merchant's access token, which every request must carry
     * @param reader      the keyword of the merchant's checkout preference, e.g. {@link #READER_CHIP_AND_SIGNATURE}
     */
    public PaymentBackend(int port, String accessToken, String reader) throws IOException {
        mServer = new JsonRpcServer(port);
        mAccessToken = accessToken;
        mReader = reader;
        on(API + "user", "getDetails", params -> details());
        on(API + "payment", "checkout", this::checkout);
        on(API + "payment", "getTransactionStatus", params -> status(payment(params)));
        on(API + "payment", "requestReceipt", this::receipt);
        on(GATEWAY_CHECKOUT, "checkout", this::gatewayCheckout);
        on(GATEWAY_CHECKOUT, "startEmvFlow", this::startEmvFlow);
        on(GATEWAY_CHECKOUT, "readerResponses", this::readerResponses);
        on(GATEWAY_CHECKOUT, "appSelection", params -> readCard(payment(params)));
        on(GATEWAY_CHECKOUT, "sendSignature", this::signature);
        on(GATEWAY_CHECKOUT, "cancelPayment", params -> end(payment(params), STATUS_FAILED, "Payment cancelled"));
    }

    public JsonRpcServer getServer() {
        return mServer;
    }

    public String getUrl() {
        return mServer.getUrl();
    }

    public PaymentBackend start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop();
    }

    private void on(String path, String method, JsonRpcServer.Handler handler) {
        mServer.on(path, method, params -> {
            if (!mAccessToken.equals(params.optString("accesstoken"))) {
                throw new RpcError(ERROR_TOKEN, "Invalid access token", json("message", "Please log in again.",
                        "endpoint_name", "general"));
            }
            return handler.handle(params);
        });
    }

    private JSONObject details() throws JSONException {
        JSONObject preference = json("id", 1, "title", "Card reader", "keywords", new JSONArray().put(mReader));
        return json("business", json("business_name", "Fenvevo Test Shop", "merchant_code", "MTEST001",
                        "address_line_1", "Main Street 1", "city", "Berlin", "post_code", "10115",
                        "country", json("iso_code", "DE", "en_name", "Germany", "currency", json("code", CURRENCY))),
                "settings", json("checkout_preference_id", 1, "include_vat", false),
                "user", json("email", "shop@example.com", "first_name", "Test", "last_name", "Merchant"),
                "data", json("support_phone", json("formatted", "+49 30 1234567", "unformatted", "+49301234567")),
                "checkout_preferences", new JSONArray().put(preference));
    }

    private JSONObject checkout(JSONObject params) throws JSONException {
        JSONObject affiliate = params.optJSONObject("affiliate");
        String id = String.valueOf(1000 + mPayments.size() + 1);
        Payment payment = new Payment(id, params.optString("client_transaction_id"),
                new BigDecimal(params.getString("amount")),
                affiliate != null ? affiliate.optString("foreign_transaction_id", null) : null);
        mPayments.put(id, payment);
        return json("transaction_id", id, "total", payment.mAmount.movePointRight(2).intValue(),
                "show_screen", "read_card",
                "screens", new JSONArray(Arrays.asList(readCardScreen(), appSelectionScreen(), signatureScreen(null),
                        receiptScreen(), failedScreen("Payment failed"))),
                "readers", readers(),
                "notification_unmatched_reader", json("title", "Reader not supported",
                        "message", "Please use one of the readers of your checkout preference."));
    }

    private JSONObject gatewayCheckout(JSONObject params) throws JSONException, RpcError {
        String clientId = params.optString("client_transaction_id");
        for (Payment payment : mPayments.values()) {
            if (payment.mClientId.equals(clientId) && payment.mStatus == STATUS_PENDING) {
                return json("id", payment.mId);
            }
        }
        throw new RpcError(ERROR_UNKNOWN_TRANSACTION, "No checkout for " + clientId, null);
    }

    private JSONObject startEmvFlow(JSONObject params) throws JSONException, RpcError {
        Payment payment = payment(params);
        JSONObject response = params.getJSONObject("reader").getJSONArray("responses").getJSONObject(0);
        if (!response.optBoolean("is_successful")) {
            return end(payment, STATUS_FAILED, "Card reader error");
        }
        return json("tx_id", payment.mId, "action", "insert_card",
                "reader", json("transaction_message_key", "no_card_inserted"));
    }

    private JSONObject readerResponses(JSONObject params) throws JSONException, RpcError {
        Payment payment = payment(params);
        JSONObject reader = params.getJSONObject("reader");
        if (reader.has("processing_result")) {
            if (reader.getInt("processing_result") != CARD_INSERTED) {
                return json("tx_id", payment.mId, "action", "insert_card",
                        "reader", json("transaction_message_key", "no_card_inserted"));
            }
            return readCard(payment);
        }
        if (payment.mCommands == null) {
            throw new RpcError(ERROR_UNKNOWN_TRANSACTION, "No reader requests of " + payment.mId + " to answer", null);
        }
        JSONArray responses = reader.getJSONArray("responses");
        for (int i = 0; i < payment.mCommands.length; i++) {
            JSONObject response = responses.optJSONObject(i);
            byte[] answer = response != null && response.optBoolean("is_successful")
                    ? Base64.getDecoder().decode(response.getString("response")) : null;
            byte[] command = payment.mCommands[i];
            if (answer == null || answer.length < 2 || answer[0] != (byte) (command[0] | 0x80) || answer[1] != 0) {
                return end(payment, STATUS_FAILED, "The card could not be read");
            }
            byte[] data = Arrays.copyOfRange(answer, 2, answer.length);
            if (command[0] == CMD_READ_CARD_DATA) {
                String track2 = new String(data, StandardCharsets.US_ASCII);
                payment.mCardNumber = track2.substring(track2.indexOf(';') + 1, track2.indexOf('='));
            } else if (!Arrays.equals(data, Arrays.copyOfRange(command, 1, command.length))) {
                return end(payment, STATUS_FAILED, "The card declined the payment");
            }
        }
        if (payment.mCommands[0][0] == CMD_READ_CARD_DATA) {
            byte[] amount = (payment.mAmount.toPlainString() + " " + CURRENCY).getBytes(StandardCharsets.US_ASCII);
            payment.mCommands = new byte[][]{concat(CMD_AUTHORIZE, amount)};
            return sendCommands(payment);
        }
        payment.mCommands = null;
        return json("tx_id", payment.mId, "show_screen", "signature",
                "screens", new JSONArray().put(signatureScreen(payment)));
    }

    /** The card is in (and its application chosen): its data is read first. */
    private JSONObject readCard(Payment payment) throws JSONException {
        payment.mCommands = new byte[][]{{CMD_READ_CARD_DATA}};
        return sendCommands(payment);
    }

    private JSONObject sendCommands(Payment payment) throws JSONException {
        JSONArray requests = new JSONArray();
        for (byte[] command : payment.mCommands) {
            requests.put(Base64.getEncoder().encodeToString(command));
        }
        String messageKey = payment.mCommands[0][0] == CMD_READ_CARD_DATA ? "reading_card" : "authorizing";
        return json("tx_id", payment.mId, "reader", json("requests", requests, "transaction_message_key", messageKey));
    }

    private JSONObject signature(JSONObject params) throws JSONException, RpcError {
        Payment payment = payment(params);
        JSONObject signature = params.optJSONObject("signature");
        JSONArray strokes = signature != null ? signature.optJSONArray("strokes") : null;
        if (payment.mCardNumber == null || payment.mCommands != null || strokes == null || strokes.length() == 0) {
            throw new RpcError(1004, "No signature expected or given", json("message", "Please sign again."));
        }
        payment.mTxCode = "TX" + payment.mId;
        return end(payment, STATUS_SUCCESSFUL, null);
    }

    /** Ends a payment: the reader is stopped and the result screen shown. */
    private JSONObject end(Payment payment, int status, String failure) throws JSONException {
        payment.mStatus = status;
        payment.mFailure = failure;
        payment.mCommands = null;
        return status(payment).put("action", "stop");
    }

    private JSONObject status(Payment payment) throws JSONException {
        JSONObject result = json("tx_id", payment.mId, "status", payment.mStatus);
        if (payment.mStatus == STATUS_SUCCESSFUL) {
            result.put("transaction", transaction(payment)).put("show_screen", "receipt")
                    .put("screens", new JSONArray().put(receiptScreen()));
        } else if (payment.mStatus == STATUS_FAILED) {
            result.put("show_screen", "tx_failed").put("screens", new JSONArray().put(failedScreen(payment.mFailure)));
        }
        return result;
    }

    private JSONObject receipt(JSONObject params) throws JSONException, RpcError {
        for (Payment payment : mPayments.values()) {
            if (params.optString("transaction_code").equals(payment.mTxCode)) {
                return new JSONObject();
            }
        }
        throw new RpcError(ERROR_UNKNOWN_TRANSACTION, "Unknown transaction code", json("message", "Unknown payment."));
    }

    private Payment payment(JSONObject params) throws RpcError {
        Payment payment = mPayments.get(params.optString("tx_id"));
        if (payment == null) {
            throw new RpcError(ERROR_UNKNOWN_TRANSACTION, "Unknown transaction " + params.opt("tx_id"), null);
        }
        return payment;
    }

    private JSONObject transaction(Payment payment) throws JSONException {
        String last4 = payment.mCardNumber.substring(payment.mCardNumber.length() - 4);
        return json("tx_code", payment.mTxCode, "tx_result", true,
                "info", json("transaction_code", payment.mTxCode, "foreign_transaction_id", payment.mForeignId,
                        "merchant_code", "MTEST001", "amount", payment.mAmount.doubleValue(), "currency", CURRENCY,
                        "status", "SUCCESSFUL", "payment_type", "POS", "entry_mode", "CHIP",
                        "card", json("last_4_digits", last4, "type", cardType(payment.mCardNumber))));
    }

    private JSONArray readers() throws JSONException {
        JSONArray readers = new JSONArray();
        if (READER_CHIP_AND_SIGNATURE.equals(mReader)) {
            JSONArray schemes = new JSONArray().put(json("regex", "^4", "api", "txgw"))
                    .put(json("regex", "^5[1-5]", "api", "txgw"));
            JSONObject unmatchedCard = json("title", "Card not accepted", "message", "Please use another card.");
            readers.put(json("description", "DATECS EMV", "api", "txgw", "button_text", "Start payment",
                    "card_schemes", schemes, "notification_unmatched_card", unmatchedCard));
        }
        return readers;
    }

    private static JSONObject readCardScreen() throws JSONException {
        return json("ref", "read_card", "type", "read_card", "title", "Card payment",
                "supp_info", json("transaction_messages", json("no_card_inserted", "Insert the card",
                        "reading_card", "Reading the card", "authorizing", "Authorizing the payment")));
    }

    private static JSONObject appSelectionScreen() throws JSONException {
        return json("ref", "app_select", "type", "app_select", "title", "Choose the card's application",
                "supp_info", json("info_text", "The card has more than one application.",
                        "cancel_button_text", "Cancel"));
    }

    private static JSONObject signatureScreen(Payment payment) throws JSONException {
        JSONObject info = json("signature_screen_type", "signature_credit", "to_business", "Fenvevo Test Shop",
                "legal_text", "I agree to pay the above amount according to my card issuer agreement.",
                "pay_button_text", "Pay");
        if (payment != null) {
            info.put("card_number", payment.mCardNumber.replaceAll(".(?=.{4})", "*"));
        }
        return json("ref", "signature", "type", "signature", "title", "Signature", "supp_info", info);
    }

    private static JSONObject receiptScreen() throws JSONException {
        JSONArray fields = new JSONArray().put(json("ref", "email", "placeholder_text", "E-mail address",
                "keyboard_type", "email")).put(json("ref", "phone", "placeholder_text", "Mobile number",
                "keyboard_type", "phone"));
        return json("ref", "receipt", "type", "receipt", "title", "Payment successful",
                "sections", new JSONArray().put(json("ref", "receipt_input_section", "title", "Send a receipt",
                        "fields", fields)),
                "buttons", new JSONArray().put(json("ref", "send_success_receipt_button", "name", "Send"))
                        .put(json("ref", "skip_receipt_button", "name", "Skip")));
    }

    private static JSONObject failedScreen(String title) throws JSONException {
        return json("ref", "tx_failed", "type", "tx_failed", "title", title,
                "supp_info", json("message_text_1", "The card was not charged."),
                "buttons", new JSONArray().put(json("ref", "dismiss_button", "name", "OK")));
    }

    private static String cardType(String number) {
        return number.startsWith("4") ? "VISA" : number.startsWith("5") ? "MASTERCARD" : "UNKNOWN";
    }

    private static byte[] concat(byte command, byte[] data) {
        byte[] message = new byte[data.length + 1];
        message[0] = command;
        System.arraycopy(data, 0, message, 1, data.length);
        return message;
    }

    private static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }
}
