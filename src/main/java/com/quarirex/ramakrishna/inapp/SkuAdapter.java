/*
 * Shows each subscription's period, price, title and description as a list row, and marks a row as
 * purchased when a preference flag exists under its SKU ID. Tapping a row builds billing
 * parameters from that row's details and launches them on the owning InAppActivity's billing
 * client, so the adapter works only when it is given that activity. Rows appear in the reverse of
 * the order in which the details arrived.
 */
package com.quarirex.ramakrishna.inapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.quarirex.ramakrishna.R;
import com.quarirex.ramakrishna.interfaces.ClickListener;
import com.quarirex.ramakrishna.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.SkuViewHolder> {

    /**
     * The adapter's own list, filled by the constructor in reversed order.
     */
    private List<SkuDetails> data = new ArrayList<>();
    private Activity context;

    /**
     * Inserting each item at index 0 reverses the input, so details [A, B] are shown as [B, A].
     */
    SkuAdapter(Activity context, List<SkuDetails> data){
        this.context = context;
        for(SkuDetails detail: data){
            this.data.add(0, detail);
        }
    }

    @NonNull
    @Override
    public SkuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sku, parent, false);
        return new SkuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SkuViewHolder holder, int position) {

        SkuDetails skuDetails = data.get(position);

        // Per-SKU flag that InAppActivity writes once a purchase is acknowledged.
        if(PrefUtils.getBool(context, skuDetails.getSku())){
            holder.tvPurchased.setVisibility(View.VISIBLE);
        } else {
            holder.tvPurchased.setVisibility(View.GONE);
        }


        holder.tvPeriod.setText(displaySubscriptionPeriod(skuDetails.getSubscriptionPeriod()));
        holder.tvPrice.setText(skuDetails.getPrice());
        // Strips this fixed parenthesised suffix; titles without it are left unchanged.
        holder.tvTitle.setText(skuDetails.getTitle().replace(" (Thakur Ramakrishna - Audio)", ""));
        holder.tvDescription.setText(skuDetails.getDescription());
        // Each bind sets a new listener, so a recycled holder launches the details at its current
        // position; the cast requires the context to be an InAppActivity.
        holder.setClickListener(new ClickListener() {
            @Override
            public void onClick(View view, int pos) {
                // An activity reference from which the billing flow will be launched.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(data.get(pos))
                        .build();

                ((InAppActivity)context).client.launchBillingFlow(context, billingFlowParams);
            }
        });
    }


    /**
     * Shows a user friendly subscription period
     * @param s i.e P3Y
     * @return i.e 3 Year
     */
    private String displaySubscriptionPeriod(String s) {
        // Copies every character between the leading 'P' and the last character, then names the
        // last letter as the unit: "P1M" gives "1 Month", "P12M" gives "12 Month". Any other unit
        // letter adds no suffix, so "P1W" gives just "1". The input needs at least two characters,
        // or charAt throws.
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 1; i < s.length()-1;i++){
            sb.append(s.charAt(i));
        }
        // After the loop, i is length-1, the index of the unit letter.
        if(s.charAt(i) == 'D'){
            sb.append(" Day");
        }else if(s.charAt(i) == 'M'){
            sb.append(" Month");
        }else if(s.charAt(i) == 'Y'){
            sb.append(" Year");
        }
        return sb.toString();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the five text views; a row tap forwards the holder's current adapter position to
     * whatever listener the last bind set.
     */
    class SkuViewHolder extends RecyclerView.ViewHolder{

        TextView tvTitle, tvDescription, tvPrice, tvPeriod, tvPurchased;

        void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        ClickListener clickListener;

        SkuViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvPeriod = itemView.findViewById(R.id.tvPeriod);
            tvPurchased = itemView.findViewById(R.id.tv_purchased);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing until onBindViewHolder has set a listener.
                    if(clickListener != null){
                        clickListener.onClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }
}
