/*
 * Uploads a product picture to the "upload" target: the bitmap is compressed to JPEG at quality
 * 75, Base64-encoded and sent with the product id and MIME type.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class rpcActionAddProductPicture extends rpcAction {

    private final static String COMMAND = "addProductPicture";

    public rpcActionAddProductPicture(int productId, Bitmap bitmap) {
        super(COMMAND, "upload");

        // Stays empty if compression or closing throws IOException, so the request then carries an
        // empty file_data.
        String bitmapString = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

            baos.close();
            bitmapString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
        }


        addKV("product_id", productId);
        addKV("file_data", bitmapString);
        addKV("mime_type", "image/jpeg");
    }

    @Override
    public Class getEventClass() {
        return rpcEventAddProductPicture.class;
    }
}
