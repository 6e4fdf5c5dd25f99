/*
 * Fills the image loader, user model and POS helper fields of a TxFailedFragment from a Toothpick
 * scope. Each value is looked up by its class in that scope.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.PosHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.lang.Override;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class TxFailedFragment$$MemberInjector implements MemberInjector<TxFailedFragment> {
  @Override
  public void inject(TxFailedFragment target, Scope scope) {
    target.mImageLoader = scope.getInstance(ImageLoader.class);
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mPosHelper = scope.getInstance(PosHelper.class);
  }
}
