/*
 * Turns a list of MobilePaymentOption items into RecyclerView rows, each inflated from the item
 * layout and showing the option's icon and text. onCreateViewHolder builds a ViewHolder that
 * caches the two child views. onBindViewHolder fetches the option at the position and passes it,
 * with the shared Listener, to ViewHolder.bind. bind fills the views and makes a click on the row
 * report that option back to the listener.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevo.merchant.Models.MobilePaymentOption;
import com.fenvevo.merchant.R;

import java.util.List;

public class MobilePaymentOptionAdapter extends RecyclerView.Adapter<MobilePaymentOptionAdapter.ViewHolder> {

    public interface Listener {
        void onMobilePaymentOptionSelected(MobilePaymentOption option);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mPaymentOptionImage;
        TextView mPaymentOptionName;

        public ViewHolder(View view) {
            super(view);
            mPaymentOptionImage = view.findViewById(R.id.mobile_payment_option_image);
            mPaymentOptionName = view.findViewById(R.id.mobile_payment_option_name);
        }

        /**
         * A new click listener is set on every bind, so a recycled row reports the option it is
         * showing now, not the one it showed when created. The listener must be non-null because
         * the click calls it directly.
         */
        public void bind(MobilePaymentOption option, final Listener listener) {
            mPaymentOptionImage.setImageResource(option.getIcon());
            mPaymentOptionName.setText(option.getText());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMobilePaymentOptionSelected(option);
                }
            });
        }
    }

    private final List<MobilePaymentOption> mOptions;
    private Listener mListener;

    public MobilePaymentOptionAdapter(List<MobilePaymentOption> options,
            Listener listener) {
        mOptions = options;
        mListener = listener;
    }

    @Override
    public MobilePaymentOptionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_mobile_payment_option, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MobilePaymentOptionAdapter.ViewHolder holder,
            int position) {
        MobilePaymentOption option = mOptions.get(position);
        // A null entry is not bound, so a recycled holder keeps the icon, text and click target it
        // was last given.
        if (option != null) {
            holder.bind(option, mListener);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (mOptions == null) {
            return 0;
        }

        return mOptions.size();
    }
}
