/*
 * Binds a caller-supplied list of UPI entries into rows inflated from a layout looked up by name,
 * and reports taps as adapter positions so the caller indexes its own list. The list reference is
 * kept as given, so later changes to it need an adapter notify call before the grid shows them.
 */
package com.belbevel.android.payment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belbevel.android.payment.model.request.UPIDTO;

import java.util.List;

/** A grid of UPI apps or handlers, each its icon and name; a tap hands its position to the listener. */
public class UpiAppAdapter extends RecyclerView.Adapter<UpiAppAdapter.Holder> {
    public interface UpiClickListener {
        void handleUPIClick(int pos);
    }

    private final Context context;
    private final List<UPIDTO> items;
    private final UpiClickListener listener;

    public UpiAppAdapter(Context context, List<UPIDTO> items, UpiClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View view, ImageView icon, TextView name) {
            super(view);
            this.icon = icon;
            this.name = name;
        }
    }

    /**
     * Resolves a resource id by name and type in the app's package; getIdentifier returns 0 when
     * no such resource exists.
     */
    private int id(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(id("belbevel_listitem_upi_app", "layout"), parent, false);
        // Finds the icon and name views once per created view, so binding reuses them instead of
        // searching again.
        return new Holder(view, view.findViewById(id("belbevel_upi_app_icon", "id")), view.findViewById(id("belbevel_upi_app_name", "id")));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        UPIDTO item = items.get(position);
        holder.name.setText(item.getName());
        // Entries without a drawable get the packaged generic UPI icon, which also replaces any
        // icon left on a recycled row.
        if (item.getDrawable() != null) {
            holder.icon.setImageDrawable(item.getDrawable());
        } else {
            holder.icon.setImageResource(id("belbevel_upi_icon", "drawable"));
        }
        // Reads the position at click time rather than capturing the bound one, so the index
        // follows later shifts; it is NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(v -> listener.handleUPIClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
