/*
 * Fills rows of an ArrayAdapter from a caller-given layout, writing each saved VPA's alias into a
 * label found by name.
 */
package com.belbevel.android.payment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.response.pmi.VaultedVpaData;
import com.belbevel.android.payment.service.ServiceManager;

import java.util.ArrayList;

/** The consumer's saved VPAs, one row each showing its alias. */
public class VaultedVpaAdapter extends ArrayAdapter<VaultedVpaData> {
    private final int layout;

    public VaultedVpaAdapter(Context context, int layout, ArrayList<VaultedVpaData> vpas, Checkout checkout,
                             String requestedPaymentMode, ServiceManager serviceManager) {
        super(context, layout, vpas);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when present. The layout passed to the constructor must contain a
        // view named belbevel_list_card_bankname_label, because the next lines look that view up
        // by name and set its text without a null check.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        int label = getContext().getResources().getIdentifier("belbevel_list_card_bankname_label", "id", getContext().getPackageName());
        ((TextView) row.findViewById(label)).setText(getItem(position).getAliasName());
        return row;
    }
}
