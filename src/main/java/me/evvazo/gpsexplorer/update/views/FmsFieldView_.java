/*
 * Subclass of FmsFieldView that inflates the list_item_fms_field layout into itself and binds
 * fieldName and blockName. Each constructor registers the view with its own notifier. The first
 * onFinishInflate then inflates the layout and fires that notifier, which calls onViewChanged to
 * look up the two text views. The build factories create an instance and call onFinishInflate
 * directly, so views made in code are bound just like ones inflated from XML.
 */
package me.evvazo.gpsexplorer.update.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.evvazo.gpsexplorer.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FmsFieldView_ extends FmsFieldView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice, since onFinishInflate runs when the view is
     * inflated from XML and is also called by build.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FmsFieldView_(Context context) {
        super(context);
        init_();
    }

    public FmsFieldView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public FmsFieldView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static FmsFieldView build(Context context) {
        FmsFieldView_ instance = new FmsFieldView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_item_fms_field, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped in only around registration and the previous one is restored, so
        // this listener lands on this view's notifier without disturbing any other.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static FmsFieldView build(Context context, AttributeSet attrs) {
        FmsFieldView_ instance = new FmsFieldView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static FmsFieldView build(Context context, AttributeSet attrs, int defStyle) {
        FmsFieldView_ instance = new FmsFieldView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public void onViewChanged(HasViews hasViews) {
        fieldName = hasViews.internalFindViewById(R.id.fms_field_name);
        blockName = hasViews.internalFindViewById(R.id.fms_block_label);
    }
}
