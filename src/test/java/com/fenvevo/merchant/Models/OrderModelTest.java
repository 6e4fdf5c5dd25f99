/*
 * Tests OrderModel, a singleton that setUp resets and fetches fresh, with user details giving EUR
 * and two VAT rates keyed by id. A helper builds each product with one price as its net amount
 * under a VAT id. calculateAmounts adds the items up per rate and rounds them, isDoubleTransaction
 * compares the order with a parsed LastTransaction, and the checkout request is built from
 * whichever order it is given. tearDown resets the singleton again so no order carries into other
 * tests.
 */
package com.fenvevo.merchant.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckout;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * The order's amounts (per VAT rate, rounded to the currency, with the tip) and the rule that warns of charging the
 * merchant's last card again: the same card and amount, paid successfully less than five minutes ago.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderModelTest {

    private OrderModel mOrder;

    @Before
    public void setUp() throws Exception {
        // VAT id 1 is 19 % and id 2 is 7 %; the vatId passed to the product helper refers to these
        // ids.
        CoreState.Instance().get(UserModel.class).setUserDetails(JsonHelperFactory.getParser().parseModel(
                "{\"business\":{\"country\":{\"currency\":{\"code\":\"EUR\"}}},\"data\":{\"merchant_vat_rates\":"
                        + "[{\"id\":1,\"rate\":\"0.19\"},{\"id\":2,\"rate\":\"0.07\"}]}}", UserDetails.class));
        OrderModel.reset();
        mOrder = OrderModel.Instance();
    }

    @Test
    public void addsUpAmountsPerVatRateRoundedWithTip() {
        mOrder.addOrderItem(product(1, "0.99"), 0, 2);
        mOrder.addOrderItem(product(2, "4.205"), 0, 1);
        kcProduct custom = product(OrderModel.NO_VAT_ID, "1.99");
        custom.setIsCustomItem(true);
        mOrder.addOrderItem(custom, 0, 1);
        kcProduct coffee = mOrder.getOrderItem(0).getProduct();
        // Adding the first product again brings it to 3 units, which gives 3 + 1 + 1 = 5 items in
        // all.
        mOrder.addOrderItem(coffee, 0, 1);
        mOrder.setTipAmount(new BigDecimal("1.00"));

        OrderModel.kcAmountDetails amounts = mOrder.calculateAmounts();

        // 3 x 0.99 + 19 % = 3.5343, 4.205 + 7 % = 4.49935, 1.99 without VAT
        assertEquals(new BigDecimal("10.02"), amounts.grossAmount());
        // 3.5343 - 2.97 + 4.49935 - 4.21
        assertEquals(new BigDecimal("0.85"), amounts.taxAmount());
        // The subtotal is gross less tax, 10.02 - 0.85 = 9.17; the total adds the 1.00 tip to the
        // gross, giving 11.02.
        assertEquals(new BigDecimal("9.17"), amounts.subTotalAmount());
        assertEquals(new BigDecimal("11.02"), amounts.totalAmount());
        assertEquals(5, mOrder.getTotalItemCount());
        assertFalse(mOrder.isOrderFromTerminalMode());

        // Taking away 3 units leaves no coffee, so the gross becomes 4.49935 + 1.99 = 6.48935,
        // rounded to 6.49.
        assertTrue(mOrder.addOrderItem(coffee, 0, -3));
        assertEquals(new BigDecimal("6.49"), mOrder.calculateAmounts().grossAmount());
    }

    @Test
    public void doubleTransactionIsTheLastCardAndAmountPaidWithinFiveMinutes() throws Exception {
        mOrder.addOrderItem(product(OrderModel.NO_VAT_ID, "12.50"), 0, 1);
        // Sets the card this order was paid with; the last transaction is matched against it by
        // its last four digits.
        mOrder.setCardInfo(card("4111111111111111"));
        Instant now = Instant.now();

        // 60 and 290 seconds ago fall within five minutes (300 s), while 310 seconds does not;
        // 12.5 counts as equal to 12.50, so amounts are compared by value, not as text.
        assertTrue(mOrder.isDoubleTransaction(last("1111", 11, "12.5", now.minusSeconds(60))));
        assertTrue(mOrder.isDoubleTransaction(last("1111", 11, "12.50", now.minusSeconds(290))));
        assertFalse(mOrder.isDoubleTransaction(last("1111", 11, "12.50", now.minusSeconds(310))));
        // Each of these cases differs from the first in one field only: the status, the amount by
        // one cent, or the last digit of the card.
        assertFalse(mOrder.isDoubleTransaction(last("1111", 20, "12.50", now.minusSeconds(60))));
        assertFalse(mOrder.isDoubleTransaction(last("1111", 11, "12.51", now.minusSeconds(60))));
        assertFalse(mOrder.isDoubleTransaction(last("1112", 11, "12.50", now.minusSeconds(60))));
        // A missing last transaction, or one with only a status and no card, amount or time, never
        // counts as a double.
        assertFalse(mOrder.isDoubleTransaction(null));
        assertFalse(mOrder.isDoubleTransaction(JsonHelperFactory.getParser().parseModel("{\"status\":11}",
                LastTransaction.class)));
    }

    @Test
    public void checkoutSendsReaderByItsOwnOrdersPaymentType() {
        mOrder.setPaymentType(1);
        // After the reset, Instance returns a new order, while mOrder keeps payment type 1.
        OrderModel.reset();

        // The checkout built from the old order with payment type 1 has no reader field, while the
        // one built from the new order has it, so the request follows the order passed in rather
        // than the singleton.
        assertFalse(new rpcActionCheckout(null, mOrder, null).jsonObject().has("reader"));
        assertTrue(new rpcActionCheckout(null, OrderModel.Instance(), null).jsonObject().has("reader"));
    }

    private static kcProduct product(int vatId, String net) {
        kcProduct product = kcProduct.newProduct(vatId).setTitle("Coffee");
        product.addPrice(new kcPrice("", net));
        return product;
    }

    /** The last transaction as the backend sends it with the checkout. */
    private static LastTransaction last(String last4, int status, String amount, Instant time) throws Exception {
        // Built as JSON text so the parser fills the model; Instant's toString gives an ISO-8601
        // time_stamp, and the amount is written unquoted as a number.
        return JsonHelperFactory.getParser().parseModel("{\"last_4_digits\":\"" + last4 + "\",\"status\":" + status
                + ",\"amount\":" + amount + ",\"time_stamp\":\"" + time + "\"}", LastTransaction.class);
    }

    private static CardReaderDevice.CardInfo card(String number) {
        // Only the number varies between calls; the holder, the expiry 12/30 and both flags are
        // fixed, and there is no card data.
        return new CardReaderDevice.CardInfo() {
            public String getCard() {
                return number;
            }

            public String getHolder() {
                return "JANE DOE";
            }

            public byte[] getData() {
                return new byte[0];
            }

            public int getYear() {
                return 30;
            }

            public int getMonth() {
                return 12;
            }

            public boolean isEncrypted() {
                return false;
            }

            public boolean isELV() {
                return false;
            }
        };
    }

    @After
    public void tearDown() {
        OrderModel.reset();
    }
}
