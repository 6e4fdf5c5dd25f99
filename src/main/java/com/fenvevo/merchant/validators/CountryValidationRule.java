package com.fenvevo.merchant.validators;

/**
 * A country's phone number rules, for checking and normalising a customer's mobile number.
 */
public interface CountryValidationRule {

    /**
     * @return the country calling code, e.g. "49"
     */
    String getCountryPrefix();

    /**
     * @return the prefix for dialling abroad from the country, e.g. "00"
     */
    String getInternationalPrefix();

    /**
     * @return the regular expression the national mobile numbers (without trunk) start with
     */
    String getMobilePrefixRegex();

    /**
     * @return the national trunk prefix, e.g. "0"
     */
    String getNationalTrunk();

    /**
     * Upper and lower bounds for the subscriber number's length, in digits.
     */
    int getSubscriberNumberLengthMax();

    int getSubscriberNumberLengthMin();

    /**
     * @return true if the rule lacks the prefixes needed to apply it
     */
    boolean isEmpty();
}
