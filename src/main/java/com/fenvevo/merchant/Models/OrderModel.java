/*
 * Holds the checkout in progress as one lazily created shared instance: the ordered product lines,
 * tip, payment choice, card and customer data, and ids returned by the server. addOrderItem merges
 * lines by product id and price index and posts an OrderUpdatedEvent on the CoreState bus, as does
 * a changed tip. calculateAmounts groups lines by VAT id, looks up each rate in UserModel and
 * yields rounded gross, subtotal, tax and tip, which feed formatting and duplicate-payment
 * detection. clearOrderPad, resetTransactionDetails and resetServerTransactionDetails each clear a
 * different subset of this state between transactions.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OrderModel - currently used to contain information about in-flight checkout
 */
public class OrderModel {

	/**
	 * Window used by isDoubleTransaction: 5 × 60 × 1000 = 300000 ms.
	 */
	public static final int DOUBLE_TRANSACTION_THRESHOLD_MS = 5 * 60 * 1000; //5mins

	/**
	 * A pad holding exactly one line with this VAT id counts as terminal mode, and custom items
	 * carrying it leave vat_id out of their JSON.
	 */
	public static final int NO_VAT_ID = -1;

	private static OrderModel sInstance; //the current, live model

	/**
	 * One entry per product and price-index pair, each with a running quantity; insertion order
	 * drives ordinal lookups and JSON order.
	 */
	private ArrayList<ProductOrderItem> mOrderPad = new ArrayList<>(); //list of products
	private BigDecimal mTipAmount; //tip to go with this transaction
	/**
	 * Starts at 0 and is pre-decremented for each custom item, giving ids -1, -2, and so on;
	 * clearOrderPad sets it back to 0.
	 */
	private int mCustomItemId; //decrementing custom item id
	/**
	 * -1 means no payment type chosen; the constructor and both transaction resets restore it.
	 */
	private int mPaymentType; //payment type to use

	private String mTxGatewayTransactionId;
	private PaymentMethod mPaymentMethod;
	private String mClientUniqueTransactionId;//unique transaction id to help detect duplicate transactions
	private CardReaderDevice.CardInfo mCardInfo;//data from card reader
	private String mCustomerPhone;//customer's phone entered
	private boolean mSkipSuccessScreen;

	private JSONObject mSignature;//customer's signature
	private Params mPassThroughParams;

	private String mServerTransactionId; //transaction id to use for submission to eod server
	@Deprecated
	private String mTransactionCode; //transaction id from server after successful EOD submission

	private Transaction mTransaction;
	/**
	 * Starts as an empty string, but resetServerTransactionDetails sets it to null, so callers can
	 * see either.
	 */
	private String mTransactionUniqueId = ""; //unique transaction id, from server static transactions responses

	/**
	 * Read from CoreState once per instance, so only reset() followed by Instance() picks up a
	 * different UserModel.
	 */
	private final UserModel mUserModel;

	private OrderModel() {
		mUserModel = CoreState.Instance().get(UserModel.class);
		resetClientUniqueTransactionId();
		mPaymentType = -1;
	}

	public static OrderModel Instance() {
		// Lazy initialization
		if (sInstance == null) {
			sInstance = new OrderModel();
		}
		return sInstance;
	}

	/**
	 * True only when the last transaction succeeded, its amount equals the current gross, the
	 * current card number ends with its last four digits, and it is no older than the threshold.
	 */
	public boolean isDoubleTransaction(LastTransaction tmpTransaction) {
		if (tmpTransaction == null || tmpTransaction.getLast4Digits() == null) return false;
		if (tmpTransaction.getStatus() != TransactionStatus.SUCCESSFUL.getCode())
			return false;

		// Compares the gross without the tip, since grossAmount excludes it.
		if (!BigDecimalUtils.equals(calculateAmounts().grossAmount(), tmpTransaction.getAmount()))
			return false;
		if (!getCardInfo().getCard().endsWith(tmpTransaction.getLast4Digits()))
			return false;

		Calendar doubleCheckPeriodStart = Calendar.getInstance();
		// Example: at 12:05:01 the period starts at 12:00:01, so a transaction stamped 12:00:00
		// falls before it and is not a double.
		doubleCheckPeriodStart.add(Calendar.MILLISECOND, -DOUBLE_TRANSACTION_THRESHOLD_MS);

		if (tmpTransaction.getTimeStamp().before(doubleCheckPeriodStart.getTime()))
			return false;//transaction is older than defines timespan

		return true;
	}

	/**
	 * Returns the live list, so edits made through it post no update event.
	 */
	public List<ProductOrderItem> getOrderItems() {
		return mOrderPad;
	}

	// Reset static reference
	public static void reset() {
		// The next Instance() call builds a fresh model with a new client UUID and payment type
		// -1.
		sInstance = null;
	}

	public String getTxGatewayTransactionId() {
		return mTxGatewayTransactionId;
	}

	public void setTxGatewayTransactionId(String txGatewayTransactionId) {
		mTxGatewayTransactionId = txGatewayTransactionId;
	}

	/**
	 * @return to be used as source for eod (backend) payment type
	 */
	public int getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentType(int paymentType) {
		mPaymentType = paymentType;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.mPaymentMethod = paymentMethod;
	}

	public PaymentMethod getPaymentMethod() {
		return mPaymentMethod;
	}

	/**
	 * unique to a transaction (even if canceled)
	 */
	public String getClientUniqueTransactionId() {
		return mClientUniqueTransactionId;
	}

	/**
	 * server generated id
	 */
	public String getTransactionId() {
		return mTransactionUniqueId;
	}

	public void setTransactionId(String transactionUniqueId) {
		mTransactionUniqueId = transactionUniqueId;
	}

	public String getServerTransactionId() {
		return mServerTransactionId;
	}

	public void setServerTransactionId(String transactionId) {
		mServerTransactionId = transactionId;
	}

	/*
	 * usages to be replaced with serverTransactionId
	 */
	@Deprecated
	public String getTransactionCode() {
		return mTransactionCode;
	}

	/*
	 * usages to be replaced with serverTransactionId
	 */
	@Deprecated
	public void setTransactionCode(String transactionCode) {
		this.mTransactionCode = transactionCode;
	}

	public Transaction getTransaction() {
		return mTransaction;
	}

	public boolean skipSuccessScreen() {
		return mSkipSuccessScreen;
	}

	public void setSkipSuccessScreen(boolean skipSuccessScreen) {
		this.mSkipSuccessScreen = skipSuccessScreen;
	}

	public void setTransaction(Transaction trans) {
		this.mTransaction = trans;
	}

	public String getMerchantCode() {
		return mMerchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.mMerchantCode = merchantCode;
	}

	private String mMerchantCode;

	public String getCustomerPhone() {
		return mCustomerPhone;
	}

	public void setCustomerPhone(String customerPhone) {
		this.mCustomerPhone = customerPhone;
	}

	public void setSignature(JSONObject obj) {
		mSignature = obj;
	}

	public JSONObject getSignature() {
		return mSignature;
	}

	public int getCount() {
		return mOrderPad.size();
	}

	/**
	 * Sums units across lines; getCount() counts lines instead.
	 */
	public int getTotalItemCount() {
		int count = 0;
		for (ProductOrderItem productOrderItem : mOrderPad) {
			count += productOrderItem.getQuantity();
		}
		return count;
	}

	/**
	 * Adds up every line for the product id, whatever its price index.
	 */
	public int getCount(kcProduct forProduct) {
		int count = 0;
		for (ProductOrderItem productOrderItem : mOrderPad) {
			if (forProduct.getId() == productOrderItem.getProduct().getId()) {
				count += productOrderItem.getQuantity();
			}
		}
		return count;
	}

	public String formatAmount(BigDecimal amount) {
		return LocalMoneyFormatUtils.formatAmount(amount, getCurrency());
	}

	/**
	 * @return ISO code for currency (like EUR, USD), as polled from server
	 */
	public String getCurrency() {
		return mUserModel.getServerCurrencyCode();
	}

	public void setTipAmount(BigDecimal tipAmount) {
		// Posts an update only when the value actually changes, so clearOrderPad's zeroing is
		// silent when the tip is already zero.
		if (!BigDecimalUtils.equals(mTipAmount, tipAmount)) {
			mTipAmount = tipAmount;
			sendOrderUpdateEvent();
		}
	}

	public boolean isOrderFromTerminalMode() {
		return mOrderPad.size() == 1 && mOrderPad.get(0).getProduct().getVatId() == NO_VAT_ID;
	}

	public BigDecimal getGrossAmount() {
		final kcAmountDetails amounts = calculateAmounts();
		return amounts.grossAmount();
	}

	public String getGross() {
		final kcAmountDetails amounts = calculateAmounts();
		return LocalMoneyFormatUtils.formatAmount(amounts.grossAmount(), getCurrency());
	}

	/**
	 * calculates all pad items composition
	 */
	public kcAmountDetails calculateAmounts() {
		// Lines are grouped by VAT id so each rate is looked up once and tax is worked out per
		// group. Gross is the sum of per-line gross prices; tax is that gross minus the rounded
		// net; subtotal is gross minus tax. Example: if calculateGrossPrice gives 12.00 and 6.00
		// for nets 10.00 and 5.00, tax is 18.00 − 15.00 = 3.00 and subtotal 15.00. With no rate
		// found, gross equals net and tax is only the rounding gap.
		BigDecimal gross = BigDecimal.ZERO, tax = BigDecimal.ZERO;

		Map<Integer, List<ProductOrderItem>> itemsGroups = new HashMap<>();
		for (ProductOrderItem orderItem : mOrderPad) {
			final int vatId = orderItem.getProduct().getVatId();
			List<ProductOrderItem> group = itemsGroups.get(vatId);
			if (group == null) {
				group = new ArrayList<>();
				itemsGroups.put(vatId, group);
			}
			group.add(orderItem);
		}

		for (Map.Entry<Integer, List<ProductOrderItem>> entry : itemsGroups.entrySet()) {
			final int vatId = entry.getKey();
			final VatRate vatRate = mUserModel.getVatRate(vatId);

			BigDecimal netBalance, grossBalance, amountGross = BigDecimal.ZERO,
					amountNet = BigDecimal.ZERO;

			for (ProductOrderItem orderItem : entry.getValue()) {
				netBalance = orderItem.getNetBalance();
				grossBalance = vatRate == null ? netBalance
						: MoneyUtils.calculateGrossPrice(netBalance, vatRate.getRateValue());
				amountNet = amountNet.add(netBalance);
				amountGross = amountGross.add(grossBalance);
			}

			// Only the net is rounded here; gross stays unrounded until kcAmountDetails rounds the
			// totals.
			tax = tax.add(amountGross.subtract(LocalMoneyFormatUtils.roundAmount(amountNet)));
			gross = gross.add(amountGross);
		}
		// The tip is carried alongside and is not added to gross; totalAmount adds it.
		return new kcAmountDetails(gross, gross.subtract(tax), tax, mTipAmount);
	}

	public void setCardInfo(CardReaderDevice.CardInfo cardInfo) {
		mCardInfo = cardInfo;
	}

	public CardReaderDevice.CardInfo getCardInfo() {
		return mCardInfo;
	}

	public void clearCardAndCustomerData() {
		setCardInfo(null);
		setSignature(null);
		setCustomerPhone(null);
	}

	private void resetClientUniqueTransactionId() {
		mClientUniqueTransactionId = UUID.randomUUID().toString();
	}

	/**
	 * Empties the pad and starts a new transaction id, but keeps payment method and server
	 * transaction details.
	 */
	public void clearOrderPad() {
		mOrderPad.clear();
		setTipAmount(BigDecimal.ZERO);
		clearCardAndCustomerData();
		mCustomItemId = 0;
		mPaymentType = -1;
		resetClientUniqueTransactionId();
		resetPassThroughParams();
	}

	/**
	 * Keeps items and tip, so the same order can be paid again under a new client id.
	 */
	public void resetTransactionDetails() {
		mPaymentType = -1;
		clearCardAndCustomerData();
		resetClientUniqueTransactionId();
		resetPassThroughParams();
	}

	public void resetServerTransactionDetails() {
		// Does not touch the client UUID, card data or items.
		mServerTransactionId = null;
		mTransactionCode = null;
		mTransaction = null;
		mTransactionUniqueId = null;
	}

	public ProductOrderItem getOrderItem(int ordinalIndex) {
		return mOrderPad.get(ordinalIndex);
	}

	/*
	 * Returns an existing product order item for quantity modifications.
	 * Existing item is differentiated by it's product id and price index.
	 */
	private ProductOrderItem getOrderItem(kcProduct forProduct, int priceIndex) {
		// Returns the first line matching both product id and price index, or null.
		if (forProduct == null) return null;
		for (ProductOrderItem productOrderItem : mOrderPad) {
			if (productOrderItem.equals(forProduct, priceIndex))
				return productOrderItem;
		}
		return null;
	}

	public void addOrderItem(kcProduct product, int priceIndex) {
		addOrderItem(product, priceIndex, 1);
	}

	/**
	 * @return true if order item was removed
	 */
	public boolean addOrderItem(kcProduct product, int priceIndex, int quantity) {
		// A custom product gets a new negative id before the lookup, so adding one always starts
		// its own line. Returns true only when a whole line is dropped.
		boolean itemRemoved = false;
		if (product.isCustomItem()) {
			product.setId(--mCustomItemId);
		}

		ProductOrderItem item = getOrderItem(product, priceIndex);

		// Example: a line at 3 with quantity -2 keeps 1 unit; with -5, max(0, -2) is 0, so the
		// line is removed. A negative quantity for a missing line does nothing.
		if (quantity < 0) { //remove
			if (item != null) {
				if(Math.max(0, item.getQuantity() + quantity) == 0) {
					//remove entire item
					for (int counter = mOrderPad.size(); !itemRemoved && (--counter >= 0); ) {
						ProductOrderItem current = mOrderPad.get(counter);
						if (current.equals(product, priceIndex)) {
							mOrderPad.remove(counter);
							itemRemoved = true;
						}
					}
				} else { //modify the item
					item.addQuantity(quantity);
				}
			}
		} else { //add
			// A quantity of 0 for a new pair still adds a zero-unit line, which both JSON builders
			// skip.
			if (item == null) {
				item = new ProductOrderItem(product, priceIndex);
				mOrderPad.add(item);
			}
			item.addQuantity(quantity);
		}

		// Posted on every call, even when nothing changed.
		sendOrderUpdateEvent();
		return itemRemoved;
	}

	/**
	 * Lists catalogue items as price id and quantity; returns null, not an empty array, when there
	 * are none.
	 */
	public Object getJsonPriceIds() {
		JSONArray array = null;
		for (ProductOrderItem itemAndCount : mOrderPad) {
			int count = itemAndCount.getQuantity();
			if (count > 0 && !itemAndCount.getProduct().isCustomItem()) {
				JSONObject obj = new JSONObject();
				jsonUtil.setInt(obj, "id", itemAndCount.getPriceId());
				jsonUtil.setInt(obj, "quantity", count);
				if (array == null) {
					array = new JSONArray();
				}
				array.put(obj);
			}
		}
		return array;
	}

	/**
	 * Custom items take their amount from price index 0, formatted with the five-digit backend
	 * format; vat_id is sent only when it is neither 0 nor NO_VAT_ID.
	 */
	public Object getJsonCustomItems() {
		JSONArray array = null;
		for (ProductOrderItem itemAndCount : mOrderPad) {
			int count = itemAndCount.getQuantity();
			if (count > 0) {
				kcProduct product = itemAndCount.getProduct();
				if (product.isCustomItem()) {
					JSONObject obj = new JSONObject();
					jsonUtil.setString(obj, "title", product.getTitle());
					jsonUtil.setString(obj, "amount",
							BackendMoneyFormatUtils.getStandard5DigitNF().format(product.getNetBalance(0)));
					if (product.getVatId() != 0 && product.getVatId() != NO_VAT_ID) {
						jsonUtil.setInt(obj, "vat_id", product.getVatId());
					}
					jsonUtil.setInt(obj, "quantity", count);
					if (array == null) {
						array = new JSONArray();
					}
					array.put(obj);
				}
			}
		}
		return array;
	}

	public void sendOrderUpdateEvent() {
		CoreState.getBus().post(new OrderUpdatedEvent());
	}

	public void addPassThroughParams(Map<String, Object> params) {
		// Merges into the Params object, creating it first if it was reset.
		getPassThroughParams().put(params);
	}

	public Params getPassThroughParams() {
		// Created on demand, so this never returns null; resetPassThroughParams only drops the
		// current object.
		if (mPassThroughParams == null) {
			mPassThroughParams = new Params();
		}
		return mPassThroughParams;
	}

	private void setPassThroughParams(Params params) {
		mPassThroughParams = params;
	}

	public void resetPassThroughParams() {
		setPassThroughParams(null);
	}

	/**
	 * contains all aggregated value for all items in an order pad
	 */
	public static class kcAmountDetails {

		private final BigDecimal mGrossAmount, mSubTotalAmount, mTaxAmount, mTipAmount;

		public kcAmountDetails(BigDecimal grossAmount, BigDecimal subTotalAmount,
				BigDecimal taxAmount, BigDecimal tipAmount) {
			this(grossAmount, subTotalAmount, taxAmount, tipAmount,
					LocalMoneyFormatUtils.getDecimalPlaces());
		}

		/**
		 * Every amount is rounded once here to the local decimal places, so the getters and
		 * totalAmount work on rounded values.
		 */
		private kcAmountDetails(BigDecimal grossAmount, BigDecimal subTotalAmount,
				BigDecimal taxAmount, BigDecimal tipAmount, int precision) {
			super();
			mGrossAmount = LocalMoneyFormatUtils.roundAmount(grossAmount, precision);
			mSubTotalAmount = LocalMoneyFormatUtils.roundAmount(subTotalAmount, precision);
			mTaxAmount = LocalMoneyFormatUtils.roundAmount(taxAmount, precision);
			mTipAmount = LocalMoneyFormatUtils.roundAmount(tipAmount, precision);
		}

		public BigDecimal grossAmount() {
			return mGrossAmount;
		}

		public BigDecimal subTotalAmount() {
			return mSubTotalAmount;
		}

		public BigDecimal taxAmount() {
			return mTaxAmount;
		}

		public BigDecimal tipAmount() {
			return mTipAmount;
		}

		/**
		 * Gross plus tip, both already rounded.
		 */
		public BigDecimal totalAmount() {
			return grossAmount().add(tipAmount());
		}
	}

	/**
	 * Quantity starts at 0 and changes only through addQuantity.
	 */
	public static class ProductOrderItem {
		private final kcProduct mProduct;
		private final int mPriceIndex;

		private int mQuantity;

		public ProductOrderItem(kcProduct orderPadProduct, int priceIndex) {
			mProduct = orderPadProduct;
			mPriceIndex = priceIndex;
		}

		BigDecimal getNetBalance() {
			// Unit net price at this price index times quantity.
			return mProduct.getNetBalance(mPriceIndex)
					.multiply(new BigDecimal(mQuantity));
		}

		public String getLabel() {
			return mProduct.getPriceLabelOnly(mPriceIndex);
		}

		public int getPriceId() {
			return mProduct.getPriceIdFrom(mPriceIndex);
		}

		public kcProduct getProduct() {
			return mProduct;
		}

		public int getPriceIndex() {
			return mPriceIndex;
		}

		public int getQuantity() {
			return mQuantity;
		}

		public void addQuantity(int count) {
			mQuantity += count;
		}

		/**
		 * Matches by price index and product id, not object identity; this overload does not
		 * replace Object.equals.
		 */
		public boolean equals(kcProduct forProduct, int priceIndex) {
			return priceIndex == mPriceIndex && forProduct.getId() == getProduct().getId();
		}
	}
}
