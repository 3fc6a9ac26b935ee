/*
 * Draws a horizontal timeline of packet images into the activity's imageInsert container.
 * updateFromArray walks the packets in order and, for each one, stages a time bar through
 * newImgTime, then status and digital bars chosen by displayStatusAndDigital from the _deviceMode
 * field and the packet's status value. The newImg methods only append to _tempImageViews, so they
 * depend on updateFromArray having created that list first. Once all views are staged, they get
 * click listeners and are added to the container. The highlight methods later recolour time bars,
 * which they find by their integer tags.
 */
package me.evvazo.gpsexplorer.Controller;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.evvazo.gpsexplorer.Model.GPSPackageInfo;
import me.evvazo.gpsexplorer.R;

/**
 * Provides a set of helper functions that update the referenced scrollView layout with the provided data objects
 */
public class ZeitScrollViewController {
    /**
     * Indexes into the three drawable arrays below, so newImg callers pass a colour name rather
     * than a raw index.
     */
    private static int green = 0, blue = 1, red = 2, yellow = 3;
    private static int status_colors[] = {
            R.drawable.zeitstrahl_status_green,
            R.drawable.zeitstrahl_status_blue,
            R.drawable.zeitstrahl_status_red,
            R.drawable.zeitstrahl_status_yellow
    };
    private static int zeit_colors[] = {
            R.drawable.zeitstrahl_zeit_green,
            0,
            R.drawable.zeitstrahl_zeit_red,
            R.drawable.zeitstrahl_zeit_yellow
    };
    /**
     * Unlike the status and time arrays, which are indexed by the colour constants, this array is
     * indexed by a computed number that must stay within 0..3.
     */
    private static int digital_colors[] = {
            R.drawable.zeitstrahl_digital_0,
            R.drawable.zeitstrahl_digital_1,
            R.drawable.zeitstrahl_digital_2,
            R.drawable.zeitstrahl_digital_3
    };

    /**
     * These start out as dp values and are converted to pixels once, in the constructor; the
     * newImg methods then use them as fixed sizes and offsets in pixels.
     */
    private int pxAllLeft = 55;
    private int pxZeitHeight = 45;
    private int pxZeitTop = 20;
    private int pxStatusHeight = 14;
    private int pxStatusTop = 73;
    private int pxDigitalHeight = 14;
    private int pxDigitalTop = 94;
    Context mContext;
    ZeitleisteViewController       mListDelegate;
    ImageView mRuler;
    ListView mListView;
    ViewGroup imageInsertView;
    View infoView;
    /**
     * Staging list for the views built during one updateFromArray call; it is emptied before and
     * after each use.
     */
    ArrayList<View> _tempImageViews;
    int _deviceMode;
    private DisplayMetrics mDM;

    /**
     * The context must be an AppCompatActivity whose layout contains imageInsert, listView and
     * ruler, or the casts and lookups here fail.
     */
    public ZeitScrollViewController(Context context, ZeitleisteViewController listDelegate) {
        mContext = context;
        mListDelegate = listDelegate;
        infoView = null;
        imageInsertView = (ViewGroup) ((AppCompatActivity)mContext).findViewById(R.id.imageInsert);
        mListView = (ListView) ((AppCompatActivity)mContext).findViewById(R.id.listView);
        mRuler = (ImageView)((AppCompatActivity)mContext).findViewById(R.id.ruler);
        mDM  = mContext.getResources().getDisplayMetrics();
        pxZeitTop       = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxZeitTop,    mDM);
        pxStatusTop     = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxStatusTop,    mDM);
        pxDigitalTop    = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxDigitalTop,   mDM);
        pxAllLeft       = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxAllLeft,      mDM);
        pxZeitHeight    = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxZeitHeight,   mDM);
        pxStatusHeight  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxStatusHeight, mDM);
        pxDigitalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxDigitalHeight,mDM);
    }

    /**
     * Toggles the info view: the first call inflates and adds it, and the next call removes it and
     * drops the reference.
     */
    void showInfoView() {
        if (infoView == null) {
            infoView = ((AppCompatActivity)mContext).getLayoutInflater().inflate(R.layout.timeline_infoview, imageInsertView, false);
            imageInsertView.addView(infoView);
        }
        else {
            imageInsertView.removeView(infoView);
            infoView = null;
        }
    }

    /**
     * Only time bars carry a tag, so status and digital bars never match, and the loop stops at
     * the first bar whose tag equals packetID.
     */
    void highlightImgWithID(int packetID) {
        int count = imageInsertView.getChildCount();

        for (int i = 0; i < count; i++) {
            View subview = imageInsertView.getChildAt(i);

            if (subview instanceof ImageView) {
                if (Integer.valueOf(packetID).equals(subview.getTag())) {
                    ((ImageView) subview).setImageResource(zeit_colors[yellow]);
                    break;
                }
            }
        }
    }

    void unhighlightImgWithID(int packetID) {
        int count = imageInsertView.getChildCount();

        for (int i = 0; i < count; i++) {
            View subview = imageInsertView.getChildAt(i);

            if (subview instanceof ImageView) {
                if (Integer.valueOf(packetID).equals(subview.getTag())) {
                    ((ImageView) subview).setImageResource(zeit_colors[green]);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the whole timeline from scratch by clearing the container. Packet IDs are 1-based
     * positions in the list and become the time bars' tags.
     */
    void updateFromArray(List<GPSPackageInfo> packets, Date date) {
        if (_tempImageViews == null) {
            _tempImageViews = new ArrayList<>();
        }
        else {
            _tempImageViews.clear();
        }

        imageInsertView.removeAllViews();
        int startMin, endMin, nextStart, status;
        GPSPackageInfo next;
        int packetID = 1;
        next = null;

        for (GPSPackageInfo packet : packets) {
            status = packet.status;

            // Because packetID is one ahead of the zero-based index, packets.get(packetID) is the
            // following packet, and the last packet gets null.
            if(packetID != packets.size()) {
                next = packets.get(packetID);
            }
            else {
                next = null;
            }

            // Both times are divided by 60 and truncated, so every x position and width below is
            // measured in these units.
            startMin = (int) (packet.startTime() / 60);
            endMin   = (int) (packet.endTime()   / 60);

            if(next != null) {
                nextStart = (int) (next.startTime() / 60);

                // Closes a one-unit gap so the bars join up: with endMin 600 and nextStart 601,
                // endMin becomes 601.
                if (nextStart == endMin + 1) { // set endtime of current object equal to starttime of next one
                    endMin = nextStart;
                }

                nextStart = (int) (next.startTime() / 60);
            }
            else {
                // For the last packet, the status bars end at its own end if the date is today;
                // otherwise they stretch to 1440.
                if(DateUtils.isToday(date.getTime())) {
                    nextStart = endMin;
                }
                else {
                    nextStart = 1440;
                }
            }

            // The time bar spans the packet itself, while the status and digital bars run from its
            // start up to the next packet's start.
            newImgTime(green, startMin, endMin, packetID);
            displayStatusAndDigital(status, startMin, nextStart);
            packetID++;
        }

        for(View iv : _tempImageViews) {

            // The tag is 1-based, so subtracting 1 gives the list position passed to the delegate;
            // the null check covers views that have no tag.
            iv.setOnClickListener(v -> {
                Integer position = (Integer) v.getTag();
                if (position != null) {
                    mListDelegate.clickListItem(position - 1);
                }
            });

            // Views are added only after every packet is processed, so the container is never seen
            // half-built.
            imageInsertView.addView(iv);
        }

        _tempImageViews.clear();
    }

    /**
     * Chooses which bars to draw from the device mode. Modes 0 and 2, and any mode below 8 that
     * has no case of its own, draw nothing.
     */
    void displayStatusAndDigital(int statusByte, int start, int end) {
        switch (_deviceMode) {
            case -2:// 0b11111110
                // The low two bits give digital index 0..3 directly.
                newImgDigital((statusByte & 0b00000011), start, end);
                break;
            case 0: // Keine Anzeige
            case 2: // Notfall
                break;
            case 1: // NSTAR Mobil Locator
                switch (statusByte) {
                    case 2: // Alarmmodus
                        newImgStatus(yellow, start, end);
                        break;
                    case 3: // Kommunikation OK
                        newImgStatus(green, start, end);
                        break;
                    case 4: // Normbetrieb
                        newImgStatus(blue, start, end);
                        break;
                    default: // Fehlerfall
                        newImgStatus(red, start, end);
                        break;
                }
                break;
            case 3: // Taschenuhr Steuerung
                // Modes 3 to 6 differ only in which digital colours stand for a status value of 1
                // versus any other value. Example: in mode 5, status 1 gives digital 0, and any
                // other value gives digital 3. In all four modes, bit 0 picks green or red.
                newImgDigital(statusByte == 1 ? 0 : 1, start, end);
                newImgStatus(((0b00000001 & statusByte) == 1) ? green : red, start, end);
                break;
            case 4: // Taschenuhren Status
                newImgDigital(statusByte == 1 ? 1 : 0, start, end);
                newImgStatus(((0b00000001 & statusByte) == 1) ? green : red, start, end);
                break;
            case 5: // Armbanduhr Steuerung
                newImgDigital(statusByte == 1 ? 0 : 3, start, end);
                newImgStatus(((0b00000001 & statusByte) == 1) ? green : red, start, end);
                break;
            case 6: // Armbanduhr Status
                newImgDigital(statusByte == 1 ? 3 : 0, start, end);
                newImgStatus(((0b00000001 & statusByte) == 1) ? green : red, start, end);
                break;
            case 7: // Video 1
                // Bit 7 divided by 128 is 0 or 1, which is a valid digital index.
                newImgDigital((0b10000000 & statusByte) / 128, start, end);
                break;
            case 9:
                // Bits 0 and 1 are tested from most to least specific. With both bits set the bar
                // is blue, with bit 1 alone yellow, with bit 0 alone green, and with neither red.
                // Unlike the modes above 9, mode 9 draws no digital bar.
                if ((statusByte & 0b00000011) == 0b00000011) {
                    newImgStatus(blue, start, end);
                }
                else if ((statusByte & 0b00000010) == 0b00000010) {
                    newImgStatus(yellow, start, end);
                }
                else if ((statusByte & 0b00000001) == 0b00000001) {
                    newImgStatus(green, start, end);
                }
                else {
                    newImgStatus(red, start, end);
                }
                break;
            default:
                if (_deviceMode >= 8) {
                    if ((statusByte & 0b00000011) == 0b00000011) {
                        newImgStatus(blue, start, end);
                    }
                    else if ((statusByte & 0b00000010) == 0b00000010) {
                        newImgStatus(yellow, start, end);
                    }
                    else if ((statusByte & 0b00000001) == 0b00000001) {
                        newImgStatus(green, start, end);
                    }
                    else {
                        newImgStatus(red, start, end);
                    }
                    // Bits 2 and 3 divided by 4 give 0..3, matching the size of digital_colors.
                    newImgDigital((0b00001100 & statusByte) / 4, start, end);
                }
                break;
        }
    }

    void newImgTime(int number, int start, int end, int tag) {
        // A zero-length span would give a zero-width view, so none is created; the time bar for
        // that packet is then absent and cannot be highlighted.
        if(start == end) {
            return;
        }

        ImageView currentImg;
        currentImg = new ImageView(mContext);

        int pxAllEnd;
        int pxToggleStart;

        // Start and end are converted to pixels separately, and the width is their difference. At
        // density 2, start 60 and end 90 give a 60 px bar whose leftMargin is pxAllLeft + 120.
        pxAllEnd        = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, end,   mDM);
        pxToggleStart   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, start, mDM);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxAllEnd-pxToggleStart, pxZeitHeight);
        params.leftMargin = pxAllLeft + pxToggleStart; //xpos
        params.topMargin  = pxZeitTop; //ypos
        currentImg.setScaleType(ImageView.ScaleType.FIT_XY);
        currentImg.setLayoutParams(params);
        currentImg.setImageResource(zeit_colors[number]);
        // This tag lets the highlight methods and the click listener in updateFromArray find the
        // packet.
        currentImg.setTag(tag);
        _tempImageViews.add(currentImg);
    }

    void newImgStatus(int number, int start, int end) {
        if(start == end) {
            return;
        }

        ImageView currentImg;
        currentImg = new ImageView(mContext);

        int pxAllEnd;
        int pxToggleStart;

        pxAllEnd        = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, end,   mDM);
        pxToggleStart   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, start, mDM);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxAllEnd-pxToggleStart, pxStatusHeight);
        params.leftMargin = pxAllLeft + pxToggleStart; //xpos
        params.topMargin  = pxStatusTop; //ypos
        currentImg.setScaleType(ImageView.ScaleType.FIT_XY);
        currentImg.setLayoutParams(params);
        currentImg.setImageResource(status_colors[number]);
        // Status bars get no tag, so clicking them does nothing and the highlight searches skip
        // them.
        _tempImageViews.add(currentImg);
    }

    void newImgDigital(int number, int start, int end) {
        if(start == end) {
            return;
        }

        int pxAllEnd;
        int pxToggleStart;
        pxAllEnd        = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, end,   mDM);
        pxToggleStart   = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, start, mDM);
        ImageView currentImg= new ImageView(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pxAllEnd-pxToggleStart, pxDigitalHeight);
        params.leftMargin = pxAllLeft + pxToggleStart; //xpos
        params.topMargin  = pxDigitalTop; //ypos
        currentImg.setScaleType(ImageView.ScaleType.FIT_XY);
        currentImg.setLayoutParams(params);
        // The number must be 0..3; the callers derive it by masking and shifting the status value.
        currentImg.setImageResource(digital_colors[number]);
        _tempImageViews.add(currentImg);
    }
}
