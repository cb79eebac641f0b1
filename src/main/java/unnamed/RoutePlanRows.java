/*
 * Supplies the row bindings and view holders of the route plan list, and the handling of taps on
 * stop names. A LegLinkSpan placed on a stop name in a leg's text passes its leg and which to a
 * StepClickHandler. The handler picks the start or end stop and gives it to the adapter's
 * listener, but only when that stop has a location. Bus, walk and tram rows share StepItemBinding
 * and StepViewHolder, so only the holder class tells their kinds apart.
 */
package unnamed;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/** The start row of item_list_plan_step_start; nothing is bound in it. */
final class StartStepBinding {
    final ConstraintLayout root;

    StartStepBinding(ConstraintLayout root, View description, View divider, View guideline, View icon, ConstraintLayout container, View transportLine) {
        this.root = root;
    }
}

/** A leg row (bus, walk or tram layout): its description, start time and duration. */
final class StepItemBinding {
    final ConstraintLayout root;
    final TextView description;
    final TextView time;
    final TextView timeInterval;

    StepItemBinding(ConstraintLayout root, TextView description, TextView time, TextView timeInterval, int layout) {
        this.root = root;
        this.description = description;
        this.time = time;
        this.timeInterval = timeInterval;
    }
}

/**
 * Serves both the start row and the finish row; either binding gives only its root, so nothing is
 * filled in when such a row is bound.
 */
final class StartFinishViewHolder extends RecyclerViewHolder {
    StartFinishViewHolder(StartStepBinding binding) {
        super(binding.root);
    }

    StartFinishViewHolder(FinishStepBinding binding) {
        super(binding.root);
    }
}

/**
 * Keeps the binding so that the leg's description, start time and duration can be written when the
 * row is bound.
 */
class StepViewHolder extends RecyclerViewHolder {
    final StepItemBinding binding;

    StepViewHolder(StepItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
}

final class BusViewHolder extends StepViewHolder {
    BusViewHolder(StepItemBinding binding) {
        super(binding);
    }
}

final class WalkViewHolder extends StepViewHolder {
    WalkViewHolder(StepItemBinding binding) {
        super(binding);
    }
}

final class TramViewHolder extends StepViewHolder {
    TramViewHolder(StepItemBinding binding) {
        super(binding);
    }
}

/**
 * A tapped stop name of a leg of kind code (0 walk, 1 and 2 bus, 3 and 4 tram): hands the stop
 * with a location to the adapter's listener.
 */
final class StepClickHandler {
    final RoutePlanAdapter adapter;
    final int code;

    StepClickHandler(RoutePlanAdapter adapter, int code) {
        this.adapter = adapter;
        this.code = code;
    }

    /** which: 0 and 3 the leg's end stop, 1 and 2 its start stop. */
    void onClick(RouteLeg step, int which) {
        // Any which other than 0 or 3 keeps the start stop, not only 1 and 2.
        StopPoint stop = step.getStartStop();
        if (which == 0 || which == 3) {
            LegEndpoint end = step.getEndStop();
            // The end is rebuilt as a StopPoint so the listener takes one type. A missing end
            // gives null, and then no call is made.
            stop = end == null ? null : new StopPoint(end.getName(), end.getLocation());
        }
        // A stop without a location, such as the user's own point, is dropped, so a tap on it does
        // nothing.
        if (stop != null && stop.getLocation() != null) {
            adapter.listener.invoke(stop);
        }
    }
}

/** The link on a stop name in a leg's text; which picks the stop (see StepClickHandler). */
final class LegLinkSpan extends ClickableSpan {
    final RouteLeg step;
    final StepClickHandler handler;
    final int which;

    LegLinkSpan(RouteLeg step, StepClickHandler handler, Context context, int which) {
        this.step = step;
        this.handler = handler;
        this.which = which;
    }

    @Override
    public void onClick(View widget) {
        // All the work happens in the handler; the span only carries the leg and which.
        handler.onClick(step, which);
    }
}
