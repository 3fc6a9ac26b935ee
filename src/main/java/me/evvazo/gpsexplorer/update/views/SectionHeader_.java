/*
 * Inflates list_item_section_header into a SectionHeader and binds headerTextView to the view with
 * id header, following the same registration and inflation sequence as FmsFieldView_. Constructors
 * register onViewChanged with this view's private notifier, and the first onFinishInflate inflates
 * the layout and triggers it.
 */
package me.evvazo.gpsexplorer.update.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.evvazo.gpsexplorer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SectionHeader_ extends SectionHeader
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SectionHeader_(Context context) {
        super(context);
        init_();
    }

    public SectionHeader_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SectionHeader_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Creating the view in code bypasses XML inflation, so build calls onFinishInflate itself to
     * inflate and bind before returning.
     */
    public static SectionHeader build(Context context) {
        SectionHeader_ instance = new SectionHeader_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_section_header, this);
            // Notifying only after inflate ensures findViewById can see the header view when
            // onViewChanged runs.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass call runs on every invocation, including repeats where the guard skips
        // inflation.
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static SectionHeader build(Context context, AttributeSet attrs) {
        SectionHeader_ instance = new SectionHeader_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SectionHeader build(Context context, AttributeSet attrs, int defStyle) {
        SectionHeader_ instance = new SectionHeader_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        // If the layout has no view with id header, this leaves the field null and setHeader would
        // fail.
        headerTextView = hasViews.internalFindViewById(R.id.header);
    }
}
