package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.util.Utils;

/**
 * This is a helper class to wrap generating an event handler together with the progress indicator
 * (dialog) and optionally a completion handler, after the RPC call has returned a rpc Event, to
 * dismiss the progress indicator and call a completion handler if necessary. If the event is an
 * error then by default a toast with the error will be shown.
 */
public class RpcEventProgressHelper {

    /**
     * Uses the context held by CoreState, so it needs no activity.
     */
    public static void displayErrorMessage(final rpcEvent response) {
        Toast.makeText(CoreState.Instance().getContext(), response.getPrintableErrorMessage(),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Ends an RPC wait for whatever was passed. A Dialog is dismissed and the event is not
     * forwarded. An RpcEventHandler receives the event. Null or any other object is ignored.
     */
    public static void finish(final Object object, final rpcEvent response) {
        if (object != null) {
            if (object instanceof Dialog) {
                try {
                    ((Dialog) object).dismiss();
                } catch (final IllegalArgumentException exception) {
                    // Dismissing a dialog whose window is already gone throws this exception, so
                    // it is logged instead of crashing.
                    Log.e("IllegalArgumentException: View not attached to window manager");
                }
                return;
            }
            if (object instanceof RpcEventHandler) {
                ((RpcEventHandler) object).onEvent(response);
            }
        }
    }

    public interface RpcEventHandler<T extends rpcEvent> {

        void onEvent(T result);
    }

    /**
     * Shows a message on successful operation (if a message id is given) or the error message of
     * a failed one, as a dialog if a title is given, otherwise as a toast.
     */
    public static class SimpleActionHandler extends ResponseProgressHandler {

        private final String mDialogTitle;
        private final int mMsgId;
        private final Context mContext;

        public SimpleActionHandler(@Nullable final Dialog progressIndicator, final Context context,
                                   @StringRes final int messageId,
                                   final String dialogTitle) {
            super(progressIndicator);
            mDialogTitle = dialogTitle;
            mMsgId = messageId;
            mContext = context;
        }

        public SimpleActionHandler(@Nullable final Dialog progressIndicator,
                                   final Context context,
                                   @StringRes final int messageId) {
            this(progressIndicator, context, messageId, null);
        }

        /**
         * Left empty so that the base class toast does not appear on top of the message shown by
         * onError.
         */
        @Override
        public void showErrorMessage(final rpcEvent response) {
            // onError shows it
        }

        @Override
        public void onError(@NonNull final rpcEvent response) {
            if (mContext != null) {
                showMessage(response.getPrintableErrorMessage());
            }
        }

        @Override
        public void onSuccess(@NonNull final rpcEvent response) {
            if (mContext != null) {
                // A message id of 0 means no success message, and showMessage skips null.
                showMessage(mMsgId != 0 ? mContext.getString(mMsgId) : null);
            }

        }

        private void showMessage(final String message) {
            // Null or empty messages are dropped, so an error without printable text shows
            // nothing.
            if (message != null && !message.isEmpty()) {
                if (mDialogTitle != null) {
                    Utils.showMessage(mContext, message, mDialogTitle);
                } else {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Base handler: dismisses the optional progress dialog, dispatches to onSuccess or onError,
     * then calls the optional completion handler. Each constructor sets at most one of the dialog
     * and the completion handler.
     */
    public abstract static class ResponseProgressHandler<T extends rpcEvent>
            implements RpcEventHandler<T> {

        @Nullable
        private Dialog mProgressIndicator;
        private RpcEventHandler<T> mOnCompleteHandler;

        public ResponseProgressHandler(@Nullable final Dialog progressIndicator) {
            mProgressIndicator = progressIndicator;
        }

        public ResponseProgressHandler() {
            //Nothing to set up, used without a progress indicator, only calls onSuccess/onError
        }

        public ResponseProgressHandler(final RpcEventHandler<T> onCompleteHandler) {
            mOnCompleteHandler = onCompleteHandler;
        }

        @Override
        public final void onEvent(final T response) {
            try {
                // The dialog is gone before the callbacks run. The reference is cleared even if
                // dismissing throws, so a repeated event never dismisses it again.
                if (mProgressIndicator != null && mProgressIndicator.isShowing()) {
                    mProgressIndicator.dismiss();
                }
            } catch (final IllegalArgumentException ie) {
                ie.getMessage();
            } finally {
                mProgressIndicator = null;
            }

            // On error the default toast comes first, then onError. Subclasses that show their own
            // message override showErrorMessage to do nothing.
            if (response.isError()) {
                showErrorMessage(response);
                onError(response);
            } else {
                onSuccess(response);
            }
            if (mOnCompleteHandler != null) {
                mOnCompleteHandler.onEvent(response);
                // Cleared after one call, so the completion handler runs at most once even if
                // onEvent is called again.
                mOnCompleteHandler = null;
            }
        }

        public void showErrorMessage(final rpcEvent response) {
            displayErrorMessage(response);
        }

        public abstract void onSuccess(@NonNull final T response);

        public abstract void onError(@NonNull final rpcEvent response);

        /**
         * Returns null once the first event has been handled.
         */
        public Dialog getProgressIndicator() {
            return mProgressIndicator;
        }
    }
}
