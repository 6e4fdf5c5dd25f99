/*
 * Drives the catalog models against the payment backend, which is started once for the class. Each
 * step calls an action_ method and then waits through the host until the model shows the backend's
 * reply, or until the bus has carried the expected number of events. One test takes a shelf and a
 * product through creation, update, picture, rename, removal and deletion. The other has the
 * backend refuse an update and checks that the local change is rolled back. Bus events are
 * recorded from each test's start, so every count asserted is cumulative over that test, not per
 * step.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.ProductShelvesModel;
import com.fenvevo.merchant.Models.ProductsModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcPrice;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.events.CatalogOperationErrorEvent;
import com.fenvevo.merchant.events.ProductEditedEvent;
import com.fenvevo.merchant.events.RemoveProductEvent;
import com.fenvevo.merchant.events.ShelvesEditedEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The merchant's product catalog, edited through ProductShelvesModel and ProductsModel against the backend stand-in:
 * the models take over what the backend replies and post their events.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends ProgramTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
    }

    @Test
    public void editsShelvesAndProducts() {
        ProductShelvesModel shelves = ProgramHost.logIn().getShelvesModel();
        ProductsModel products = ProductsModel.Instance();
        // Recording starts before the first action, so the counts asserted later include the
        // events of every earlier step.
        List<Object> events = ProgramHost.recordBusEvents();

        shelves.action_createShelf("Coffee", null);
        // Shelves are created one at a time, each awaited, so the first created sits at index 0
        // and the second at index 1 as read below.
        mHost.runUntil("the first shelf", () -> shelves.getShelfCount() == 1);
        shelves.action_createShelf("Tea", null);
        mHost.runUntil("the second shelf", () -> shelves.getShelfCount() == 2);
        kcShelf coffee = shelves.getEntity(0);
        kcShelf tea = shelves.getEntity(1);
        assertEquals("Coffee", coffee.getName());
        // The backend's shelf ids are positive and rise in creation order, so tea's id is greater
        // than coffee's.
        assertTrue(coffee.getId() > 0 && tea.getId() > coffee.getId());

        // a new product has local (negative) ids until the backend gives it its own
        kcProduct beans = kcProduct.newProduct(0).setTitle("Espresso beans").setShelfId(coffee.getId());
        beans.addPrice(new kcPrice("250 g", "7.50"));
        // The product goes into the model before the create call, so the object whose id the
        // backend replaces is the one looked up later; assertSame shows no copy took its place.
        products.addEntity(beans);
        products.action_createProduct(beans, coffee.getId(), null);
        mHost.runUntil("the product's id", () -> !beans.isNewProduct());
        assertSame(beans, products.getProduct(beans.getId()));
        // The backend replaces the price's id with a positive one too, not only the product's.
        assertTrue(beans.getPrices().get(0).getId() > 0);

        // moved to the other shelf with a second price
        beans.setTitle("Espresso beans, dark").setShelfId(tea.getId());
        beans.addPrice(new kcPrice("1 kg", "25.00"));
        // The update passes the shelf the product was on before the change, coffee, while the
        // product itself already carries tea's id.
        products.action_updateProduct(beans, coffee.getId(), CoreState.Instance().get(UserModel.class), null);
        // The count of 2 is cumulative, so it also covers any such event posted for the creation,
        // not only this update.
        mHost.runUntil("the product's update", () -> count(events, ProductEditedEvent.class) == 2);
        assertEquals("Espresso beans, dark", beans.getTitle());
        assertEquals(2, beans.getPrices().size());
        // Only the newly added price had no backend id before the update; its positive id shows
        // the backend assigned one.
        assertTrue(beans.getPrices().get(1).getId() > 0);
        // removeProduct returns false because the product is no longer in coffee's list; had it
        // still been there, this call would also have removed it.
        assertFalse("no longer on the first shelf", coffee.removeProduct(beans));

        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // A 16 by 16 bitmap filled with one colour is enough to upload; the wait ends once the
        // model stores the URL the backend returned, whose path contains the product's id.
        picture.eraseColor(Color.rgb(111, 78, 55));
        products.action_addProductPicture(beans.getId(), picture, null);
        mHost.runUntil("the product's picture", () -> beans.getImageUrl() != null);
        assertTrue(beans.getImageUrl(), beans.getImageUrl().contains("images/products/" + beans.getId() + "/"));

        shelves.action_renameShelf(tea.getId(), "Tea and coffee", null);
        // The count of 3 includes the events from the earlier shelf steps; it reaches 4 after the
        // deletion below.
        mHost.runUntil("the renamed shelf", () -> count(events, ShelvesEditedEvent.class) == 3);
        assertEquals("Tea and coffee", tea.getName());

        // The id is kept before removal so the lookup afterwards can still use it.
        int beansId = beans.getId();
        shelves.action_removeProduct(beans, null);
        mHost.runUntil("the product's removal", () -> count(events, RemoveProductEvent.class) == 1);
        assertNull(products.getProduct(beansId));

        // Deleting coffee, which no longer holds the product, leaves tea as the only shelf, now at
        // index 0.
        shelves.action_deleteShelf(coffee.getId(), null);
        mHost.runUntil("the shelf's removal", () -> shelves.getShelfCount() == 1);
        assertSame(tea, shelves.getEntity(0));
        assertEquals(4, count(events, ShelvesEditedEvent.class));
        assertEquals(0, count(events, CatalogOperationErrorEvent.class));
    }

    @Test
    public void refusedChangeIsUndoneAndReported() {
        ProductShelvesModel shelves = ProgramHost.logIn().getShelvesModel();
        List<Object> events = ProgramHost.recordBusEvents();
        shelves.action_createShelf("Cakes", null);
        mHost.runUntil("the shelf", () -> shelves.getShelfCount() == 1);
        int shelfId = shelves.getEntity(0).getId();
        // a product that was deleted on another device
        kcProduct gone = new kcProduct().setTitle("Cheesecake").setShelfId(shelfId);
        // The id is set by hand, so the product exists in the local model only and was never
        // created through the backend in this test.
        gone.setId(9999);
        ProductsModel.Instance().addEntity(gone);

        // The shelf is changed locally before the call; the refusal is expected to put shelfId
        // back to its earlier value.
        gone.setShelfId(4242);
        ProductsModel.Instance().action_updateProduct(gone, shelfId, CoreState.Instance().get(UserModel.class), null);
        mHost.runUntil("the error", () -> count(events, CatalogOperationErrorEvent.class) == 1);

        assertEquals(shelfId, gone.getShelfId());
        assertEquals("This product no longer exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(events, ProductEditedEvent.class));
    }

    /**
     * Counts events that are instances of the type, so subclasses count too; an empty list gives
     * 0.
     */
    static int count(List<Object> events, Class<?> type) {
        int count = 0;
        for (Object event : events) {
            count += type.isInstance(event) ? 1 : 0;
        }
        return count;
    }
}
