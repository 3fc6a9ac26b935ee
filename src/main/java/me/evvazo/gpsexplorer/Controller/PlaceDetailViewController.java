package me.evvazo.gpsexplorer.Controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import me.evvazo.gpsexplorer.R;

// PlaceDetailActivity: step 0 shows the place, step 1 the destination to send, then sends it
public class PlaceDetailViewController extends BaseActionController {

    private SendDestinationViewController mSendController;

    PlaceDetailViewController(Context context, SendDestinationViewController sendController) {
        mContext = context;
        mSendController = sendController;
    }

    @Override
    public void setView(View view) {
        Intent intent = ((BaseActionActivity) mContext).getIntent();
        String desc = intent.getStringExtra("desc");
        ((TextView) view.findViewById(R.id.place_desc)).setText(desc);
        ((TextView) view.findViewById(R.id.place_position)).setText(String.format(Locale.US, "%.6f, %.6f",
                intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0)));
        ((TextView) view.findViewById(R.id.destaddr)).setText(desc);
    }

    @Override
    public void OnNext(int step) {
        BaseActionActivity activity = (BaseActionActivity) mContext;
        if (step == 1) {
            activity.setTitle(R.string.send_destination);
            mSendController.viewDidAppear(true);   // no pin: "set a destination first"
        } else if (getHttpClient().getDestinationPlace() != null) {
            mSendController.OnNext(step);
            activity.finish();
        }
    }

    @Override
    public void OnPrev(int step) {
        BaseActionActivity activity = (BaseActionActivity) mContext;
        activity.setTitle(R.string.Gesetzte_Stecknadel);
        if (activity.mMenuRight != null) {
            activity.mMenuRight.setTitle("Next");
        }
    }
}
