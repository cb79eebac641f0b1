/*
 * Builds the rows of a route plan list from a list of route legs, with a start row first, one row
 * per leg and a finish row last. getItemViewType maps each position to a view type from the leg's
 * mode, and onCreateViewHolder inflates the matching layout and checks that its required child
 * views are present. onBindViewHolder then fills each leg row with its start time, its duration in
 * minutes and a bold description. In that description, stop names become tappable link spans and
 * the line name is coloured. Bus and tram rows share buildStepText for that description, while
 * walk rows build their own text inline.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evsaro.coreapp.R;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.textview.MaterialTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Every list position is offset by one from the leg list, because position 0 is the extra start
 * row and position steps.size()+1 is the extra finish row.
 */
public final class RoutePlanAdapter extends BaseStepAdapter {
    /**
     * The constructor keeps the caller's list itself, not a copy, and every count, view type and
     * bind reads it directly.
     */
    public final ArrayList<RouteLeg> steps;
    public final OnStepClickListener listener;

    /**
     * Does no validation, so a null steps list fails on the first getItemCount or getItemViewType
     * call.
     */
    public RoutePlanAdapter(ArrayList<RouteLeg> steps, OnStepClickListener listener) {
        this.steps = steps;
        this.listener = listener;
    }

    // View types: 0 start, 1 finish, 2 walk, 3 bus, 4 tram
    @Override
    public final int getItemViewType(int position) {
        int type;

        // Position 0 and the last position have no leg behind them, so they are checked first to
        // avoid indexing outside the leg list.
        if (position == 0) {
            type = 0;
        } else if (position == (steps.size() + 1)) {
            type = 1;
        } else {
            // Shifts past the start row, so leg i sits at position i+1. For example, position 1
            // reads leg 0.
            int newPosition = position - 1;

            if (Intrinsics.areEqual(steps.get(newPosition).getMode(), "BUS")) {
                type = 3;
            } else if (Intrinsics.areEqual(steps.get(newPosition).getMode(), "WALK")) {
                type = 2;
            } else if (Intrinsics.areEqual(steps.get(newPosition).getMode(), "TRAM")) {
                type = 4;
            } else {
                // Any leg whose mode is not BUS, WALK or TRAM, including a null mode, falls back
                // to type 1. It is then inflated and bound as a finish row with no leg data.
                type = 1;
            }
        }

        return type;
    }

    @Override
    public final RecyclerViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        // Each case inflates its layout without attaching it to the parent, then looks up the
        // required children one by one. Before each lookup the case stores that child's id in id,
        // so when a lookup fails, id names exactly the child that is missing.
        switch (viewType) {
            case 0: {
                // The start layout needs description, divider, guideline, icon and transport line,
                // and all of them go into the binding.
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_plan_step_start, parent, false);

                int id = R.id.description;
                MaterialTextView description = (MaterialTextView) ViewLookup.findChildView(id, root);
                if (description != null) {
                    id = R.id.divider;
                    MaterialDivider divider = (MaterialDivider) ViewLookup.findChildView(id, root);
                    if (divider != null) {
                        id = R.id.guideline_vertical_start;
                        Guideline glVerticalStart = (Guideline) ViewLookup.findChildView(id, root);
                        if (glVerticalStart != null) {
                            id = R.id.icon;
                            View icon = ViewLookup.findChildView(id, root);
                            if (icon != null) {
                                ConstraintLayout constraintLayout = (ConstraintLayout) root;
                                id = R.id.transport_line;
                                View transportLine = ViewLookup.findChildView(id, root);
                                if (transportLine != null) {
                                    // The root ConstraintLayout is passed twice, once as the
                                    // binding root and once as the layout itself.
                                    StartStepBinding binding = new StartStepBinding(constraintLayout, description, divider, glVerticalStart, icon, constraintLayout, transportLine);
                                    return new StartFinishViewHolder(binding);
                                }
                            }
                        }
                    }
                }
                // This is reached only when one of the lookups above returned null. The resource
                // name of the last id tried goes into the exception message, so a layout that
                // lacks a child fails at creation rather than at bind time.
                String missingId = root.getResources().getResourceName(id);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
            // The bus layout must contain the guideline, icon and transport line as well, even
            // though only the root, description, time and time interval go into the binding.
            case 3: {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_plan_step_bus, parent, false);

                int id = R.id.description;
                MaterialTextView description = (MaterialTextView) ViewLookup.findChildView(id, root);
                if (description != null) {
                    id = R.id.guideline_vertical_start;
                    Guideline glVertical = (Guideline) ViewLookup.findChildView(id, root);
                    if (glVertical != null) {
                        id = R.id.icon;
                        AppCompatImageView icon = (AppCompatImageView) ViewLookup.findChildView(id, root);
                        if (icon != null) {
                            ConstraintLayout constraintLayout = (ConstraintLayout) root;
                            id = R.id.time;
                            MaterialTextView time = (MaterialTextView) ViewLookup.findChildView(id, root);
                            if (time != null) {
                                id = R.id.time_interval;
                                MaterialTextView timeInterval = (MaterialTextView) ViewLookup.findChildView(id, root);
                                if (timeInterval != null) {
                                    id = R.id.transport_line;
                                    View transportLine = ViewLookup.findChildView(id, root);
                                    if (transportLine != null) {
                                        // The final argument is 0 for bus, 1 for walk and 2 for
                                        // tram. It is the only thing that tells these three
                                        // otherwise identical bindings apart.
                                        StepItemBinding binding = new StepItemBinding(constraintLayout, description, time, timeInterval, 0);
                                        return new BusViewHolder(binding);
                                    }
                                }
                            }
                        }
                    }
                }
                String missingId = root.getResources().getResourceName(id);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
            // The walk layout differs from bus and tram only in needing walk_line in place of
            // transport_line.
            case 2:
            {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_plan_step_walk, parent, false);

                int id = R.id.description;
                MaterialTextView description = (MaterialTextView) ViewLookup.findChildView(id, root);
                if (description != null) {
                    id = R.id.guideline_vertical_start;
                    Guideline glVertical = (Guideline) ViewLookup.findChildView(id, root);
                    if (glVertical != null) {
                        id = R.id.icon;
                        AppCompatImageView icon = (AppCompatImageView) ViewLookup.findChildView(id, root);
                        if (icon != null) {
                            ConstraintLayout constraintLayout = (ConstraintLayout) root;
                            id = R.id.time;
                            MaterialTextView time = (MaterialTextView) ViewLookup.findChildView(id, root);
                            if (time != null) {
                                id = R.id.time_interval;
                                MaterialTextView timeInterval = (MaterialTextView) ViewLookup.findChildView(id, root);
                                if (timeInterval != null) {
                                    id = R.id.walk_line;
                                    View walkLine = ViewLookup.findChildView(id, root);
                                    if (walkLine != null) {
                                        StepItemBinding binding = new StepItemBinding(constraintLayout, description, time, timeInterval, 1);
                                        return new WalkViewHolder(binding);
                                    }
                                }
                            }
                        }
                    }
                }
                String missingId = root.getResources().getResourceName(id);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
            // Tram rows use their own layout, item_list_plan_tram, but otherwise follow the same
            // checks as bus rows.
            case 4:
            {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_plan_tram, parent, false);

                int id = R.id.description;
                MaterialTextView description = (MaterialTextView) ViewLookup.findChildView(id, root);
                if (description != null) {
                    id = R.id.guideline_vertical_start;
                    Guideline glVerticalStart = (Guideline) ViewLookup.findChildView(id, root);
                    if (glVerticalStart != null) {
                        id = R.id.icon;
                        AppCompatImageView icon = (AppCompatImageView) ViewLookup.findChildView(id, root);
                        if (icon != null) {
                            ConstraintLayout constraintLayout = (ConstraintLayout) root;
                            id = R.id.time;
                            MaterialTextView time = (MaterialTextView) ViewLookup.findChildView(id, root);
                            if (time != null) {
                                id = R.id.time_interval;
                                MaterialTextView timeInterval = (MaterialTextView) ViewLookup.findChildView(id, root);
                                if (timeInterval != null) {
                                    id = R.id.transport_line;
                                    View transportLine = ViewLookup.findChildView(id, root);
                                    if (transportLine != null) {
                                        StepItemBinding binding = new StepItemBinding(constraintLayout, description, time, timeInterval, 2);
                                        return new TramViewHolder(binding);
                                    }
                                }
                            }
                        }
                    }
                }
                String missingId = root.getResources().getResourceName(id);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
            // Type 1 and any type not listed above both get the finish layout. That layout has no
            // divider, unlike the start layout.
            default: {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_plan_step_finish, parent, false);

                int id = R.id.description;
                MaterialTextView description = (MaterialTextView) ViewLookup.findChildView(id, root);
                if (description != null) {
                    id = R.id.guideline_vertical_start;
                    Guideline glVerticalStart = (Guideline) ViewLookup.findChildView(id, root);
                    if (glVerticalStart != null) {
                        id = R.id.icon;
                        View icon = ViewLookup.findChildView(id, root);
                        if (icon != null) {
                            ConstraintLayout constraintLayout = (ConstraintLayout) root;
                            id = R.id.transport_line;
                            View transportLine = ViewLookup.findChildView(id, root);
                            if (transportLine != null) {
                                FinishStepBinding binding = new FinishStepBinding(constraintLayout, description, glVerticalStart, icon, constraintLayout, transportLine);
                                return new StartFinishViewHolder(binding);
                            }
                        }
                    }
                }
                String missingId = root.getResources().getResourceName(id);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
    }

    @Override
    public final int getItemCount() {
        // Adds the start and finish rows around the legs. For example, 3 legs give 5 rows:
        // position 0 is the start row, positions 1 to 3 are legs and position 4 is the finish row.
        // An empty list still shows both rows.
        return steps.size() + 2;
    }

    @Override
    public final void onBindViewHolder(RecyclerViewHolder holder, int position) {
        View itemView = holder.itemView;
        // Chooses what to bind by the type stored on the holder, not by recomputing the type from
        // the position.
        switch (holder.viewType) {
            // Start and finish rows show only what their layouts already contain, so nothing is
            // bound to them.
            case 0:
            case 1: {
                break;
            }
            case 3: {
                // This undoes the start-row offset. It assumes the holder at this position really
                // is a leg row.
                int pos = position - 1;

                // If the holder is of another class, nothing is bound and the row keeps whatever
                // text it showed before.
                if (holder instanceof BusViewHolder) {
                    BusViewHolder busHolder = (BusViewHolder) holder;
                    RouteLeg step = steps.get(pos);
                    StepItemBinding binding = busHolder.binding;
                    TextView time = binding.time;

                    // The start time is taken as epoch milliseconds and shown as a 24-hour
                    // hour:minute clock in the Turkish locale.
                    Locale locale = Locale.forLanguageTag("tr");
                    // toMinutes truncates, so a 150-second leg shows as 2 minutes and a 59-second
                    // leg shows as 0.
                    String interval = String.valueOf(TimeUnit.SECONDS.toMinutes(step.getDurationSeconds()));
                    time.setText(new SimpleDateFormat("HH:mm", locale).format(new Date(step.getStartTime())));
                    binding.timeInterval.setText(itemView.getContext().getString(R.string.minute_with_value, interval));
                    Context context = itemView.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");

                    // Bus rows use handler codes 1 and 2 for the end link and the start link. Tram
                    // rows use 3 and 4 instead, so taps on the two kinds of row can be told apart.
                    SpannableStringBuilder stepDescription = buildStepText(context, step, new StepClickHandler(this, 1), new StepClickHandler(this, 2));
                    TextView description = binding.description;
                    description.setText(stepDescription, TextView.BufferType.SPANNABLE);
                    // Without a link movement method, the clickable spans in the text would not
                    // react to taps.
                    description.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            }
            case 2: {
                int pos = position - 1;

                if (holder instanceof WalkViewHolder) {
                    WalkViewHolder walkHolder = (WalkViewHolder) holder;
                    RouteLeg step = steps.get(pos);
                    StepItemBinding binding = walkHolder.binding;
                    TextView time = binding.time;

                    Locale locale = Locale.forLanguageTag("tr");
                    String interval = String.valueOf(TimeUnit.SECONDS.toMinutes(step.getDurationSeconds()));
                    time.setText(new SimpleDateFormat("HH:mm", locale).format(new Date(step.getStartTime())));
                    binding.timeInterval.setText(itemView.getContext().getString(R.string.minute_with_value, interval));
                    Context context = itemView.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");

                    // A single handler with code 0 serves both walk links. The two links are told
                    // apart only by the last argument of LegLinkSpan, which is 2 for the start and
                    // 3 for the end.
                    StepClickHandler walkLinkListener = new StepClickHandler(this, 0);
                    SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();

                    StopPoint startStop = step.getStartStop();
                    GeoPoint startPoint = startStop != null ? startStop.getLocation() : null;
                    LegEndpoint endStop = step.getEndStop();
                    GeoPoint endPoint = endStop != null ? endStop.getLocation() : null;

                    // Text depends on which ends of the walk are stations with a location
                    String walkText;
                    // For example, a walk from a located stop to a point with no location takes
                    // the station-to-map text, with only the start name filled in.
                    if (startPoint == null && endPoint == null) {
                        walkText = context.getString(R.string.get_on_walk_location_to_map);
                    } else if (startPoint != null && endPoint != null) {
                        // startPoint is non-null here, so the start stop exists and reading it
                        // again cannot fail. A null name is replaced by an empty string.
                        String startName = step.getStartStop().getName();
                        String endName = step.getEndStop().getName();
                        walkText = context.getString(R.string.get_on_walk_station_to_station, new Object[]{
                                startName != null ? startName : "",
                                endName != null ? endName : ""
                        });
                    } else if (startPoint != null) {
                        String stationName = step.getStartStop().getName();
                        walkText = context.getString(R.string.get_on_walk_station_to_map, new Object[]{
                                stationName != null ? stationName : ""
                        });
                    } else {
                        // Only the end has a location in this branch, yet the end stop is still
                        // null-checked before its name is read.
                        String endName = endStop != null ? endStop.getName() : null;
                        walkText = context.getString(R.string.get_on_walk_map_to_station, new Object[]{
                                endName != null ? endName : ""
                        });
                    }

                    Intrinsics.checkNotNull(walkText);
                    SpannableString string = new SpannableString(walkText);

                    String startLegName;
                    if (startStop != null) {
                        startLegName = startStop.getName();
                    } else {
                        startLegName = null;
                    }

                    // A null or empty start name adds no link. Searching for an empty string would
                    // match at index 0 and produce a zero-length span.
                    boolean isEmpty = startLegName != null ? startLegName.length() == 0 : true;
                    if (!isEmpty) {
                        Intrinsics.checkNotNull(startStop);
                        String startName = startStop.getName();
                        // Only the first case-sensitive match is linked. If the same text appears
                        // earlier in the sentence, the link lands on that earlier text.
                        int startLegIndex = StringsKt.indexOf(walkText, startName != null ? startName : "", 0, false);
                        if (startLegIndex >= 0) {
                            // The span length comes from the name read again from the leg, which
                            // is the same text that was searched for. For example, a match at 12
                            // of a 5-character name covers 12 to 17.
                            LegLinkSpan startLinkSpan = new LegLinkSpan(step, walkLinkListener, context, 2);
                            String linkedStartName = step.getStartStop().getName();
                            Intrinsics.checkNotNull(linkedStartName);
                            string.setSpan(
                                    startLinkSpan,
                                    startLegIndex,
                                    startLegIndex + linkedStartName.length(),
                                    0
                            );
                        }
                    }

                    boolean endNameEmpty;
                    String endLegName;
                    if (endStop != null) {
                        endLegName = endStop.getName();
                    } else {
                        endLegName = null;
                    }

                    // The end name goes through the same null and empty checks as the start name,
                    // so only a real name becomes a link.
                    if (endLegName != null) {
                        endNameEmpty = endLegName.length() == 0;
                    } else {
                        endNameEmpty = true;
                    }

                    if (!endNameEmpty) {
                        Intrinsics.checkNotNull(endStop);
                        String endName = endStop.getName();
                        // When the start and end names are equal, both searches return the same
                        // index. The end span is then laid over the start span.
                        int endLegIndex = StringsKt.indexOf(walkText, endName != null ? endName : "", 0, false);
                        if (endLegIndex >= 0) {
                            LegLinkSpan endLinkSpan = new LegLinkSpan(step, walkLinkListener, context, 3);
                            String linkedEndName = step.getEndStop().getName();
                            Intrinsics.checkNotNull(linkedEndName);
                            string.setSpan(
                                    endLinkSpan,
                                    endLegIndex,
                                    endLegIndex + linkedEndName.length(),
                                    0
                            );
                        }
                    }

                    // The builder starts empty, so the bold span runs from 0 over the whole
                    // sentence, underneath the link spans copied in with it.
                    StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                    int length = descriptionBuilder.length();
                    descriptionBuilder.append(string);
                    descriptionBuilder.setSpan(
                            boldSpan,
                            length,
                            descriptionBuilder.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    );

                    TextView description = binding.description;
                    description.setText(descriptionBuilder, TextView.BufferType.SPANNABLE);
                    description.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            }
            // Tram rows are bound exactly like bus rows, differing only in the handler codes.
            case 4: {
                int pos = position - 1;

                if (holder instanceof TramViewHolder) {
                    TramViewHolder tramHolder = (TramViewHolder) holder;
                    RouteLeg step = steps.get(pos);
                    StepItemBinding binding = tramHolder.binding;
                    TextView time = binding.time;

                    Locale locale = Locale.forLanguageTag("tr");
                    String interval = String.valueOf(TimeUnit.SECONDS.toMinutes(step.getDurationSeconds()));
                    time.setText(new SimpleDateFormat("HH:mm", locale).format(new Date(step.getStartTime())));
                    binding.timeInterval.setText(itemView.getContext().getString(R.string.minute_with_value, interval));
                    Context context = itemView.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");

                    SpannableStringBuilder stepDescription = buildStepText(context, step, new StepClickHandler(this, 3), new StepClickHandler(this, 4));
                    TextView description = binding.description;
                    description.setText(stepDescription, TextView.BufferType.SPANNABLE);
                    description.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            }
            // Types without a case here get nothing bound.
            default:
                break;
        }
    }

    /**
     * Builds the bold ride description for a bus or tram leg. The start stop's location chooses
     * between two string resources, and the end name, start name and line name are then found in
     * the result by text search. Each name gets a span only where it is non-empty and actually
     * appears in the text.
     */
    public static SpannableStringBuilder buildStepText(Context context, RouteLeg step, StepClickHandler startLinkListener, StepClickHandler endLinkListener) {
        SpannableStringBuilder descriptionBuilder = new SpannableStringBuilder();

        GeoPoint point;
        StopPoint stop = step.getStartStop();
        if (stop != null) {
            point = stop.getLocation();
        } else {
            point = null;
        }

        String localizedString;
        SpannableString string;
        // Without a start location, the text names only the line and the end stop. When a location
        // is present, the start stop name comes first.
        if (point == null) {
            LegEndpoint end = step.getEndStop();
            String endName = end != null ? end.getName() : null;
            String lineName;
            localizedString = context.getString(R.string.get_on_route_without_station, new Object[]{
                    ((lineName = step.getLineName()) != null) ? lineName : "",
                    (endName != null) ? endName : ""
            });
            Intrinsics.checkNotNull(localizedString);
            string = new SpannableString(localizedString);

        } else {
            LegEndpoint end = step.getEndStop();
            String endName = end != null ? end.getName() : null;
            String startName;
            String lineName;
            // The start stop is known to be non-null here because its location was read above.
            localizedString = context.getString(R.string.get_on_route, new Object[]{
                    ((startName = step.getStartStop().getName()) != null) ? startName : "",
                    ((lineName = step.getLineName()) != null) ? lineName : "",
                    (endName != null) ? endName : ""
            });
            Intrinsics.checkNotNull(localizedString);
            string = new SpannableString(localizedString);
        }
        String endSearchName;
        LegEndpoint endLeg = step.getEndStop();
        String endLegName = endLeg != null ? endLeg.getName() : null;
        if (endLegName != null) {
            endSearchName = endLegName;
        } else {
            endSearchName = "";
        }

        // This finds the first occurrence of the end name. For a null end name the search is for
        // an empty string, which matches at index 0, but the emptiness check below keeps that from
        // producing a span.
        int startIndex = StringsKt.indexOf(localizedString, endSearchName, 0, false);
        if (startIndex >= 0) {
            LegEndpoint nameLeg = step.getEndStop();
            String name = nameLeg != null ? nameLeg.getName() : null;
            boolean isEmpty = name == null || name.length() == 0;
            if (!isEmpty) {
                // The end link carries code 0 and the start link carries code 1. Their listeners
                // are the separate handlers passed in by the caller.
                LegLinkSpan endLinkSpan = new LegLinkSpan(step, endLinkListener, context, 0);
                LegEndpoint linkedEnd = step.getEndStop();
                Intrinsics.checkNotNull(linkedEnd);
                String linkedEndName = linkedEnd.getName();
                Intrinsics.checkNotNull(linkedEndName);
                string.setSpan(
                        endLinkSpan,
                        startIndex,
                        startIndex + linkedEndName.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }

        // The start name is checked whichever resource was used, so a start stop whose location is
        // null can still get a link if its name happens to appear in the text.
        StopPoint start = step.getStartStop();
        String startLegName;
        if (start != null) {
            startLegName = start.getName();
        } else {
            startLegName = null;
        }

        boolean startNameEmpty;
        if (startLegName != null) {
            startNameEmpty = startLegName.length() == 0;
        } else {
            startNameEmpty = true;
        }

        if (!startNameEmpty) {
            LegLinkSpan startLinkSpan = new LegLinkSpan(step, startLinkListener, context, 1);
            StopPoint startStop = step.getStartStop();
            String startName;
            if (startStop != null) {
                startName = startStop.getName();
            } else {
                startName = null;
            }

            // The start link covers the start name where the text holds it; without a start
            // location the text leaves the name out, and there is no start link.
            startIndex = StringsKt.indexOf(localizedString, startName != null ? startName : "", 0, false);
            if (startIndex >= 0) {
                string.setSpan(
                        startLinkSpan,
                        startIndex,
                        startIndex + (startName != null ? startName : "").length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }

        // The line name is searched for in the whole text. If it first appears inside a stop name,
        // that earlier text is coloured instead.
        String lineName = step.getLineName();
        int busLineNameStartIndex = StringsKt.indexOf(localizedString, lineName != null ? lineName : "", 0, false);
        if (busLineNameStartIndex >= 0) {
            if (!(lineName == null || lineName.length() == 0)) {
                // Bus and tram lines both take the bus colour.
                ForegroundColorSpan busColorSpan = new ForegroundColorSpan(
                        ContextCompat.getColor(context, R.color.bus_color));

                String coloredLineName = step.getLineName();
                Intrinsics.checkNotNull(coloredLineName);
                string.setSpan(
                        busColorSpan,
                        busLineNameStartIndex,
                        busLineNameStartIndex + coloredLineName.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }

        // SPAN_INCLUSIVE_EXCLUSIVE makes the bold span also cover text inserted at its start, but
        // not text appended at its end.
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        int length = descriptionBuilder.length();
        descriptionBuilder.append(string);
        descriptionBuilder.setSpan(
                boldSpan,
                length,
                descriptionBuilder.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        );

        // The caller owns the returned builder and puts it into the text view as spannable text.
        return descriptionBuilder;
    }
}
