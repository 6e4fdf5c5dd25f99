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
 *                  (the card's applications to choose from first, for a card of a range with two of them)
 *   appSelection   the EMV commands go on with the chosen application (select it 32, authorize); cancelPayment: the
 *                  payment is cancelled for the app's reason, the failure screen (the reason's) with it
 *   getTransactionStatus the status, with the result screen once final; asked while the payment waits for the app's
 *                  next step, the app lost that step: the gateway stops the payment, pending until that is done
 *                  (REVERSAL), then failed; requestReceipt: accepted
 *   PIN+ gateway   deviceInfo: the reader's plain commands (card status, wait for card, texts, enter the protected
 *                  session) and the screens of its notifications (PIN entry); readerResponses: with the card in and
 *                  the session's key serial number, the protected commands (start the EMV transaction 04 01 with
 *                  the amount, PIN entry 05 01), each answer checked (command echoed, status 0000): the payment
 *                  succeeds (without signature), and the reader leaves the session (02 02)
 *   checkout (API) refuses an amount below MIN_AMOUNT
 *   checkout       (e-commerce reader gateway) the card a chip and signature reader read (its track 2 data) is
 *                  checked (readable, not expired, the checkout's amount): the signature screen, else the failure;
 *                  sendSignature, cancelPayment and getTransactionStatus as on the checkout gateway
 *   merchantTutorialUpdate the merchant's switch on the tutorial page (setTutorialPending(true)), which the API
 *                  checkout shows first while pending; the checkout also names the merchant's last successful payment
 *   updateDetails  the merchant's settings changed, the reply is the merchant's details; checkToken: the token holds
 *   catalog        shelves and products kept in memory: create, update and delete them (ids given here), and
 *                  addProductPicture (a JPEG) gives the product an image URL
 *   log            a log entry (level error or info, with a message) accepted
 *   getFirmwareUpdateInfo (reader firmware API) whether the reader's firmware is older than the release set with
 *                  setFirmwareRelease(...), with the URLs of the release's image and signature, which it serves as
 *                  files: the image starts with the 4 bytes of its version, its signature is the image's SHA-256
 *                  digest; it also serves the file of the audio cable's link speed configurations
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentBackend {

    public static final String API = "/api/0.1/";
    public static final String GATEWAY_CHECKOUT = "/api/checkout/v0";
    public static final String GATEWAY_ECOM_READER = "/api/payment/ecom-reader/v0";
    public static final String GATEWAY_PINPLUS = "/api/payment/pinplus/v0";
    private static final String TUTORIAL_PAGE = "/tutorial/card-payment.html";
    private static final String TUTORIAL_SWITCH = "hide_tutorial";
    private static final Pattern TRACK2 = Pattern.compile(";(\\d{12,19})=(\\d{2})(\\d{2})\\?");
    public static final String GATEWAY_READER_FIRMWARE = "/api/reader/firmware/v0";
    /** The link speed configurations for PIN+ readers on the audio cable, one for every phone here. */
    public static final String SPEED_CONFIGURATION = "/man/speed_configuration-android.json";
    private static final String FIRMWARE_IMAGE = "/firmware/pinplus.bin";
    private static final String FIRMWARE_SIGNATURE = "/firmware/pinplus.sig";
    /** The checkout preference of the chip and signature readers (Datecs, on the audio jack). */
    public static final String READER_CHIP_AND_SIGNATURE = "chip";
    /** The checkout preference of the PIN+ readers. */
    public static final String READER_PIN_PLUS = "pin+";
    private static final BigDecimal MIN_AMOUNT = new BigDecimal("1.00");
    /** Visa/Dankort cards: two applications each, the cardholder chooses one. */
    private static final String CO_BADGED_RANGE = "4571";
    private static final String[][] CO_BADGED_APPLICATIONS = {{"A0000000031010", "Visa Debit"},
            {"A0000001211010", "Dankort"}};
    private static final long REVERSAL_MS = 1000;

    static final int STATUS_PENDING = 10;
    static final int STATUS_SUCCESSFUL = 11;
    static final int STATUS_FAILED = 20;

    private static final int ERROR_TOKEN = 2;
    private static final int ERROR_UNKNOWN_TRANSACTION = 1003;
    private static final int ERROR_UNKNOWN_ITEM = 1008;
    private static final int ERROR_INVALID_PARAMS = -32602;
    private static final int CARD_INSERTED = 0;
    private static final byte CMD_READ_CARD_DATA = 0x31;
    private static final byte CMD_SELECT_APPLICATION = 0x32;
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
        Instant mEnded;
        int mSequenceNumber;
        long mLostSince;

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
    private volatile String mFirmwareVersion;
    private volatile int mFirmwareLength;
    private final Map<String, Payment> mPayments = new HashMap<>();
    private volatile boolean mTutorialPending;
    private final Map<String, Object> mSettings = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> mShelves = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> mProducts = new LinkedHashMap<>();
    private int mLastCatalogId;

    /**
     * @param port        the port to listen on, 0 for any free one
     * @param accessToken the merchant's access token, which every request must carry
     * @param reader      the keyword of the merchant's checkout preference, e.g. {@link #READER_CHIP_AND_SIGNATURE}
     */
    public PaymentBackend(int port, String accessToken, String reader) throws IOException {
        mServer = new JsonRpcServer(port);
        mAccessToken = accessToken;
        mReader = reader;
        mSettings.put("checkout_preference_id", 1);
        mSettings.put("include_vat", false);
        on(API + "user", "getDetails", params -> details());
        on(API + "user", "updateDetails", this::updateDetails);
        on(API + "user", "checkToken", params -> new JSONObject());
        on(API + "common", "log", this::log);
        on(API + "catalog", "createShelf", this::createShelf);
        on(API + "catalog", "updateShelf", this::updateShelf);
        on(API + "catalog", "deleteShelf", this::deleteShelf);
        on(API + "catalog", "createProduct", this::createProduct);
        on(API + "catalog", "updateProduct", this::updateProduct);
        on(API + "catalog", "deleteProduct", params -> remove(mProducts, params.optInt("product_id"), "product"));
        on(API + "upload", "addProductPicture", this::addProductPicture);
        on(API + "payment", "checkout", this::checkout);
        on(API + "payment", "getTransactionStatus", this::transactionStatus);
        on(API + "payment", "requestReceipt", this::receipt);
        on(GATEWAY_CHECKOUT, "checkout", this::gatewayCheckout);
        on(GATEWAY_CHECKOUT, "startEmvFlow", this::startEmvFlow);
        on(GATEWAY_CHECKOUT, "readerResponses", this::readerResponses);
        on(GATEWAY_CHECKOUT, "appSelection", this::appSelection);
        on(GATEWAY_CHECKOUT, "sendSignature", this::signature);
        on(GATEWAY_CHECKOUT, "cancelPayment", this::cancel);
        on(GATEWAY_CHECKOUT, "getTransactionStatus", this::transactionStatus);
        on(GATEWAY_PINPLUS, "deviceInfo", this::pinPlusDeviceInfo);
        on(GATEWAY_PINPLUS, "readerResponses", this::pinPlusReaderResponses);
        on(GATEWAY_PINPLUS, "cancelPayment", this::cancel);
        on(GATEWAY_PINPLUS, "getTransactionStatus", this::transactionStatus);
        on(GATEWAY_ECOM_READER, "checkout", this::ecomCheckout);
        on(GATEWAY_ECOM_READER, "sendSignature", this::signature);
        on(GATEWAY_ECOM_READER, "cancelPayment", this::cancel);
        on(GATEWAY_ECOM_READER, "getTransactionStatus", this::transactionStatus);
        on(API + "user", "merchantTutorialUpdate", this::tutorialUpdate);
        mServer.file(TUTORIAL_PAGE, () -> ("<html><body><h1>Card payments</h1><p>Insert or swipe the card, then tap"
                + " the button to read it.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        on(GATEWAY_READER_FIRMWARE, "getFirmwareUpdateInfo", this::firmwareUpdateInfo);
        mServer.file(SPEED_CONFIGURATION, this::speedConfiguration);
        mServer.file(FIRMWARE_IMAGE, this::firmwareImage);
        mServer.file(FIRMWARE_SIGNATURE, () -> sha256(firmwareImage()));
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
                "settings", new JSONObject(mSettings),
                "user", json("email", "shop@example.com", "first_name", "Test", "last_name", "Merchant"),
                "data", json("support_phone", json("formatted", "+49 30 1234567", "unformatted", "+49301234567")),
                "checkout_preferences", new JSONArray().put(preference));
    }

    /** Changes the settings the request names (all or none); the checkout preference must be one of the merchant's. */
    private JSONObject updateDetails(JSONObject params) throws JSONException, RpcError {
        JSONObject settings = params.optJSONObject("settings");
        if (settings == null || settings.length() == 0) {
            throw new RpcError(ERROR_INVALID_PARAMS, "No settings to change", null);
        }
        if (settings.has("checkout_preference_id") && settings.optInt("checkout_preference_id") != 1) {
            throw new RpcError(ERROR_INVALID_PARAMS, "Unknown checkout preference",
                    json("message", "This checkout preference is not available."));
        }
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            mSettings.put(key, settings.get(key));
        }
        return details();
    }

    private JSONObject log(JSONObject params) throws RpcError {
        String level = params.optString("log_level");
        if (!("error".equals(level) || "info".equals(level)) || params.opt("message") == null) {
            throw new RpcError(ERROR_INVALID_PARAMS, "A log entry needs a level (error or info) and a message", null);
        }
        return new JSONObject();
    }

    private JSONObject createShelf(JSONObject params) throws JSONException, RpcError {
        JSONObject shelf = json("id", ++mLastCatalogId, "name", name(params.optString("name"), "shelf"),
                "order", mShelves.size());
        mShelves.put(mLastCatalogId, shelf);
        return copy(shelf).put("products", new JSONArray());
    }

    /** A shelf's name and order change; its products stay. */
    private JSONObject updateShelf(JSONObject params) throws JSONException, RpcError {
        JSONObject request = params.optJSONObject("shelf");
        JSONObject shelf = find(mShelves, request != null ? request.optInt("id") : 0, "shelf");
        shelf.put("name", name(request.optString("name", shelf.getString("name")), "shelf"));
        shelf.put("order", request.optInt("order", shelf.getInt("order")));
        return copy(shelf);
    }

    /** A shelf goes with its products. */
    private JSONObject deleteShelf(JSONObject params) throws JSONException, RpcError {
        int shelfId = params.optInt("shelf_id");
        remove(mShelves, shelfId, "shelf");
        mProducts.values().removeIf(product -> product.optInt("shelf_id") == shelfId);
        return new JSONObject();
    }

    private JSONObject createProduct(JSONObject params) throws JSONException, RpcError {
        find(mShelves, params.optInt("shelf_id"), "shelf");
        JSONObject product = params.optJSONObject("product");
        if (product == null) {
            throw new RpcError(ERROR_INVALID_PARAMS, "No product given", null);
        }
        return saveProduct(++mLastCatalogId, copy(product).put("shelf_id", params.getInt("shelf_id")));
    }

    /** The product as sent replaces the stored one; its picture stays unless another is named. */
    private JSONObject updateProduct(JSONObject params) throws JSONException, RpcError {
        JSONObject product = params.optJSONObject("product");
        JSONObject stored = find(mProducts, product != null ? product.optInt("id") : 0, "product");
        find(mShelves, product.optInt("shelf_id"), "shelf");
        product = copy(product);
        if (!product.has("image_url") && stored.has("image_url")) {
            product.put("image_url", stored.get("image_url"));
        }
        return saveProduct(stored.getInt("id"), product);
    }

    /** Checks a product's title and prices, gives it and its new prices their ids, and keeps it. */
    private JSONObject saveProduct(int id, JSONObject product) throws JSONException, RpcError {
        product.put("id", id).put("title", name(product.optString("title"), "product"));
        JSONArray prices = product.optJSONArray("prices");
        for (int i = 0; prices != null && i < prices.length(); i++) {
            JSONObject price = prices.getJSONObject(i);
            try {
                price.put("net", new BigDecimal(price.getString("net")).toPlainString());
            } catch (NumberFormatException | JSONException e) {
                throw new RpcError(ERROR_INVALID_PARAMS, "Invalid price " + price, json("message", "Invalid price."));
            }
            if (price.optInt("id") <= 0) {
                price.put("id", ++mLastCatalogId);
            }
        }
        mProducts.put(id, product);
        return copy(product);
    }

    /** The picture must be a JPEG; its URL names the product and the picture's content. */
    private JSONObject addProductPicture(JSONObject params) throws JSONException, RpcError {
        JSONObject product = find(mProducts, params.optInt("product_id"), "product");
        byte[] picture;
        try {
            picture = Base64.getMimeDecoder().decode(params.optString("file_data"));
        } catch (IllegalArgumentException e) {
            picture = new byte[0];
        }
        if (!"image/jpeg".equals(params.optString("mime_type")) || picture.length < 3
                || (picture[0] & 0xFF) != 0xFF || (picture[1] & 0xFF) != 0xD8) {
            throw new RpcError(ERROR_INVALID_PARAMS, "Not a JPEG picture", json("message", "Please use a JPEG picture."));
        }
        product.put("image_url", getUrl() + "images/products/" + product.getInt("id") + "/"
                + Integer.toHexString(Arrays.hashCode(picture)) + ".jpg");
        return copy(product);
    }

    private static String name(String name, String what) throws JSONException, RpcError {
        if (name.trim().isEmpty()) {
            throw new RpcError(ERROR_INVALID_PARAMS, "No name given", json("message", "The " + what + " needs a name."));
        }
        return name.trim();
    }

    private static JSONObject find(Map<Integer, JSONObject> items, int id, String what) throws JSONException, RpcError {
        JSONObject item = items.get(id);
        if (item == null) {
            throw new RpcError(ERROR_UNKNOWN_ITEM, "Unknown " + what + " " + id,
                    json("message", "This " + what + " no longer exists."));
        }
        return item;
    }

    private static JSONObject remove(Map<Integer, JSONObject> items, int id, String what)
            throws JSONException, RpcError {
        find(items, id, what);
        items.remove(id);
        return new JSONObject();
    }

    private static JSONObject copy(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }

    private JSONObject checkout(JSONObject params) throws JSONException, RpcError {
        if (new BigDecimal(params.getString("amount")).compareTo(MIN_AMOUNT) < 0) {
            throw new RpcError(ERROR_INVALID_PARAMS, "Amount below the minimum", json("message",
                    "The amount is below the minimum card payment of " + MIN_AMOUNT + " " + CURRENCY + "."));
        }
        JSONObject affiliate = params.optJSONObject("affiliate");
        String id = String.valueOf(1000 + mPayments.size() + 1);
        Payment payment = new Payment(id, params.optString("client_transaction_id"),
                new BigDecimal(params.getString("amount")),
                affiliate != null ? affiliate.optString("foreign_transaction_id", null) : null);
        Payment last = null;
        for (Payment done : mPayments.values()) {
            if (done.mStatus == STATUS_SUCCESSFUL && (last == null || done.mEnded.isAfter(last.mEnded))) {
                last = done;
            }
        }
        mPayments.put(id, payment);
        JSONObject reply = json("transaction_id", id, "total", payment.mAmount.movePointRight(2).intValue(),
                "show_screen", mTutorialPending ? "information" : "read_card",
                "screens", new JSONArray(Arrays.asList(readCardScreen(), appSelectionScreen(null), signatureScreen(null),
                        receiptScreen(), failedScreen("Payment failed"), informationScreen())),
                "readers", readers(),
                "notification_unmatched_reader", json("title", "Reader not supported",
                        "message", "Please use one of the readers of your checkout preference."));
        if (last != null && last.mCardNumber != null) {
            String last4 = last.mCardNumber.substring(last.mCardNumber.length() - 4);
            reply.put("last_transaction", json("last_4_digits", last4, "status", last.mStatus,
                    "amount", last.mAmount, "time_stamp", last.mEnded.toString()));
        }
        return reply;
    }

    /** The card a chip and signature reader read for the checkout: the cardholder signs next. */
    private JSONObject ecomCheckout(JSONObject params) throws JSONException, RpcError {
        Payment payment = mPayments.get(gatewayCheckout(params).getString("id"));
        JSONObject card = params.optJSONObject("card");
        Matcher track2 = TRACK2.matcher(card == null ? "" : new String(
                Base64.getMimeDecoder().decode(card.optString("base_64_packet")), StandardCharsets.US_ASCII));
        if (!track2.matches() || !track2.group(1).equals(card.optString("track2"))) {
            return end(payment, STATUS_FAILED, "The card could not be read");
        }
        YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(track2.group(2)), Integer.parseInt(track2.group(3)));
        if (expiry.isBefore(YearMonth.now())) {
            return end(payment, STATUS_FAILED, "The card has expired");
        }
        if (new BigDecimal(params.optString("amount", "0")).compareTo(payment.mAmount) != 0) {
            throw new RpcError(ERROR_INVALID_PARAMS, "Not the amount of the checkout", null);
        }
        payment.mCardNumber = track2.group(1);
        return json("transaction_id", payment.mId, "status", STATUS_PENDING, "show_screen", "signature",
                "screens", new JSONArray().put(signatureScreen(payment)));
    }

    /** The tutorial page is shown before each card payment until the merchant switches it off. */
    public void setTutorialPending(boolean pending) {
        mTutorialPending = pending;
    }

    private JSONObject tutorialUpdate(JSONObject params) throws RpcError {
        if (!TUTORIAL_SWITCH.equals(params.optString("switch_ref")) || !params.has("switch_value")) {
            throw new RpcError(ERROR_INVALID_PARAMS, "Unknown switch " + params.opt("switch_ref"), null);
        }
        mTutorialPending = !params.optBoolean("switch_value");
        return new JSONObject();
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
            if (payment.mCardNumber.startsWith(CO_BADGED_RANGE)) {
                payment.mCommands = null;
                return json("tx_id", payment.mId, "show_screen", "app_select",
                        "screens", new JSONArray().put(appSelectionScreen(payment)));
            }
            payment.mCommands = new byte[][]{authorize(payment)};
            return sendCommands(payment);
        }
        payment.mCommands = null;
        return json("tx_id", payment.mId, "show_screen", "signature",
                "screens", new JSONArray().put(signatureScreen(payment)));
    }

    /** The card is in: its data is read first. */
    private JSONObject readCard(Payment payment) throws JSONException {
        payment.mCommands = new byte[][]{{CMD_READ_CARD_DATA}};
        return sendCommands(payment);
    }

    private static byte[] authorize(Payment payment) {
        return concat(CMD_AUTHORIZE, (payment.mAmount.toPlainString() + " " + CURRENCY).getBytes(StandardCharsets.US_ASCII));
    }

    /** The application the cardholder chose (by its AID) is selected, then the payment authorized. */
    private JSONObject appSelection(JSONObject params) throws JSONException, RpcError {
        Payment payment = payment(params);
        JSONObject reader = params.optJSONObject("reader");
        String aid = reader != null ? reader.optString("aid") : "";
        boolean offered = false;
        for (String[] application : CO_BADGED_APPLICATIONS) {
            offered |= application[0].equals(aid);
        }
        if (payment.mCardNumber == null || payment.mCommands != null || !payment.mCardNumber.startsWith(CO_BADGED_RANGE)
                || !offered) {
            throw new RpcError(ERROR_INVALID_PARAMS, "No application " + aid + " to choose", null);
        }
        payment.mCommands = new byte[][]{concat(CMD_SELECT_APPLICATION, aid.getBytes(StandardCharsets.US_ASCII)),
                authorize(payment)};
        return sendCommands(payment);
    }

    /** The app cancels the payment: the failure screen gives the app's reason. */
    private JSONObject cancel(JSONObject params) throws JSONException, RpcError {
        String reason = params.optString("reason");
        return end(payment(params), STATUS_FAILED, "reader_unplugged".equals(reason) ? "The card reader was unplugged"
                : "reader_not_respond".equals(reason) ? "The card reader did not respond" : "Payment cancelled");
    }

    private JSONObject transactionStatus(JSONObject params) throws JSONException, RpcError {
        Payment payment = payment(params);
        long now = System.currentTimeMillis();
        if (payment.mStatus == STATUS_PENDING && payment.mLostSince == 0) {
            payment.mLostSince = now;
        } else if (payment.mStatus == STATUS_PENDING && now - payment.mLostSince >= REVERSAL_MS) {
            end(payment, STATUS_FAILED, "The payment was stopped");
        }
        return status(payment);
    }

    /** The PIN+ reader's device info: the plain commands it runs for the card, the screens of its notifications. */
    private JSONObject pinPlusDeviceInfo(JSONObject params) throws JSONException, RpcError {
        Payment payment = payment(params);
        if (!isPlainAnswer(answers(params)[0], 0x01, 0x01)) {
            return end(payment, STATUS_FAILED, "Card reader error");
        }
        JSONObject commands = json("card_status", plainCommand(0x03, 0x01, "", 10000),
                "card_wait", plainCommand(0x03, 0x02, "", 30000),
                "display_insert_card", plainCommand(0x01, 0x0B, "INSERT CARD", 10000),
                "display_please_wait", plainCommand(0x01, 0x0B, "PLEASE WAIT", 10000),
                "enter_protected_session", plainCommand(0x02, 0x01, "", 10000));
        JSONObject pinEntry = json("ref", "1", "type", "transaction_progress",
                "message", "Enter the PIN on the card reader", "animation", json("type", "pin_entry"));
        return json("tx_id", payment.mId, "reader", json("transaction_message_key", "no_card_inserted",
                "unprotected_cmds", commands), "notification_screens", new JSONArray().put(pinEntry));
    }

    private JSONObject pinPlusReaderResponses(JSONObject params) throws JSONException, RpcError {
        Payment payment = payment(params);
        byte[][] answers = answers(params);
        if (payment.mCommands == null) {
            // the card's status, the wait for it and the protected session's key serial number
            if (answers.length != 3 || !isPlainAnswer(answers[0], 0x03, 0x01) || answers[0].length < 8
                    || (answers[0][7] & 0x01) == 0 || !isPlainAnswer(answers[1], 0x03, 0x02)
                    || !isPlainAnswer(answers[2], 0x02, 0x01)) {
                return end(payment, STATUS_FAILED, "The card could not be read");
            }
            byte[] amount = (payment.mAmount.toPlainString() + " " + CURRENCY).getBytes(StandardCharsets.US_ASCII);
            payment.mCommands = new byte[][]{protectedCommand(payment, 0x04, 0x01, amount),
                    protectedCommand(payment, 0x05, 0x01)};
            return json("tx_id", payment.mId, "reader", pinPlusRequests("authorizing", payment.mCommands));
        }
        for (int i = 0; i < payment.mCommands.length; i++) {
            byte[] command = payment.mCommands[i];
            byte[] answer = i < answers.length ? answers[i] : null;
            if (answer == null || answer.length < 12 || answer[2] != command[2] || answer[4] != command[4]
                    || answer[5] != command[5] || answer[6] != 0 || answer[7] != 0) {
                return leaveSession(payment, end(payment, STATUS_FAILED, "The card declined the payment"));
            }
        }
        payment.mTxCode = "TX" + payment.mId;
        return leaveSession(payment, end(payment, STATUS_SUCCESSFUL, null));
    }

    /** The payment has ended: the reader leaves its protected session, with the command the app also keeps. */
    private static JSONObject leaveSession(Payment payment, JSONObject result) throws JSONException {
        byte[] leave = protectedCommand(payment, 0x02, 0x02);
        return result.put("reader", pinPlusRequests(null, leave)
                .put("leave_protected_session", Base64.getEncoder().encodeToString(leave)));
    }

    private static JSONObject pinPlusRequests(String messageKey, byte[]... commands) throws JSONException {
        JSONArray requests = new JSONArray();
        JSONArray timeouts = new JSONArray();
        for (byte[] command : commands) {
            requests.put(Base64.getEncoder().encodeToString(command));
            timeouts.put(30000);
        }
        return json("requests", requests, "sdk_timeouts", timeouts, "transaction_message_key", messageKey);
    }

    /** The reader's answers the app sent, decoded; null for one that failed. */
    private static byte[][] answers(JSONObject params) throws JSONException {
        JSONArray responses = params.getJSONObject("reader").getJSONArray("responses");
        byte[][] answers = new byte[responses.length()][];
        for (int i = 0; i < answers.length; i++) {
            JSONObject response = responses.getJSONObject(i);
            answers[i] = response.optBoolean("is_successful")
                    ? Base64.getDecoder().decode(response.getString("response")) : null;
        }
        return answers;
    }

    /** A plain PIN+ answer: length, sequence number, the command's module and id, status 0000, data. */
    private static boolean isPlainAnswer(byte[] answer, int module, int command) {
        return answer != null && answer.length >= 7 && (answer[3] & 0xFF) == module && (answer[4] & 0xFF) == command
                && answer[5] == 0 && answer[6] == 0;
    }

    /** A plain PIN+ command as the app frames it: length, sequence number (the app's), module, id, data. */
    private static JSONObject plainCommand(int module, int command, String text, int timeoutMs) throws JSONException {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        byte[] message = new byte[5 + data.length];
        message[1] = (byte) (2 + data.length);
        message[3] = (byte) module;
        message[4] = (byte) command;
        System.arraycopy(data, 0, message, 5, data.length);
        return json("cmd", Base64.getEncoder().encodeToString(message), "app_timeout", timeoutMs);
    }

    /**
     * A protected PIN+ command of the payment's session: length with bit 0x80, the session's sequence number, crypto
     * header, module, id and data in clear, MAC (the stand-in holds no keys: zeros).
     */
    private static byte[] protectedCommand(Payment payment, int module, int command, byte... data) {
        int length = 2 + data.length;
        byte[] message = new byte[length + 8];
        message[0] = (byte) (0x80 | length >> 8);
        message[1] = (byte) length;
        message[2] = (byte) ++payment.mSequenceNumber;
        message[3] = (byte) (payment.mSequenceNumber * 31);
        message[4] = (byte) module;
        message[5] = (byte) command;
        System.arraycopy(data, 0, message, 6, data.length);
        return message;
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
        payment.mEnded = Instant.now();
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
        // the card's number stays in a PIN+ reader's protected session
        String number = payment.mCardNumber != null ? payment.mCardNumber : "";
        String last4 = number.substring(Math.max(0, number.length() - 4));
        return json("tx_code", payment.mTxCode, "tx_result", true,
                "info", json("transaction_code", payment.mTxCode, "foreign_transaction_id", payment.mForeignId,
                        "merchant_code", "MTEST001", "amount", payment.mAmount.doubleValue(), "currency", CURRENCY,
                        "status", "SUCCESSFUL", "payment_type", "POS", "entry_mode", "CHIP",
                        "card", json("last_4_digits", last4, "type", cardType(number))));
    }

    private JSONArray readers() throws JSONException {
        JSONArray readers = new JSONArray();
        if (READER_CHIP_AND_SIGNATURE.equals(mReader)) {
            JSONArray schemes = new JSONArray().put(json("regex", "^4", "api", "txgw"))
                    .put(json("regex", "^5[1-5]", "api", "txgw"));
            JSONObject unmatchedCard = json("title", "Card not accepted", "message", "Please use another card.");
            readers.put(json("description", "DATECS EMV", "api", "txgw", "button_text", "Start payment",
                    "card_schemes", schemes, "notification_unmatched_card", unmatchedCard));
            // the chip and signature model, of firmware 1.x: the card's data goes to the e-commerce reader gateway
            readers.put(json("description", "DATECS SCR", "api", "txgw_ecom_reader", "button_text", "Read card",
                    "version_android", new JSONArray().put("1."), "card_schemes", new JSONArray()
                            .put(json("regex", "^4")).put(json("regex", "^5[1-5]")),
                    "notification_unmatched_card", unmatchedCard));
        }
        return readers;
    }

    private static JSONObject readCardScreen() throws JSONException {
        return json("ref", "read_card", "type", "read_card", "title", "Card payment",
                "supp_info", json("transaction_messages", json("no_card_inserted", "Insert the card",
                        "reading_card", "Reading the card", "authorizing", "Authorizing the payment")));
    }

    private static JSONObject appSelectionScreen(Payment payment) throws JSONException {
        JSONArray buttons = new JSONArray();
        for (int i = 0; payment != null && i < CO_BADGED_APPLICATIONS.length; i++) {
            String aid = CO_BADGED_APPLICATIONS[i][0];
            buttons.put(json("ref", aid, "name", CO_BADGED_APPLICATIONS[i][1], "directive",
                    json("params", json("aid", aid))));
        }
        return json("ref", "app_select", "type", "app_select", "title", "Choose the card's application",
                "buttons", buttons, "supp_info", json("info_text", "The card has more than one application.",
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
        // mobile numbers of the merchant's country (Germany) and its neighbour Austria
        JSONObject germany = json("country_code", "DE", "country_prefix", "49", "international_dial_prefix", "00",
                "national_trunk", "0", "mobile_prefix_regex", "1[5-7]", "subscriber_number_length_min", 10,
                "subscriber_number_length_max", 11);
        JSONObject austria = json("country_code", "AT", "country_prefix", "43", "international_dial_prefix", "00",
                "national_trunk", "0", "mobile_prefix_regex", "6[5-9]", "subscriber_number_length_min", 10,
                "subscriber_number_length_max", 13);
        JSONArray fields = new JSONArray().put(json("ref", "email", "placeholder_text", "E-mail address",
                "keyboard_type", "email")).put(json("ref", "phone", "placeholder_text", "Mobile number",
                "keyboard_type", "phone", "validation", json("type", "phone", "phone_spec", json("local_country",
                        germany, "countries", new JSONArray().put(germany).put(austria)))));
        return json("ref", "receipt", "type", "receipt", "title", "Payment successful",
                "sections", new JSONArray().put(json("ref", "receipt_input_section", "title", "Send a receipt",
                        "fields", fields)),
                "buttons", new JSONArray().put(json("ref", "send_success_receipt_button", "name", "Send"))
                        .put(json("ref", "skip_receipt_button", "name", "Skip")));
    }

    private JSONObject informationScreen() throws JSONException {
        return json("ref", "information", "type", "information", "title", "Card payments",
                "url", getUrl() + TUTORIAL_PAGE.substring(1),
                "switch_control", json("ref", TUTORIAL_SWITCH, "default_value", false, "text", "Do not show this again",
                        "directive", json("action", "api_call", "api", "triangle", "method", "merchant_tutorial_update")),
                "buttons", new JSONArray().put(json("ref", "continue_button", "name", "Continue",
                        "directive", json("action", "open_screen", "screen_ref", "read_card"))));
    }

    private static JSONObject failedScreen(String title) throws JSONException {
        return json("ref", "tx_failed", "type", "tx_failed", "title", title,
                "supp_info", json("message_text_1", "The card was not charged."),
                "buttons", new JSONArray().put(json("ref", "dismiss_button", "name", "OK")));
    }

    /**
     * The PIN+ firmware release offered from now on, null for none.
     *
     * @param version four numbers, e.g. "1.0.38.0"
     * @param length  the length of its image in bytes
     */
    public void setFirmwareRelease(String version, int length) {
        mFirmwareLength = length;
        mFirmwareVersion = version;
    }

    private JSONObject firmwareUpdateInfo(JSONObject params) throws JSONException {
        String release = mFirmwareVersion;
        JSONObject reader = params.optJSONObject("reader");
        if (release == null || reader == null || reader.optInt("firmware_vsn_int") >= versionInt(release)) {
            return json("up_to_date", true);
        }
        JSONObject file = json("firmware_url", getUrl() + FIRMWARE_IMAGE.substring(1),
                "signature_url", getUrl() + FIRMWARE_SIGNATURE.substring(1), "firmware_vsn_int", versionInt(release));
        return json("up_to_date", false, "firmware", new JSONArray().put(file));
    }

    /** The release's image: its version, then bytes that follow from it. */
    private byte[] firmwareImage() {
        String release = mFirmwareVersion;
        if (release == null) {
            return null;
        }
        int version = versionInt(release);
        byte[] image = new byte[mFirmwareLength];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i < 4 ? version >>> (24 - 8 * i) : i * 31 + version);
        }
        return image;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return data == null ? null : MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int versionInt(String version) {
        int value = 0;
        for (String part : version.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /** Each phone starts at a slow link (divider 36 for the reader, 20 for the phone) and aims at a fast one. */
    private byte[] speedConfiguration() {
        try {
            return json("devices", json("default", new JSONArray().put(json("config", "default"))),
                    "configurations", json("default", json("description", "any phone", "rx_start", 36,
                            "rx_target", 24, "tx_start", 20, "tx_target", 10, "use_voice_rec", false)))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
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
