package me.evvazo.gpsexplorer.HLD;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.GPSAPIClient;
import me.evvazo.gpsexplorer.Model.GPSApiUtils;
import me.evvazo.gpsexplorer.Model.GPSBaseObj;
import me.evvazo.gpsexplorer.Model.GPSDevice;
import me.evvazo.gpsexplorer.Model.GPSHttpResponseHandler;
import me.evvazo.gpsexplorer.R;
import me.evvazo.gpsexplorer.Widget.ImagePicker;

// the device files of the selected vehicle (or of all vehicles): page 0 received (mode in), page 1 sent (mode out)
public class HLDTableViewController extends BaseActionController {

    private View mRootView;
    private int mMode = 0;
    private final boolean mAllDevice;
    private final HLDListAdapter[] mAdapters = new HLDListAdapter[2];
    private final SimpleDateFormat mServerFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public HLDTableViewController(Context context) {
        mContext = context;
        mAllDevice = ((HLDActivity) context).mAllDevice;
        mAdapters[0] = new HLDListAdapter(context);
        mAdapters[1] = new HLDListAdapter(context);

        View refresh = ((AppCompatActivity) mContext).findViewById(R.id.refresh);
        if (refresh != null) {
            refresh.setOnClickListener(v -> loadFiles(mMode));
        }
    }

    // view: the ViewPager; its ListViews (R.id.listView, R.id.list) are added when it lays out its pages
    @Override
    public void setView(View view) {
        mRootView = view;
        ViewGroup pager = (ViewGroup) view;
        for (int i = 0; i < pager.getChildCount(); i++) {
            attachList(pager.getChildAt(i));
        }
        pager.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                attachList(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        loadFiles(0);
    }

    private void attachList(View child) {
        if (child.getId() == R.id.listView) {
            ((ListView) child).setAdapter(mAdapters[0]);
        } else if (child.getId() == R.id.list) {
            ((ListView) child).setAdapter(mAdapters[1]);
        }
    }

    // the tabs: 0 received, 1 sent
    @Override
    public void reloadData(int mode) {
        mMode = mode;
        loadFiles(mode);
    }

    // the upload menu: pick a picture; HLDActivity.onActivityResult hands it to uploadImage
    @Override
    public void OnNext(int step) {
        ((AppCompatActivity) mContext).startActivityForResult(ImagePicker.getPickImageIntent(mContext), 1);
    }

    private void loadFiles(final int mode) {
        GPSDevice device = getDeviceManager().selectedDevice();
        RequestParams params = new RequestParams();
        params.put("module", "hld");
        params.put("action", "list");
        if (mAllDevice) {
            params.put("all", 1);
        } else if (device != null) {
            params.put("deviceid", device.getIdNum());
        }
        params.put("mode", mode == 0 ? "in" : "out");

        final ProgressDialog pd = GPSApiUtils.progressDlg(mContext, 0, R.string.Loading);
        getHttpClient().apiCallWithParameters(params, new GPSHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObj obj) {
                pd.dismiss();
                mAdapters[mode].clear();
                mAdapters[mode].addAll(parseFiles(obj));
                TextView updated = (TextView) ((AppCompatActivity) mContext).findViewById(R.id.text);
                if (updated != null) {
                    updated.setText(mContext.getString(R.string.Aktualisiert) + "\n" + mTimeFormat.format(new Date()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, GPSBaseObj obj) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, error);
            }
        });
    }

    private ArrayList<HLDFile> parseFiles(GPSBaseObj obj) {
        ArrayList<HLDFile> files = new ArrayList<>();
        int count = GPSApiUtils.getInt(obj, "anzahl");
        for (int i = 1; i <= count; i++) {
            HLDFile file = new HLDFile();
            file.fileID = obj.getInt("fileid" + i);
            file.deviceID = obj.getInt("deviceid" + i);
            file.filename = new String(Base64.decode(obj.getString("filename" + i), Base64.DEFAULT), StandardCharsets.UTF_8);
            file.filesize = obj.getInt("filesize" + i);
            file.service = obj.getString("service" + i);
            file.writetime = parseTime(obj.getString("writetime" + i));
            file.readtime = parseTime(obj.getString("readtime" + i));
            file.mode = obj.getInt("mode" + i);
            files.add(file);
        }
        return files;
    }

    // "" (not yet) gives null
    private Date parseTime(String time) {
        try {
            return time.isEmpty() ? null : mServerFormat.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    // sends the picked picture as a JPEG file to the selected vehicle, then shows the sent list
    void uploadImage(Bitmap photo) {
        GPSDevice device = getDeviceManager().selectedDevice();
        if (photo == null || device == null) {
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        RequestParams params = new RequestParams();
        params.put("module", "hld");
        params.put("action", "upload");
        params.put("deviceid", device.getIdNum());
        params.put("filename", new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'").format(new Date()));
        params.put("data", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));

        final ProgressDialog pd = GPSApiUtils.progressDlg(mContext, 0, R.string.Sendening);
        getHttpClient().apiCallWithParameters(params, "POST", GPSAPIClient.kWWWApiServer, new GPSHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, GPSBaseObj obj) {
                pd.dismiss();
                if (mMode == 1) {
                    reloadData(1);
                } else {
                    ((HLDActivity) mContext).mTabs.check(R.id.btnOut); // the tab shows and reloads the sent list
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, error);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, GPSBaseObj obj) {
                pd.dismiss();
                GPSApiUtils.alertView(mContext, error);
            }
        });
    }

//-- Mark: HLDListAdapter
    private class HLDListAdapter extends ArrayAdapter<HLDFile> {

        private HLDListAdapter(Context context) {
            super(context, R.layout.hld_cell, new ArrayList<HLDFile>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.hld_cell, parent, false);
            }
            HLDFile file = getItem(position);
            ((ImageView) convertView.findViewById(R.id.hld_icon)).setImageResource(file.iconImage());
            ((TextView) convertView.findViewById(R.id.hld_name)).setText(file.filename);
            ((TextView) convertView.findViewById(R.id.hld_size)).setText(Formatter.formatFileSize(getContext(), file.filesize));
            ((TextView) convertView.findViewById(R.id.hld_time)).setText(file.writetime == null ? "" : mTimeFormat.format(file.writetime));
            return convertView;
        }
    }
}
