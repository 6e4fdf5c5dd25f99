/*
 * Parses backend JSON into the models with the app's parser and checks edge cases: a logo with no
 * images, a transaction sent through a Parcel, and a kcObject's dirty check after a value changes
 * type.
 */
package com.fenvevo.merchant.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The models the backend's replies are read into: the branding logos, the transaction and the catalog's objects.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void logoWithoutImagesHasNoUrl() throws Exception {
        BrandingLogo logo = JsonHelperFactory.getParser().parseModel("{\"usage\":\"signature_android\"}",
                BrandingLogo.class);

        // With no image list in the JSON, the lookup finds nothing and returns null rather than
        // failing.
        assertNull(logo.getImageUrlForUsageAndResolution("signature_android", "xhdpi"));
    }

    @Test
    public void transactionKeepsItsReferencesThroughParcel() throws Exception {
        Transaction sent = JsonHelperFactory.getParser().parseModel("{\"tx_code\":\"TX1001\",\"external_reference\":"
                + "\"ORDER-7\",\"mcc\":\"5812\",\"soft_descriptor\":\"CAFE\"}", Transaction.class);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Without rewinding to 0, reading would start where writing ended and find no data.
        parcel.setDataPosition(0);

        Transaction received = Transaction.CREATOR.createFromParcel(parcel);

        assertEquals("ORDER-7", received.getExternalReference());
        assertEquals("5812", received.getMcc());
        assertEquals("CAFE", received.getSoftDescriptor());
        parcel.recycle();
    }

    @Test
    public void arrayReplacedByPlainValueIsDirty() throws Exception {
        kcObject object = new kcObject();
        object.fromJson(new JSONObject("{\"tags\":[\"hot\"]}"));
        // begin_transaction takes the state that the dirty check compares against, so the change
        // below must come after it.
        object.begin_transaction();

        // Replacing the array with a plain string of the same text still counts as a change.
        object.getJsonObject().put("tags", "hot");

        assertTrue(object.isDirty());
    }
}
