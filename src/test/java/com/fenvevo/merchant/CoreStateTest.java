/*
 * Checks the dependency graph that CoreState builds on init: the scope's bindings, the controllers
 * subscribed on the shared bus, and the fields injected into the card reader controller. Each test
 * calls CoreState.init with the Robolectric application, and the After method resets Toothpick so
 * that no scope carries into the next test.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.tracking.LogEventTracker;
import com.fenvevo.readerlib.model.ConnectionMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import toothpick.Toothpick;

@RunWith(RobolectricTestRunner.class)
public class CoreStateTest {

    @After
    public void closeScopes() {
        // Toothpick keeps every opened scope in a static map; each CoreState opens its own
        Toothpick.reset();
    }

    @Test
    public void initBuildsGraphAndInjectsCardReaderController() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CoreState.init(app);
        CoreState core = CoreState.Instance();

        // both modules are installed in the scope
        assertSame(app, core.get(Context.class));
        assertTrue(core.get(EventTracker.class) instanceof LogEventTracker);
        // the controllers listen on the bus
        assertTrue(CoreState.getBus().hasSubscriberForEvent(SendCheckoutRequestEvent.class));
        assertTrue(CoreState.getBus().hasSubscriberForEvent(SendSignatureEvent.class));
        assertNotNull(core.getCheckoutFlowController());
        assertNotNull(core.getPaymentController());

        EmvCardReaderController controller = core.get(EmvCardReaderController.class);
        // Two lookups return the same object, so the controller is bound as one instance per
        // scope.
        assertSame(controller, core.get(EmvCardReaderController.class));
        // Reads the private fields by reflection to show that the controller received the scope's
        // own tracker and quality handler, not other instances.
        assertSame(core.get(EventTracker.class), member(controller, "mTracker"));
        assertSame(core.get(ReaderQualityIndicatorEventHandler.class),
                member(controller, "mReaderQualityIndicatorEventHandler"));
    }

    @Test
    public void stoneReaderHasNoConnectionModeSet() throws Exception {
        CoreState.init(RuntimeEnvironment.getApplication());
        // The user details select checkout preference 7, whose keyword list marks the reader type;
        // with that preference, CoreState reports no connection mode.
        CoreState.Instance().get(UserModel.class).setUserDetails(JsonHelperFactory.getParser().parseModel(
                "{\"settings\":{\"checkout_preference_id\":7},\"checkout_preferences\":[{\"id\":7,\"keywords\":"
                        + "[\"pax-stone\"]}]}", UserDetails.class));

        assertEquals(ConnectionMode.NOT_SET, CoreState.getConnectionMode());
    }

    /**
     * Looks the field up on the object's own class only, so a field declared in a superclass would
     * throw NoSuchFieldException.
     */
    private static Object member(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
