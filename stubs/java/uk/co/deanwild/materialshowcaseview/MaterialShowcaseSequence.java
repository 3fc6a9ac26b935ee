// Stand-in for MaterialShowcaseView 1.x (uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence):
// shows its showcases one after the other, the next when the previous is dismissed. Its progress is
// remembered under its id (SharedPreferences MaterialShowcaseView.PREFS_NAME), so each item is
// shown once: a finished sequence does not show again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private final Activity mActivity;
    private final String mKey;
    private final List<MaterialShowcaseView> mItems = new ArrayList<>();
    private ShowcaseConfig mConfig;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        mActivity = activity;
        mKey = "sequence_" + sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        if (mConfig != null && mConfig.getDelay() >= 0) {
            view.setDelay(mConfig.getDelay());
        }
        mItems.add(view);
        return this;
    }

    public void start() {
        showItem(MaterialShowcaseView.prefs(mActivity).getInt(mKey, 0));
    }

    private void showItem(final int position) {
        if (position >= mItems.size()) {
            return;
        }
        MaterialShowcaseView view = mItems.get(position);
        view.setDismissListener(new MaterialShowcaseView.OnDismissListener() {
            @Override
            public void onDismissed(MaterialShowcaseView v) {
                MaterialShowcaseView.prefs(mActivity).edit().putInt(mKey, position + 1).apply();
                showItem(position + 1);
            }
        });
        if (!view.show()) {
            showItem(position + 1);
        }
    }
}
