/*
 * Checks how results and models parsed by the shared JSON parser are read, in three cases. A
 * result names a screen to show but defines no screens. A button has no confirmation. Key and
 * field names are looked up while the default locale is Turkish.
 */
package com.fenvevo.merchant.serverdriven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvevo.merchant.Network.json.JsonHelper;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.FieldSet;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.RpcResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Locale;

/**
 * The server-driven checkout's state and model as read from the backend's results.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowStateTest {

    /**
     * One parser serves every test in the class. It turns JSON text into results or into a
     * requested model class.
     */
    private final JsonHelper mParser = JsonHelperFactory.getParser();

    @Test
    public void resultWithoutScreensHasNone() throws Exception {
        RpcResult result = mParser.parseResult("{\"show_screen\":\"success\"}");

        assertNull(result.getScreen("success"));
        assertTrue(result.getScreenMap().isEmpty());
        // Even with no screen definitions, addScreens still returns the name of the screen the
        // result asks to show, here "success".
        assertEquals("success", new FlowState().addScreens("{\"show_screen\":\"success\"}"));
    }

    @Test
    public void buttonWithoutConfirmationHasNoValidOne() throws Exception {
        assertFalse(mParser.parseModel("{\"name\":\"Pay\"}", ButtonData.class).hasValidConfirmation());
    }

    @Test
    public void namesAreMatchedInTurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Turkish case rules map 'i' and 'I' to dotted and dotless letters. A name such as
        // "signature" or "expiration_month" compared after a locale-dependent case change would
        // then not match.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertNotNull(FlowState.getStaticScreenForRef("signature_screen"));
            Params params = new Params();
            params.put(Collections.singletonMap("signature", "{}"));
            assertEquals("{}", params.get(Params.Key.SIGNATURE));
            FieldSet fieldSet = mParser.parseModel(
                    "{\"fields\":{\"expiration_month\":{}},\"display\":[\"expiration_month\"]}", FieldSet.class);
            assertNotNull(fieldSet.getField(fieldSet.getDisplay().get(0)));
        } finally {
            // Restores the saved default so later tests in the same JVM do not run under Turkish
            // rules.
            Locale.setDefault(locale);
        }
    }
}
