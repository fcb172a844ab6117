package io.moj.mobile.android.motion.ui.shared.adapterDelegate;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows one kind of {@link ItemModel} in a {@link RecyclerDelegationAdapter}: it claims its models
 * through {@link #isForViewType}, and its {@link #getViewType()} (commonly the row's layout id)
 * must be unique within the adapter.
 */
public abstract class AdapterDelegate {

    protected final Context context;

    public AdapterDelegate(@NonNull Context context) {
        this.context = context;
    }

    public abstract int getViewType();

    public abstract boolean isForViewType(@NonNull ItemModel item, int position);

    @NonNull
    public abstract RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent);

    public abstract void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemModel item, int position);
}
