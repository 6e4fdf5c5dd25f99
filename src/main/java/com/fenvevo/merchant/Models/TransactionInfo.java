/*
 * Carries the result of a payment transaction (card summary, product lines, codes, amounts,
 * currency, status and entry details) as an object Android can pass between components in a
 * Parcel. It exposes only getters. Its one declared constructor reads from a Parcel and is reached
 * through CREATOR. writeToParcel and that constructor share one fixed field order. Each nullable
 * number or list goes behind a one-byte presence flag, so the two methods must always change
 * together.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are package-private and have no setters, so code outside this package can only read them.
 */
public class TransactionInfo implements Parcelable {
    Card mCard;
    /**
     * The list may be null, and the parcel format keeps null apart from an empty list.
     */
    List<Product> mProducts;
    String mTransactionCode;
    String mForeignTransactionId;
    String mMerchantCode;
    /**
     * Amounts use boxed Double so a missing value is null, not 0.0, and each needs its own
     * presence flag when parcelled.
     */
    Double mAmount;
    Double mTipAmount;
    Double mVatAmount;
    String mCurrency;
    String mStatus;
    String mPaymentType;
    String mEntryMode;
    /**
     * Boxed, so a missing installment count is null rather than zero.
     */
    Integer mInstallments;

    public Card getCard() {
        return mCard;
    }

    public List<Product> getProducts() {
        return mProducts;
    }

    public String getTransactionCode() {
        return mTransactionCode;
    }

    public String getForeignTransactionId() {
        return mForeignTransactionId;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public Double getAmount() {
        return mAmount;
    }

    public Double getTipAmount() {
        return mTipAmount;
    }

    public Double getVatAmount() {
        return mVatAmount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public String getEntryMode() {
        return mEntryMode;
    }

    public Integer getInstallments() {
        return mInstallments;
    }

    /**
     * Strings are quoted and numbers are not, so a null currency prints as currency='null' while a
     * null amount prints as amount=null. The card and the products print through their own
     * toString.
     */
    @Override
    public String toString() {
        return "TransactionInfo{" +
                "card=" + mCard +
                ", products=" + mProducts +
                ", transactionCode='" + mTransactionCode + '\'' +
                ", foreignTransactionId='" + mForeignTransactionId + '\'' +
                ", merchantCode='" + mMerchantCode + '\'' +
                ", amount=" + mAmount +
                ", tipAmount=" + mTipAmount +
                ", vatAmount=" + mVatAmount +
                ", currency='" + mCurrency + '\'' +
                ", status='" + mStatus + '\'' +
                ", paymentType='" + mPaymentType + '\'' +
                ", entryMode='" + mEntryMode + '\'' +
                ", installments=" + mInstallments +
                '}';
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Skipping a flag or swapping two reads shifts
     * every later read, which yields wrong values or an exception.
     */
    protected TransactionInfo(Parcel in) {
        // readValue expects the type tag and payload that writeValue produced, and returns null
        // when a null card was written. The class loader lets the nested Card class be found.
        this.mCard = (Card) in.readValue(Card.class.getClassLoader());
        // Only a flag of 0x01 means a list follows. readList then fills the fresh ArrayList with
        // Product items rebuilt from the parcel.
        if (in.readByte() == 0x01) {
            this.mProducts = new ArrayList<Product>();
            in.readList(this.mProducts, Product.class.getClassLoader());
        } else {
            this.mProducts = null;
        }
        this.mTransactionCode = in.readString();
        this.mForeignTransactionId = in.readString();
        this.mMerchantCode = in.readString();
        // For each nullable number, a 0x00 flag means no value follows. For example, amount 12.5
        // was written as 0x01 then 12.5, while a null amount was written as 0x00 alone, and
        // reading a double there would misalign the stream.
        if (in.readByte() == 0x00) {
            this.mAmount = null;
        } else {
            this.mAmount = in.readDouble();
        }
        if (in.readByte() == 0x00) {
            this.mTipAmount = null;
        } else {
            this.mTipAmount = in.readDouble();
        }
        if (in.readByte() == 0x00) {
            this.mVatAmount = null;
        } else {
            this.mVatAmount = in.readDouble();
        }
        this.mCurrency = in.readString();
        this.mStatus = in.readString();
        this.mPaymentType = in.readString();
        this.mEntryMode = in.readString();
        // The int read here is autoboxed into the Integer field.
        if (in.readByte() == 0x00) {
            this.mInstallments = null;
        } else {
            this.mInstallments = in.readInt();
        }
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format the Parcel constructor reads. Adding, removing or reordering a
     * field needs the same change there. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records the card's type with its contents and accepts a null card, which
        // readValue turns back into null.
        dest.writeValue(this.mCard);
        // An empty list gets flag 0x01 and zero items, so it comes back empty rather than null.
        if (this.mProducts == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.mProducts);
        }
        dest.writeString(this.mTransactionCode);
        dest.writeString(this.mForeignTransactionId);
        dest.writeString(this.mMerchantCode);
        // The null check must come before writeDouble, which unboxes and would fail on null. The
        // flag byte tells the reader whether a double follows.
        if (this.mAmount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(this.mAmount);
        }
        if (this.mTipAmount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(this.mTipAmount);
        }
        if (this.mVatAmount == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeDouble(this.mVatAmount);
        }
        dest.writeString(this.mCurrency);
        dest.writeString(this.mStatus);
        dest.writeString(this.mPaymentType);
        dest.writeString(this.mEntryMode);
        if (this.mInstallments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(this.mInstallments);
        }
    }

    /**
     * Android looks up this static field by name to rebuild TransactionInfo objects and arrays of
     * them from a Parcel.
     */
    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in);
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };

    /**
     * Card summary of last digits and type. Either string may be null, and they are parcelled as
     * two strings in a fixed order.
     */
    public static class Card implements Parcelable {
        /**
         * Gson reads this field from the JSON key last_4_digits.
         */
        @SerializedName("last_4_digits")
        String mLast4Digits;
        String mType;

        public String getLast4Digits() {
            return mLast4Digits;
        }

        public String getType() {
            return mType;
        }

        @Override
        public String toString() {
            return "Card{" +
                    "last4Digits='" + mLast4Digits + '\'' +
                    ", type='" + mType + '\'' +
                    '}';
        }

        /**
         * Reads the two strings in the same order writeToParcel writes them.
         */
        protected Card(Parcel in) {
            this.mLast4Digits = in.readString();
            this.mType = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mLast4Digits);
            dest.writeString(this.mType);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
            @Override
            public Card createFromParcel(Parcel source) {
                return new Card(source);
            }

            @Override
            public Card[] newArray(int size) {
                return new Card[size];
            }
        };
    }

    /**
     * One product line with name, price and quantity, any of which may be null.
     */
    private static class Product implements Parcelable {
        String mName;
        Double mPrice;
        Integer mQuantity;

        public String getName() {
            return mName;
        }

        public Double getPrice() {
            return mPrice;
        }

        public Integer getQuantity() {
            return mQuantity;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "name='" + mName + '\'' +
                    ", price=" + mPrice +
                    ", quantity=" + mQuantity +
                    '}';
        }

        /**
         * Mirrors writeToParcel: the name string first, then price and quantity, each behind a
         * presence byte. For example, a null price with quantity 2 reads 0x00, then 0x01 followed
         * by 2.
         */
        protected Product(Parcel in) {
            this.mName = in.readString();
            if (in.readByte() == 0x00) {
                this.mPrice = null;
            } else {
                this.mPrice = in.readDouble();
            }
            if (in.readByte() == 0x00) {
                this.mQuantity = null;
            } else {
                this.mQuantity = in.readInt();
            }
        }

        /**
         * Checks each boxed value for null before writeDouble or writeInt unboxes it.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mName);
            if (this.mPrice == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeDouble(this.mPrice);
            }
            if (this.mQuantity == null) {
                dest.writeByte((byte) (0x00));
            } else {
                dest.writeByte((byte) (0x01));
                dest.writeInt(this.mQuantity);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android looks up this field when it rebuilds each Product element of the list.
         */
        public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel source) {
                return new Product(source);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };
    }
}
