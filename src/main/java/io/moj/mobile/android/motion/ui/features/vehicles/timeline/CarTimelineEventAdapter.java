/*
 * Keeps its own list of the events to show, filtered by type, and binds each one to a row. A row
 * shows the type's icon and colours, a title, an optional summary and the start time of day.
 * setTimeline is the only way to change the rows: it clears the list, copies the visible items and
 * redraws every row. Each view holder handles its own row's clicks and checks its position against
 * the current list before calling the listener, which may be null.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem;
import io.moj.mobile.android.motion.data.model.timeline.TimelineType;
import io.moj.mobile.module.utility.android.extension.ColorExtensionsKt;

/**
 * The events that happened during a trip (a timeline item's embedded items), one row each, shown
 * under a trip of the timeline or of the trip details. A tap on a row reports its item.
 */
public class CarTimelineEventAdapter extends RecyclerView.Adapter<CarTimelineEventAdapter.EventViewHolder> {

    /** Only the time of day, as DateUtils.FORMAT_SHOW_TIME. */
    private static final int DATE_FORMAT_TIME_ONLY = DateUtils.FORMAT_SHOW_TIME;

    public interface OnTimelineClickListener {
        void onItemClicked(@NonNull TimelineItem timelineItem);
    }

    /**
     * Never replaced, only cleared and refilled; getTimeline returns this same list object, not a
     * copy.
     */
    private final List<TimelineItem> timeline = new ArrayList<>();
    @Nullable
    private OnTimelineClickListener onTimelineClickListener;

    @Nullable
    public OnTimelineClickListener getOnTimelineClickListener() {
        return onTimelineClickListener;
    }

    public void setOnTimelineClickListener(@Nullable OnTimelineClickListener listener) {
        this.onTimelineClickListener = listener;
    }

    @Nullable
    public List<TimelineItem> getTimeline() {
        return timeline;
    }

    /** Replaces the rows; items of a type the timeline hides are left out, null clears. */
    public void setTimeline(@Nullable List<TimelineItem> items) {
        timeline.clear();
        if (items != null) {
            for (TimelineItem item : items) {
                // An item whose type is null is left out too. For example, of items typed shown,
                // hidden and null, only the first is kept.
                if (item.getType() != null && item.getType().getShouldShowOnTimeline()) {
                    timeline.add(item);
                }
            }
        }
        // Runs even when items is null, so clearing also redraws the list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return timeline.size();
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_car_timeline, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        holder.bind(timeline.get(position));
    }

    class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView dateTextView;
        private final TextView titleTextView;
        private final TextView descriptionTextView;
        private final TextView timeTextView;
        private final ImageView iconImageView;
        private final ImageView iconBackgroundImageView;

        EventViewHolder(@NonNull View itemView) {
            super(itemView);
            dateTextView = itemView.findViewById(R.id.txt_timeline_title);
            titleTextView = itemView.findViewById(R.id.txt_event_title);
            descriptionTextView = itemView.findViewById(R.id.txt_description);
            timeTextView = itemView.findViewById(R.id.txt_event_time);
            iconImageView = itemView.findViewById(R.id.img_icon);
            iconBackgroundImageView = itemView.findViewById(R.id.img_icon_bg);
            // The holder is set as its row's click listener once, here, rather than on every bind.
            itemView.setOnClickListener(this);
        }

        void bind(@NonNull TimelineItem item) {
            Context context = itemView.getContext();
            // The events of one trip share its day, so no date header is shown.
            dateTextView.setVisibility(View.GONE);

            TimelineType type = item.getType();
            // The icon is tinted with the theme's primary foreground colour and its background
            // with the type's default colour attribute. Both use SRC_ATOP, so only the image's own
            // opaque pixels take the colour. When the item has no name, the title falls back to
            // the type's string.
            if (type != null) {
                iconImageView.setImageResource(type.getDrawableResId());
                iconImageView.setColorFilter(ColorExtensionsKt.resolveColorAttr(context, R.attr.primaryForegroundColor),
                        PorterDuff.Mode.SRC_ATOP);
                iconBackgroundImageView.setColorFilter(ColorExtensionsKt.resolveColorAttr(context, type.getDefaultColorAttrId()),
                        PorterDuff.Mode.SRC_ATOP);
                titleTextView.setText(item.getName() != null ? item.getName() : context.getString(type.getStringResId()));
            } else {
                // Without a type there is no fallback, so a null name shows an empty title.
                titleTextView.setText(item.getName());
            }
            descriptionTextView.setText(item.getSummary());
            // The description is hidden only for a null summary; an empty string keeps it visible
            // with no text.
            descriptionTextView.setVisibility(item.getSummary() == null ? View.GONE : View.VISIBLE);
            // The start time is passed as epoch milliseconds to formatDateTime. FORMAT_SHOW_TIME
            // alone gives only the time in the locale's format, for example 14:05, with no date.
            timeTextView.setText(DateUtils.formatDateTime(context, item.getStartTimeAsLong(), DATE_FORMAT_TIME_ONLY));
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // The position is checked against the list as it is now, since a tap can land after
            // setTimeline has shrunk the list but before the rows are redrawn. Without a listener,
            // taps do nothing.
            if (position != RecyclerView.NO_POSITION && position < timeline.size() && onTimelineClickListener != null) {
                onTimelineClickListener.onItemClicked(timeline.get(position));
            }
        }
    }
}
