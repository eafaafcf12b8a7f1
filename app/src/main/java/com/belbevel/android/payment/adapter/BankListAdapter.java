/*
 * Builds a flat list of bank rows in which some positions are section headers, recorded by index
 * as they are appended. The list view asks isEnabled to block picks on those positions and getView
 * to bold them. Entries must be added in display order, because a header's index is fixed at the
 * moment it is added.
 */
package com.belbevel.android.payment.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbevel.android.payment.model.response.pmi.BankEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The banks of one payment mode under their section headers. Each row shows the bank's name in the view
 * belbevel_list_pm_text_label; headers are bold and cannot be picked.
 */
public class BankListAdapter extends BaseAdapter {
    private final Context context;
    private final List<BankEntry> entries = new ArrayList<>();
    /**
     * Positions in entries that hold headers. These stay valid only because entries is appended to
     * and never reordered or trimmed.
     */
    private final Set<Integer> headers = new HashSet<>();

    public BankListAdapter(Context context, String mode) {
        this.context = context;
    }

    public void addSectionHeaderItem(BankEntry header) {
        // The index is taken before appending. With three entries already present, the header is
        // stored at index 3 and 3 is remembered.
        headers.add(entries.size());
        entries.add(header);
        notifyDataSetChanged();
    }

    public void addItem(BankEntry item) {
        entries.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public BankEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !headers.contains(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String pkg = context.getPackageName();
        // Reuses a recycled row when one is given. The layout and the label are found by name in
        // the app's package on each call, not through generated ids.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(
                context.getResources().getIdentifier("belbevel_listitem_bank", "layout", pkg), parent, false);
        TextView label = row.findViewById(context.getResources().getIdentifier("belbevel_list_pm_text_label", "id", pkg));
        label.setText(entries.get(position).getBankName());
        label.setTypeface(label.getTypeface(), headers.contains(position) ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
