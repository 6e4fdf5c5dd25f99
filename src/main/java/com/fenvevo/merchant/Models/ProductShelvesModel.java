/*
 * Keeps the in-memory list of shelves and sends shelf create, rename and delete requests, plus
 * product delete requests, through rpcManager. Each action_ method checks its input and posts an
 * action with a private handler built on RpcEventProgressHelper.ResponseProgressHandler. On bad
 * input it instead passes the caller's handler or dialog to RpcEventProgressHelper.finish with a
 * null event. The handlers change mShelves or kcShelf objects only when the server answers, drop
 * cached products through ProductsModel, and post ShelvesEditedEvent or RemoveProductEvent on the
 * CoreState bus.
 */
package com.fenvevo.merchant.Models;

import android.app.Dialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.events.CatalogOperationErrorEvent;
import com.fenvevo.merchant.events.RemoveProductEvent;
import com.fenvevo.merchant.events.ShelvesEditedEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ProductShelvesModel {
    /**
     * Replaced wholesale by setShelves, which stores the caller's list object itself, so later
     * changes made here are visible through the caller's reference and the reverse. Lookups by id
     * scan this list linearly and skip null entries.
     */
    protected ArrayList<kcShelf> mShelves = new ArrayList<>();

    public final int getShelfCount() {
        return mShelves.size();
    }

    public final void setShelves(ArrayList<kcShelf> shelves) {
        mShelves = shelves;
    }    
    
    /**
     * Returns true only when a request was posted; a null or empty name sends nothing.
     */
    public final boolean action_createShelf(final String shelfName, final RpcEventProgressHelper.RpcEventHandler customHandler){
        boolean isValid = shelfName != null && !shelfName.isEmpty();
        if (isValid){
            rpcManager.Instance().postAction(new rpcActionCreateShelf(shelfName), true, null, new CreateShelfHandler(customHandler));
        } else {
            RpcEventProgressHelper.finish(customHandler, null);
        }
        return isValid;
    }
    
    /**
     * Shelf id 0 is treated as no shelf and rejected without a request.
     */
    public final boolean action_deleteShelf(final int shelfId, final RpcEventProgressHelper.RpcEventHandler customHandler){
        boolean isValid = 0 != shelfId;
        if (isValid){
            rpcManager.Instance().postAction(new rpcActionDeleteShelf(shelfId), true, null, new DeleteShelfHandler(shelfId, customHandler));
        } else {
            RpcEventProgressHelper.finish(customHandler, null);
        }
        return isValid;
    }
    
    /**
     * The rename is applied locally before the request is sent, so the list shows the new name at
     * once; the old name is kept in the handler so onError can put it back. An id not found in
     * mShelves also counts as invalid and finishes the handler.
     */
    public final boolean action_renameShelf(final int shelfId, final String newName, final RpcEventProgressHelper.RpcEventHandler customHandler){
        boolean isValid = 0 != shelfId && newName != null && !newName.isEmpty();
        if (isValid){
            kcShelf shelf = getShelf(shelfId);
            isValid = null != shelf;
            if (isValid){
                String oldName = shelf.getName();
                shelf.setName(newName);
                rpcManager.Instance().postAction(new rpcActionUpdateShelf(shelf), true, null, new RenameShelfHandler(shelfId, oldName, customHandler));
            }
        }
        if (!isValid){
            RpcEventProgressHelper.finish(customHandler, null);
        }
        return isValid;
    }    
    
    /**
     * The product must already be on a shelf, because RemoveProductHandler.onSuccess removes it
     * from product.getShelf().
     */
    public final boolean action_removeProduct(final kcProduct product, final Dialog dialog){
        boolean isValid = null != product && null != product.getShelf();
        if (isValid) {
            rpcManager.Instance().postAction(new rpcActionDeleteProduct(product), true, null, new RemoveProductHandler(product, dialog));
        } else {
            RpcEventProgressHelper.finish(dialog, null);
        }
        return isValid;
    }

    public final ArrayList<kcShelf> getEntities(){
        return mShelves;
    }
    
    /**
     * Out-of-range positions, including negative ones, return null instead of throwing.
     */
    public final kcShelf getEntity(final int pos){
        if ( pos >= 0 && pos < mShelves.size() ) {
            return mShelves.get(pos);
        }
        return null;
    }

    public final String[] getTitles(){
        return getTitles(null);
    }
    
    /**
     * A null or empty firstTitle is not added. Example: firstTitle "All" with shelves named A and
     * B gives {"All", "A", "B"}.
     */
    public final String[] getTitles(final String firstTitle){
        boolean addFirst = null != firstTitle && !firstTitle.isEmpty();
        String[] result = new String[getShelfCount() + (addFirst ? 1 : 0)];
        int i = 0;
        if (addFirst){
            result[i++] = firstTitle;
        }
        for (final kcShelf shelf : mShelves) {
            if (shelf != null) {
                result[i++] = shelf.getName();
            }
        }
        return result;
    }
    
    /**
     * Walks backwards from the last index and stops as soon as result becomes non-negative, so
     * with duplicate ids the highest position wins. Example: ids [3, 5, 3] searched for 3 give 2.
     * Returns -1 when nothing matches.
     */
    public final int getPosFromId(final int shelfId){
        int result = -1;
        for (int i = mShelves.size(); 0 > result && --i >= 0;){
            kcShelf shelf = mShelves.get(i);
            if (shelf != null && shelf.getId() == shelfId){
                result = i;
            }
        }
        return result;
    }    
    
    public final kcShelf getShelf(int shelfId){
        final int pos = getPosFromId(shelfId);
        return 0 <= pos ? mShelves.get(pos) : null;
    }    
    
    public final void sortShelves() {
        Collections.sort(mShelves, new Comparator<kcShelf>() {
            @Override
            public int compare(final kcShelf lhs, final kcShelf rhs) {
                // Sorts by getOrder ascending, then by name ignoring case, then by id. Example:
                // two shelves with order 1 named "bread" and "Apples" come out Apples first.
                int order = lhs.getOrder() - rhs.getOrder();
                if (order == 0) {
                    order = lhs.getName().compareToIgnoreCase(rhs.getName());
                    if (order == 0) {
                        order = lhs.getId() - rhs.getId();
                    }
                }
                return order;
            }
        });
    }    
    
    /**
     * Stores only the shelf id and the previous name, and looks the shelf up again when the answer
     * arrives, because the list may have changed in between.
     */
    private class RenameShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateShelf> {
        protected final int mShelfId;
        protected final String mOldName;

        public RenameShelfHandler(final int shelfId, final String oldName, final RpcEventProgressHelper.RpcEventHandler customHandler){
            super(customHandler);
            mShelfId = shelfId;
            mOldName = oldName;
        }

        @Override
        public void onSuccess(final rpcEventUpdateShelf event) {
            kcShelf shelf = getShelf(mShelfId);
            if (null != shelf) {
                // Overwrites the local shelf with the server's version of it, so any name
                // normalisation by the server replaces the optimistic one.
                shelf.fromJson(event.getResultObject());
            }
            CoreState.getBus().post(new ShelvesEditedEvent());
        }

        @Override
        public void onError(final rpcEvent event) {
            // Only the name is rolled back and no event is posted, so listeners never saw the
            // failed rename.
            kcShelf shelf = getShelf(mShelfId);
            if (null != shelf){
                shelf.setName(mOldName);
            }
        }
    }    
    
    /**
     * On error only a warning is logged, and the shelf stays in the list.
     */
    private class DeleteShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteShelf> {
        protected final int mShelfId;

        public DeleteShelfHandler(final int shelfId, final RpcEventProgressHelper.RpcEventHandler customHandler){
            super(customHandler);
            mShelfId = shelfId;
        }

        @Override
        public void onSuccess(final rpcEventDeleteShelf event) {
            final int pos = getPosFromId(mShelfId);
            if (0 <= pos){
                mShelves.remove(pos);
            }
            // Runs even when the shelf is no longer in mShelves, so cached products that point at
            // the deleted shelf id are always dropped.
            ProductsModel.Instance().shelfRemoved(mShelfId);
            CoreState.getBus().post(new ShelvesEditedEvent());
        }

        @Override
        public void onError(final rpcEvent event) {
            Log.w("DeleteShelfHandler.onError: " + event.getPrintableErrorMessage());
        }
    }    
    
    private class CreateShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateShelf> {

        public CreateShelfHandler(final RpcEventProgressHelper.RpcEventHandler customHandler){
            super(customHandler);
        }

        @Override
        public void onSuccess(final rpcEventCreateShelf event) {
            //Add the shelf returned by the server.
            final kcShelf shelf = event.getSelf();
            // The shelf object comes from the event, not from anything held locally, so the
            // server's id and fields are used as they are.
            final int newShelfId = shelf.getId();
            mShelves.add(shelf);
            // Products sent with the new shelf are loaded from the "products" array of the result.
            final JSONArray products = jsonUtil.getArrayObject(event.getResultObject(), "products");
            shelf.loadProducts(products);
            // The new shelf is appended and then the whole list is re-sorted, so it takes its
            // place by order, name and id.
            sortShelves();
            CoreState.getBus().post(new ShelvesEditedEvent());
        }

        @Override
        public void onError(final rpcEvent event) {
            Log.w("CreateShelfHandler.onError: " + event.getPrintableErrorMessage());
        }
    }
    
    /**
     * Ties progress to a Dialog rather than an RpcEventHandler.
     */
    private class RemoveProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteProduct> {
        protected final kcProduct mProduct;

        public RemoveProductHandler(final kcProduct product, final Dialog dialog){
            super(dialog);
            mProduct = product;
        }

        @Override
        public void onSuccess(final rpcEventDeleteProduct event) {
            // The cache is cleared and RemoveProductEvent is posted only if the shelf actually
            // held the product, which avoids a second removal and event for the same product.
            if (mProduct.getShelf().removeProduct(mProduct)){
                ProductsModel.Instance().removeFromCache(mProduct);
                CoreState.getBus().post(new RemoveProductEvent());
            }
        }

        @Override
        public void onError(final rpcEvent event) {
            // Logs the product as JSON and posts CatalogOperationErrorEvent; the shelf and the
            // cache are left unchanged.
            Log.e("RemoveProductHandler.onEvent - Product remove failed " + mProduct.toJson().toString());
            CoreState.getBus().post(new CatalogOperationErrorEvent(event));
        }
    }    
}
