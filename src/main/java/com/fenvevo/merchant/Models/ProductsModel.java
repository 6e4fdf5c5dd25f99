/*
 * Lazily created singleton that caches products by id in the map inherited from EntitiesContainer
 * and sends product create, update and picture requests through rpcManager. Each action_ method
 * checks its input and posts an action with a private ResponseProgressHandler. The handler finds
 * the product again by id when the answer arrives, patches it, and posts ProductEditedEvent or
 * CatalogOperationErrorEvent on the CoreState bus. ProductShelvesModel calls removeFromCache and
 * shelfRemoved after deletes so the cache matches the shelves. The price actions only change the
 * cached product and send no request.
 */
package com.fenvevo.merchant.Models;

import android.graphics.Bitmap;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionAddProductPicture;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.CatalogOperationErrorEvent;
import com.fenvevo.merchant.events.ProductEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ProductsModel extends EntitiesContainer<kcProduct> {
    /**
     * Created on the first call to Instance() and reused after that.
     */
    protected static ProductsModel sInstance;

    protected ProductsModel() {
        super();
    }

    /**
     * True when any cached product's VAT id equals this rate's id. A rate with a null id is never
     * reported as in use.
     */
    public final boolean isVatInUse(final VatRate vatRate) {
        HashMap<Integer, kcProduct> products = getEntities();
        boolean result = false;
        if (mEntities != null) {
            final Integer id = vatRate.getId();
            if (null != id) {
                for (Map.Entry<Integer, kcProduct> e : products.entrySet()) {
                    if (e.getValue().getVatId() == id) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void addEntity(kcProduct product) {
        super.addEntity(product);
    }

    @Override
    public final void removeEntity(final kcProduct product) {
        super.removeEntity(product);
    }    
    
    /**
     * Reads the map directly, so an id that is not cached returns null.
     */
    public final kcProduct getProduct(final int productId) {
        return getEntities().get(productId);
    }
    
    /**
     * Runs locally with no request. Returns false if the price is null, the product is not cached,
     * or kcProduct.addPrice rejects the price.
     */
    public final boolean action_addPrice(final int productId, final kcPrice price){
        boolean isValid = null != price;
        kcProduct product = (kcProduct) getEntity(productId);
        isValid &= null != product;
        if (isValid){
            isValid &= product.addPrice(price);
        }
        return isValid;
    }   
    
    /**
     * Same checks as action_addPrice; the result also reflects what kcProduct.removePrice returns.
     */
    public final boolean action_removePrice(final int productId, final kcPrice price) {
        boolean isValid = null != price;
        kcProduct product = (kcProduct) getEntity(productId);
        isValid &= null != product;
        if (isValid){
            isValid &= product.removePrice(price);
        }
        return isValid;
    }
    
    /**
     * Rejects product id 0 or a null bitmap and finishes the handler; otherwise the image URL is
     * updated only after the upload succeeds.
     */
    public final boolean action_addProductPicture(final int productId, Bitmap bitmap, final RpcEventProgressHelper.RpcEventHandler customHandler){
        boolean isValid = 0 != productId && null != bitmap;
        if (isValid){
            rpcManager.Instance().postAction(new rpcActionAddProductPicture(productId, bitmap), true, null, new AddPictureHandler(productId, customHandler));
        } else {
            RpcEventProgressHelper.finish(customHandler, null);
        }
        return isValid;
    }
    
    /**
     * False for a null product or one whose id is not a key in the cache.
     */
    final boolean removeFromCache(final kcProduct product){
        boolean result = null != product && mEntities.containsKey(product.getId());
        if (result) mEntities.remove(product.getId());
        return result;
    }
    
    /**
     * Called by ProductShelvesModel after a shelf delete succeeds.
     */
    final void shelfRemoved(final int shelfIdRemoved){
        ArrayList<kcProduct> productsToRemove = new ArrayList<kcProduct>();
        for (Map.Entry<Integer, kcProduct> e : mEntities.entrySet()) {
            kcProduct p = e.getValue();
            if (p != null && p.getShelfId() == shelfIdRemoved){
                productsToRemove.add(p);
            }
        }
        // Removal waits for a second pass so the map is not changed while its entry set is being
        // iterated.
        for (kcProduct p : productsToRemove){
            removeFromCache(p);
        }
        productsToRemove.clear();
    }

    /**
     * oldShelf is the shelf id the product had before the edit; 0 turns off moving it between
     * shelves. The model is used to find that old shelf.
     */
    public final boolean action_updateProduct(final kcProduct product,
                                              final int oldShelf,
                                              final UserModel model,
                                              final RpcEventProgressHelper.RpcEventHandler customHandler){
        // Unlike the other request methods, a null product does not finish customHandler; only the
        // false return reports the rejection.
        boolean isValid = null != product;
        if (isValid) {
            rpcManager.Instance().postAction(
                    new rpcActionUpdateProduct(product), true, null,
                    new UpdateProductHandler(product, customHandler, oldShelf, model));
        }
        return isValid;
    }

    public final boolean action_createProduct(final kcProduct product,
                                              final int shelfId,
                                              final RpcEventProgressHelper.RpcEventHandler customHandler){
        // Only a product still marked new, with a positive shelf id, is sent; otherwise the method
        // returns false and does not finish customHandler.
        boolean isValid = null != product && product.isNewProduct() && shelfId > 0;
        if (isValid) {
            rpcManager.Instance().postAction(
                    new rpcActionCreateProduct(shelfId, product), true, null,
                    new CreateProductHandler(product, customHandler));
        }
        return isValid;
    }



    
    /**
     * Stores ids rather than the product, and fetches the cached product again when the answer
     * arrives.
     */
    private class UpdateProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateProduct> {
        final int mId;
        final int mOldShelfId;
        private final UserModel mUserModel;

        UpdateProductHandler(final kcProduct product,
                             final RpcEventProgressHelper.RpcEventHandler customHandler,
                             final int oldShelfId, UserModel userModel) {
            super(customHandler);
            mId = product.getId();
            mOldShelfId = oldShelfId;
            mUserModel = userModel;
        }

        @Override
        public void onSuccess(final rpcEventUpdateProduct event) {
            kcProduct product = (kcProduct) ProductsModel.this.getEntity(mId);
            if (null != product) {
                product.fromJson(event.getResultObject());
                // Moves the product only when an old shelf was given and the server's shelf id
                // differs from it. Example: old shelf 4 and a server result with shelf 7 take the
                // product off shelf 4 and add it to shelf 7; a result with shelf 4 moves nothing.
                if (0 != mOldShelfId && mOldShelfId != product.getShelfId()) {
                    final kcShelf oldShelf = mUserModel.getShelvesModel().getShelf(mOldShelfId);
                    if (null != oldShelf) {
                        oldShelf.removeProduct(product);
                    }
                    product.getShelf().addProduct(product);
                }
            }
            CoreState.getBus().post(new ProductEditedEvent());
        }

        @Override
        public void onError(final rpcEvent event) {
            // Restores the shelf id to the one given as oldShelf when that is nonzero; other
            // edited fields on the cached product are not rolled back.
            kcProduct product = (kcProduct) ProductsModel.this.getEntity(mId);
            if (null != product) {
                if (0 != mOldShelfId) {
                    product.setShelfId(mOldShelfId);
                }
            }
            CoreState.getBus().post(new CatalogOperationErrorEvent(event));
        }
    }    
    
    /**
     * Declared without a type argument, so onSuccess receives the base rpcEvent and casts it to
     * rpcEventAddProductPicture.
     */
    private class AddPictureHandler extends RpcEventProgressHelper.ResponseProgressHandler {
        int mProductId;

        AddPictureHandler(final int id, final RpcEventProgressHelper.RpcEventHandler customHandler){
            super(customHandler);
            mProductId = id;
        }

        @Override
        public void onSuccess(final rpcEvent baseEvent) {
            rpcEventAddProductPicture event = (rpcEventAddProductPicture) baseEvent;
            kcProduct p = (kcProduct) ProductsModel.Instance().getEntity(mProductId);
            if (null != p) {
                // Only the image URL is copied from the server's product; the other fields stay as
                // they are.
                p.setImageUrl(event.getSelf().getImageUrl());
            }
            CoreState.getBus().post(new ProductEditedEvent());
        }

        @Override
        public void onError(final rpcEvent event) {
            CoreState.getBus().post(new CatalogOperationErrorEvent(event));
        }
    }

    /**
     * Keeps the id the new product had before creation, so the cached object can be found when the
     * answer arrives.
     */
    private class CreateProductHandler
            extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateProduct> {
        private final int mProductId;

        public CreateProductHandler(final kcProduct product, final RpcEventProgressHelper.RpcEventHandler customHandler) {
            super(customHandler);
            mProductId = product.getId();
        }

        @Override
        public void onSuccess(final rpcEventCreateProduct event) {
            final kcProduct product = event.getSelf();
            final kcProduct temp = (kcProduct) ProductsModel.this.getEntity(mProductId);
            // Removes temp while it still carries the id it was looked up by. fromJson then copies
            // in the server's product, and temp is added back, so the same object stays in the
            // cache and goes onto its shelf. If temp is no longer cached, nothing changes and no
            // event is posted.
            if (null != temp) {
                removeEntity(temp);
                temp.fromJson(product.toJson());
                addEntity(temp);
                temp.getShelf().addProduct(temp);
                CoreState.getBus().post(new ProductEditedEvent());
            }
        }

        @Override
        public void onError(final rpcEvent event) {
            CoreState.getBus().post(new CatalogOperationErrorEvent(event));
        }
    }
    
    
    
    
    
    /**
     * Creates the instance on first use; every later call returns the same object.
     */
    public static ProductsModel Instance(){
         if (null == sInstance) sInstance = new ProductsModel();
         return sInstance;
    }
}
