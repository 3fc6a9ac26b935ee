package me.evvazo.gpsexplorer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import me.evvazo.gpsexplorer.Model.GPSApiUtils;

/**
 * The feedback form of the settings; it is sent by the user's mail app (the servers take no feedback).
 */
public class FeedbackFragment extends Fragment {

    EditText mEmailText;
    EditText mFeedbackText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        mEmailText = (EditText) view.findViewById(R.id.feedback_email);
        mFeedbackText = (EditText) view.findViewById(R.id.feedback_text);
        view.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedSend();
            }
        });
        return view;
    }

    void pressedSend() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
        intent.putExtra(Intent.EXTRA_TEXT, mFeedbackText.getText().toString()
                + "\n\n" + mEmailText.getText().toString());
        try {
            startActivity(intent);
            getFragmentManager().popBackStack();
        } catch (ActivityNotFoundException e) {
            GPSApiUtils.alertView(getActivity(), e); // no mail app
        }
    }
}
