/*
 * Shows a device's received and sent messages as two lists, pages them in from the message
 * repository ten at a time, and opens one message in a detail pane where it can be marked read,
 * deleted or translated. Every per-list piece of state (rows, refresh date, count, adapter) is
 * chosen by actualMode, which is 0 for received and 1 for sent. A load goes loadMsgList, then on
 * success reloadData(lastMode), which builds the adapter and footer the first time and otherwise
 * only notifies. reloadData reads mRootView, so setView must have run before the first load
 * completes. Detail actions come in through OnNext and OnPrev from the hosting BaseActionActivity.
 */
package me.evvazo.gpsexplorer.Controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.update.Repository;
import me.evvazo.gpsexplorer.update.controller.messagecompose.MessageComposeActivity;
import me.evvazo.gpsexplorer.update.utils.AsyncWorker;
import me.evvazo.gpsexplorer.update.utils.debug.Logger;

import org.json.JSONObject;

public class MessageViewController extends BaseActionController {

    Runnable run;
    /**
     * The two mode values also serve as indexes into mMessagesAdapter.
     */
    private static int MsgModeReceived = 0;
    private static int MsgModeSend = 1;
    private int actualMode = MsgModeReceived;


    private View mRootView;
    private AsyncWorker.Call<?> mRequest = null;
    /**
     * One adapter per mode, indexed by mode and created lazily in reloadData; each is bound
     * directly to that mode's row list.
     */
    MessagesListAdapter[] mMessagesAdapter = new MessagesListAdapter[2];
    JSONObject mDataArray = null;
    private SimpleDateFormat mLastInfoFormatter = null;
    private Date _refreshDateReceived;
    private Date _refreshDateSend;
    private ArrayList<GPSBaseObj> _tableDataReceived;
    private ArrayList<GPSBaseObj> _tableDataSend;
    private int _maxMsgCountSend;
    private int _maxMsgCountReceived;
    private TextView mVTimeRefresh;
    private ImageView mVRefresh;
    private ImageView mVCompose;
    private LinearLayout detailLayout;
    /**
     * Set when a row is clicked and reset to -1 after a delete; OnNext only deletes when it is 0
     * or more.
     */
    private int selectedRow;
    private String rawMessage;
    private String timeString;
    private boolean translated;
    private String translatedMessage;
    private String sourceLanguage;
    private String translatedIntoLanguage;
    private View msgList;
    
    public MessageViewController(Context context) {
        mContext = context;
        _tableDataReceived = new ArrayList<>();
        _tableDataSend = new ArrayList<>();
        mVRefresh = (ImageView) ((AppCompatActivity)mContext).findViewById(R.id.refresh);
        mVCompose = (ImageView) ((AppCompatActivity)mContext).findViewById(R.id.compose);
        mVTimeRefresh = (TextView)((AppCompatActivity) mContext).findViewById(R.id.text);
        msgList = ((AppCompatActivity) mContext).findViewById(R.id.msglist);
        
        if (mVRefresh != null)
            mVRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressedReload();
                }
            });
        if (mVCompose != null)
            mVCompose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressedCompose();
                }
            });
        _maxMsgCountSend = 0;
        _maxMsgCountReceived = 0;

        // The label starts as "updated just now", because prettyDate of the current time falls
        // under its 60-second bucket.
        String text = mContext.getString(R.string.Aktualisiert) + "\n" + prettyDate(new Date());
        mVTimeRefresh.setText(text);
        reloadMessages();
    }

    void viewDidLoad() {
        reloadMessages();
    }

    /**
     * Drops the rows and the count of the current mode only, so the other list keeps its loaded
     * pages.
     */
    private void pressedReload() {
        tableDataNow().clear();
        maxMsgCountNow(0);
        reloadMessages();
    }
    private void pressedCompose() {
        // Opens the compose screen for a result with request code 1, passing the layout it should
        // use and the bottom-bar flag as false.
        Intent nextActivity = new Intent(mContext, MessageComposeActivity.class);

        nextActivity.putExtra("contentid", R.layout.activity_message_compose);
        nextActivity.putExtra("bottombar", false);
        ((BaseActionActivity)mContext).startActivityForResult(nextActivity, 1);
    }

    /**
     * Any mode other than received selects the sent list.
     */
    private ArrayList<GPSBaseObj> tableDataNow() {
        if (actualMode == MsgModeReceived)
            return _tableDataReceived;
        else
            return _tableDataSend;
    }

    private void maxMsgCountNow(int i) {
        if (actualMode == MsgModeReceived)
            _maxMsgCountReceived = i;
        else
            _maxMsgCountSend = i;
    }

    private int maxMsgCountNow() {
        if (actualMode == MsgModeReceived)
            return _maxMsgCountReceived;
        else
            return _maxMsgCountSend;
    }

    /**
     * Same effect as maxMsgCountNow(int), but visible within the package.
     */
    void setMaxMsgCountNow(int i) {
        if (actualMode == MsgModeReceived)
            _maxMsgCountReceived = i;
        else
            _maxMsgCountSend = i;
    }

    /**
     * Shows "---" under the heading while the current mode has never loaded successfully.
     */
    private void updateRefreshLabel() {
        String timeString;
        timeString = mContext.getString(R.string.Aktualisiert) + ":\n";
        if (actualMode == MsgModeReceived) {
            if (_refreshDateReceived != null)
                timeString += prettyDate(_refreshDateReceived);
            else
                timeString += "---";
        } else {
            if (_refreshDateSend != null)
                timeString += prettyDate(_refreshDateSend);
            else
                timeString += "---";
        }
        mVTimeRefresh.setText(timeString);
    }


    private void reloadMessages() {

        // Emptying the list first makes loadMsgList pass a null cursor, so the first page is
        // requested again.
        tableDataNow().clear();
        loadMsgList();
    }


    private void loadMsgList() {
        // Dialog label while the request runs.
        final int selectedLabel = R.string.Downloading;
        // Captured so the response can be checked against the mode that was active when the
        // request started.
        final int lastMode = actualMode;
        // Cancelling the progress dialog cancels the pending request and clears mRequest.
        final ProgressDialog dialog = GPSApiUtils.progressDlg(mContext, 0, selectedLabel, true, dialog1 -> {
            if (mRequest != null) {
                mRequest.cancel();
            }
            mRequest = null;
        });

        GPSDevice dev = getDeviceManager().selectedDevice();
        // Asks for 10 messages; the second argument is true for the received list, and the last
        // argument is the id of the last row already loaded (null when empty), so each call
        // extends the current list instead of replacing it.
        mRequest = Repository.MESSAGE_DATA_SOURCE
                .getMessages(
                        dev.getIdNum(),
                        actualMode != MsgModeSend,
                        10,
                        tableDataNow().isEmpty() ? null : tableDataNow().get(tableDataNow().size() - 1).getString("id"))
                .success(response -> {
                    // Stays empty only if conversion fails, in which case the list is left
                    // untouched.
                    GPSBaseObj[] messages = new GPSBaseObj[0];
                    try {
                        messages = response.toGpsBaseObjArray();
                    } catch (Exception e) {
                        Log.e("GPSexplorer/MVC", "loadMsgList: ", e);
                        dialog.dismiss();
                        return;
                    }
                    // mode switched while loading: drop the result
                    if (actualMode != lastMode) {
                        dialog.dismiss();
                        return;
                    }
                    // New rows are appended after the ones already shown; the adapter sees them
                    // because it shares this list.
                    Collections.addAll(tableDataNow(), messages);

                    maxMsgCountNow(0); // unbekannt
                    // lastMode equals actualMode at this point, so reloadData refreshes the list
                    // rather than switching mode.
                    reloadData(lastMode);
                    if (lastMode == MsgModeReceived)
                        _refreshDateReceived = new Date();
                    else
                        _refreshDateSend = new Date();
                    updateRefreshLabel();
                    dialog.dismiss();
                })
                .fail(e -> {
                    // On failure the rows, the refresh date and the label all keep their previous
                    // values.
                    dialog.dismiss();
                    Log.e("GPSexplorer/MVC", "loadMsgList: ", e);
                }).run();
    }


    private void markMessageRead() {
        // The row index is captured now, so the success handler updates the row that was selected
        // when the request was sent.
        int index = selectedRow;
        int messageId = tableDataNow().get(index).getInt("id");
        ProgressDialog dialog;
        RequestParams par;

        par = new RequestParams();
        par.put("module", "message");
        par.put("action", "read");
        par.put("messageid", messageId);
        // A blank progress dialog blocks input until the server answers.
        dialog = ProgressDialog.show(mContext, "", "");
        BaseActionController.getHttpClient().apiCallWithParameters(par, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                GPSBaseObj objRow = tableDataNow().get(index);
                try {
                    // Setting gel to "1" locally lets the cell switch to the cleared mail dot
                    // without reloading from the server; a failure here is ignored.
                    objRow.put("gel", "1");
                } catch (Exception e) {
                }
                reloadData(actualMode);
                dialog.dismiss();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure the row stays unread, so opening it again sends another read request.
                dialog.dismiss();
            }
        });
    }


    private void delete(int index) {
        // The server identifies the message by its numeric id taken from the row.
        int messageId = tableDataNow().get(index).getInt("id");
        ProgressDialog dialog;
        RequestParams par;

        dialog = ProgressDialog.show(mContext, "", "");

        par = new RequestParams();
        par.put("module", "message");
        par.put("action", "delete");
        par.put("messageid", messageId);
        BaseActionController.getHttpClient().apiCallWithParameters(par, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The row is removed locally only after the server confirms the delete.
                tableDataNow().remove(index);
                maxMsgCountNow(maxMsgCountNow() - 1);
                reloadData(actualMode);
                // If that was the last loaded row, the next page is fetched so the list does not
                // stay empty.
                if (tableDataNow().size() == 0) {
                    loadMsgList();
                }

                dialog.dismiss();
                // Returns from the detail pane to the list and clears the selection.
                detailLayout.setVisibility(View.GONE);
                msgList.setVisibility(View.VISIBLE);
                ((BaseActionActivity) mContext).
                        update_menu(0);
                selectedRow = -1;
                reloadData(actualMode);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                dialog.dismiss();
            }
        });
    }


    @Override
    public void reloadData(int mode) {


        // A different mode switches the controller and reloads that list; the load's success calls
        // back here with the now-equal mode.
        if (actualMode != mode) {
            actualMode = mode;
            reloadMessages();
            return;
        }
        if (mMessagesAdapter[mode] != null) {
            // The adapter already holds the shared list, so a notify is enough to show appended or
            // removed rows.
            mMessagesAdapter[mode].notifyDataSetChanged();
            // The sent list lives in R.id.list and the received list in R.id.listView.
            ListView list= ((ListView)mRootView.findViewById(mode != MsgModeReceived ? R.id.list : R.id.listView));
            if (list != null) {
                list.invalidateViews();
                list.refreshDrawableState();
                View v = list.findViewById(R.id.footer);

                if (v != null) {
                    TextView loadMoreLabel;
                    TextView countLabel;
                    loadMoreLabel = v.findViewById(R.id.favLabel);
                    countLabel = v.findViewById(R.id.fmsBlockLabel);
                    // Resets the footer after a "loading" state set by a footer tap; the count
                    // label is not rewritten here.
                    loadMoreLabel.setText(R.string.Load_more);
                }
            }
        } else {
            // Binds the adapter to the mode's own list object, not a copy, so later changes
            // through tableDataNow appear after a notify.
            mMessagesAdapter[mode] = new MessagesListAdapter(mContext, R.layout.message_cell,
                    mode == MsgModeSend ? _tableDataSend : _tableDataReceived);

            ListView list= ((ListView)mRootView.findViewById(mode != MsgModeReceived ? R.id.list : R.id.listView));
            LayoutInflater factory = LayoutInflater.from(mContext);
            final View v = factory.inflate(R.layout.msg_list_footer, null, false);
            // The footer is added before setAdapter, the order older ListView versions require.
            list.addFooterView(v);

            list.setAdapter(mMessagesAdapter[mode]);

            {
                TextView loadMoreLabel;
                TextView countLabel;
                loadMoreLabel = v.findViewById(R.id.favLabel);
                countLabel = v.findViewById(R.id.fmsBlockLabel);
                // The footer reads "no messages" for an empty list, otherwise "load more" plus a
                // count, for example "[ 10 ]" after the first page of 10 rows.
                if (tableDataNow().isEmpty()) {
                    if (loadMoreLabel != null) {
                        loadMoreLabel.setText(R.string.Keine_Nachrichten);
                    }
                } else {
                    if (loadMoreLabel != null)
                        loadMoreLabel.setText(R.string.Load_more);
                    if (countLabel != null)
                        countLabel.setText(String.format("[ %d ]", tableDataNow().size()));
                }
            }
            // Tapping the footer shows the loading text and fetches the next page for the current
            // mode.
            v.setOnClickListener(view -> {
                if (v != null) {
                    TextView loadMoreLabel = (TextView) v.findViewById(R.id.favLabel);
                    if (loadMoreLabel != null)
                        loadMoreLabel.setText(R.string.Loading);
                    loadMsgList();
                }
            });


            {
                if (mode == MsgModeReceived || mode == MsgModeSend) {
                    list.setOnItemClickListener((parent, view, position, id) -> {
                        mMessagesAdapter[actualMode].doItemSelected(list, view, position);
                        GPSBaseObj objRow = tableDataNow().get(position);
                        detailLayout = ((LinearLayout) ((AppCompatActivity) mContext).findViewById(R.id.detail));
                        // Uses the texts already shown in the cell, for example message "Hi" and
                        // time "12:00" give "Hi", two blank lines, then " --- 12:00 ---".
                        String detailText = String.format("%s\n\n\n --- %s ---", ((TextView) view.findViewById(R.id.favLabel)).getText(), ((TextView) view.findViewById(R.id.fmsBlockLabel)).getText());
                        // Clears the cached translation so a new message is never shown with the
                        // previous one's translation.
                        translated = false;
                        rawMessage = ((TextView) view.findViewById(R.id.favLabel)).getText().toString();
                        timeString = ((TextView) view.findViewById(R.id.fmsBlockLabel)).getText().toString();
                        translatedMessage = null;
                        sourceLanguage = null;
                        translatedIntoLanguage = null;

                        ((TextView) detailLayout.findViewById(R.id.detailText)).setText(detailText);
                        selectedRow = position;
                        detailLayout.setVisibility(View.VISIBLE);
                        msgList.setVisibility(View.GONE);
                        ((BaseActionActivity) mContext).
                                next();
                        ((BaseActionActivity) mContext).
                                update_menu(1);
                        // Only rows whose gel value is not 1 trigger a read request.
                        if (1 != objRow.getInt("gel")) {
                            markMessageRead();
                        }
                    });
                } else {
                    list.setOnItemClickListener((parent, view, position, id) ->
                            mMessagesAdapter[actualMode].doItemSelected(list, view, position));
                }
            }

        }

    }

    @Override
    public void setView(View mRootView) {
        this.mRootView = mRootView;
    }

    @Override
    public void OnNext(int position) {
        // Action 0 deletes the selected message and action 1 switches between original and
        // translated text.
        switch (position) {
            case 0:
                if (selectedRow>=0)
                    delete(selectedRow);
                break;
            case 1:
                toggleTranslated();
                break;
        }
    }

    private void toggleTranslated() {
        String detailText;
        // Showing the original only needs the stored raw text and time, with no request.
        if (translated) {
            detailText = String.format("%s\n\n\n --- %s ---", rawMessage, timeString);
            translated = false;
        } else {
            String language = Locale.getDefault().getLanguage();
            // A cached translation is reused only when it was made into the device's current
            // language.
            if (translatedIntoLanguage != null && translatedIntoLanguage.equalsIgnoreCase(language)) {
                detailText = String.format("%s\n\n\n --- %s ---\n%s -> %s", translatedMessage, timeString, sourceLanguage, translatedIntoLanguage);
                translated = true;
            } else {
                final ProgressDialog dialog = GPSApiUtils.progressDlg(mContext, R.string.loading, 0);
                // Translates the raw message into the device language; the detail text is set in
                // the callback, hence the early return below.
                Repository.GOOGLE_TRANSLATE_DATA_SOURCE
                        .translate(rawMessage, language)
                        .success(response -> {
                            dialog.dismiss();
                            // An empty or missing translation leaves translated false and the
                            // detail text unchanged.
                            if (response.getData() != null && response.getData().getTranslations() != null && response.getData().getTranslations().length != 0) {
                                translated = true;
                                sourceLanguage = response.getData().getTranslations()[0].getDetectedSourceLanguage();
                                translatedIntoLanguage = language;
                                translatedMessage = response.getData().getTranslations()[0].getTranslatedText();
                                String translatedDetailText = String.format("%s\n\n\n --- %s ---\n%s -> %s", translatedMessage, timeString, sourceLanguage, translatedIntoLanguage);
                                ((TextView) detailLayout.findViewById(R.id.detailText)).setText(translatedDetailText);
                            }
                        })
                        .fail(e -> {
                            dialog.dismiss();
                            Logger.e(e);
                        }).run();
                return;
            }
        }
        ((TextView) detailLayout.findViewById(R.id.detailText)).setText(detailText);
    }

    @Override
    public void OnPrev(int position) {
        // Back first closes an open detail pane, and only finishes the activity from the list.
        if (detailLayout!=null && detailLayout.getVisibility()==View.VISIBLE) {
            detailLayout.setVisibility(View.GONE);
            msgList.setVisibility(View.VISIBLE);
            ((BaseActionActivity) mContext).
                    update_menu(0);
        } else {
            ((AppCompatActivity) mContext).finish();
        }
    }

    private SimpleDateFormat lastInfoFormatter() {
        // Built once and reused, in the default locale; only prettyDate uses it, for dates at
        // least 100 days old.
        if (mLastInfoFormatter == null) {
            mLastInfoFormatter = new SimpleDateFormat("MMMM d,yyyy");
        }
        return mLastInfoFormatter;
    }

    String prettyDate(Date date) {

        Date now = new Date();
        // Age in seconds; a future date gives a negative value and so reads as just now.
        float delta = (now.getTime() - date.getTime()) / 1000.0f;

        if (delta < 60) {   // vor ein paar Sek.
            return mContext.getString(R.string.just_now);
        }
        if (delta < 60 * 2) {   // vor ein Min.
            return mContext.getString(R.string.one_minute_ago);
        }
        if (delta < 60 * 60) {   // vor n Minuten
            // Minutes are floored: 3000 s gives 50 minutes.
            return String.format(mContext.getString(R.string.d_minutes_ago), (int) Math.floor((double) delta / 60));
        }
        if (delta < 60 * 120) {   // vor ein Std.
            return mContext.getString(R.string.one_hour_ago);
        }
        if (delta < 86400) {   // vor n Std.
            // Hours are floored: 10000 s is 2.78 h and gives 2 hours.
            return String.format(mContext.getString(R.string.d_hours_ago), (int) Math.floor((double) delta / 3600));
        }
        if (delta < 172800) {   // gestern
            return mContext.getString(R.string.one_day_ago);
        }
        if (delta < 86400 * 100) {  // n Tagen
            // Days are floored: 200000 s is 2.31 days and gives 2 days; from 8640000 s (100 days)
            // the plain date is shown.
            return String.format(mContext.getString(R.string.d_days_ago), (int) Math.floor((double) delta / 86400));
        }
        return lastInfoFormatter().format(date);
    }

//-- Mark: MessagesListAdapter
    class MessagesListAdapter extends MyArrayAdapter<GPSBaseObj> {

        private MessagesListAdapter(Context context, int resourceId, ArrayList<GPSBaseObj> arrayData) {
            super(context, resourceId, arrayData);
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the data item for this position
            GPSBaseObj item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_cell, parent, false);
            }
            // Lookup view for data population
            TextView messageLabel;
            TextView timeLabel;
            messageLabel = (TextView) convertView.findViewById(R.id.favLabel);
            timeLabel = (TextView) convertView.findViewById(R.id.fmsBlockLabel);
            // Populate the data into the template view using the data object
            if (messageLabel!=null && timeLabel!=null) {
                // A position past the end returns the view without filling it.
                if (getCount()<= position)
                    return convertView;
                // Selection is repainted on every bind, since recycled views may carry another
                // row's colours.
                setItemColor(convertView,position==getSelectedItem());

                timeLabel.setText(item.getString("ts"));
                messageLabel.setText(item.getString("daten"));

                // An unread row (gel "0") gets the mail dot beside its time; any other value gets
                // the cleared dot.
                if (item.getString("gel").equals("0"))
                    timeLabel.setCompoundDrawablesWithIntrinsicBounds(null,null,
                                ContextCompat.getDrawable(mContext, R.drawable.maildot), null);

                else
                    timeLabel.setCompoundDrawablesWithIntrinsicBounds(null,null,
                            ContextCompat.getDrawable(mContext, R.drawable.maildot_clear), null);

            }
            // Return the completed view to render on screen
            return convertView;
        }

        @Override
        public void setItemColor(View convertView, boolean sel) {
            TextView messageLabel;
            TextView timeLabel;
            int forecolor;
            int backcolor;
            forecolor = getAttrColor(R.attr.listtextColor);
            backcolor = getAttrColor(R.attr.listbackColor);
            // The selected row gets the accent background with white text; others use the theme's
            // list colours and a secondary colour for the time.
            convertView.setBackgroundColor(sel ? mContext.getResources().getColor(R.color.colorAccent) : backcolor);
            messageLabel = (TextView) convertView.findViewById(R.id.favLabel);
            timeLabel = (TextView) convertView.findViewById(R.id.fmsBlockLabel);

            if (sel) {
                messageLabel.setTextColor(mContext.getResources().getColor(R.color.white));
                timeLabel.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                messageLabel.setTextColor(forecolor);
                timeLabel.setTextColor(mContext.getResources().getColor(android.R.color.secondary_text_dark_nodisable));
            }
        }
    }
}
