/*
 * Binds a list of servers to RecyclerView rows, each showing the server name and a flag image read
 * from the assets folder flag. A tap on a row passes that row's server to the single listener set
 * through setOnItemClickListner.
 */
package com.draronix.ai;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draronix.ai.vpn.Server;
import com.line.vpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Rows of the country sheet: a server's flag and name each.
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    /**
     * Kept by reference, so the owner's later changes to the list appear once the adapter is
     * notified.
     */
    private final ArrayList<Server> servers;
    private final Context context;
    /**
     * May stay null; taps are then ignored.
     */
    private OnItemClickListner onItemClickListner;

    public interface OnItemClickListner {
        void onItemClick(Server server);
    }

    public MyAdapter(ArrayList<Server> servers, Context context) {
        this.servers = servers;
        this.context = context;
    }

    public void setOnItemClickListner(OnItemClickListner onItemClickListner) {
        this.onItemClickListner = onItemClickListner;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView adds the row itself; passing the parent
        // still lets the row's layout params resolve.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Server server = servers.get(position);
        holder.tvCountryName.setText(server.getServerName());
        // try-with-resources closes the asset stream even if decoding fails; a missing flag file
        // is only logged and leaves whatever image the recycled holder last showed.
        try (InputStream flag = context.getAssets().open("flag/" + server.getFlag())) {
            holder.ivFlag.setImageBitmap(BitmapFactory.decodeStream(flag));
        } catch (IOException ex) {
            Log.e("error", ex.getMessage());
        }
        // A fresh listener is set on every bind, so a recycled row reports the server it shows now
        // and not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after binding still receives
                // taps.
                if (onItemClickListner != null)
                    onItemClickListner.onItemClick(server);
            }
        });
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivFlag;
        final TextView tvCountryName;

        ViewHolder(View itemView) {
            super(itemView);
            ivFlag = itemView.findViewById(R.id.iv_flag);
            tvCountryName = itemView.findViewById(R.id.tv_country_name);
        }
    }
}
