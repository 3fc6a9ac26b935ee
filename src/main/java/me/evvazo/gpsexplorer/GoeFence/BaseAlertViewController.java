/*
 * Shared controller for multi-page alert forms whose first two pages take an e-mail address
 * (section 0) or a phone number (section 1), offering matching entries from the device contacts in
 * a searchable list. The constructor requests READ_CONTACTS, and the permission callback sets
 * mPermissionDenied, which getContactList checks before querying. reloadData fills the list for a
 * section, wires item clicks and typing in the shared text field, and calls the subclass hook
 * onSpecialPageOn. validateValue stores the trimmed field text into sms or mail, which subclasses
 * read in sendRequest, reached through OnNext on section 3. setView must supply the root view
 * before reloadData, OnNext or OnPrev run.
 */
package me.evvazo.gpsexplorer.GoeFence;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.evvazo.gpsexplorer.Controller.BaseActionController;
import me.evvazo.gpsexplorer.Model.PermissionUtils;
import me.evvazo.gpsexplorer.R;

public abstract class BaseAlertViewController extends BaseActionController implements ActivityCompat.OnRequestPermissionsResultCallback{
    Runnable run;
    View mRootView;
    /**
     * Last validated phone number and e-mail text, written by validateValue and read by subclasses
     * when they send their request.
     */
    String sms, mail;
    /**
     * Contact strings per section, index 0 for e-mails and 1 for phone numbers, kept alongside the
     * cached adapters of the same index.
     */
    List<String> [] mDataArray;
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
    /**
     * Starts true, so no contacts are read until a granted check or a granted permission result
     * clears it.
     */
    boolean mPermissionDenied = true;

    /**
     * List adapter over contact strings that narrows its visible rows with a case-insensitive
     * substring filter, while keeping the full list so each new search starts from every entry.
     */
    public class SearchableAdapter extends BaseAdapter implements Filterable {

        private List<String> originalData = null;
        private List<String> filteredData = null;
        private LayoutInflater mInflater;
        private ItemFilter mFilter = new ItemFilter();
        private int mIdText, res;

        /**
         * Both lists start as the same list; filtering later swaps filteredData for a new list and
         * leaves originalData untouched.
         */
        public SearchableAdapter(Context context, int resource, int textViewResourceId, List<String> data ) {
            filteredData = data ;
            originalData = data ;
            res = resource;
            mIdText = textViewResourceId;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return filteredData.size();
        }

        public Object getItem(int position) {
            return filteredData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when given, else inflates the row layout; the text view is either
         * the row itself (id 0) or a child found by id, and a row that isn't a TextView raises
         * IllegalStateException.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text;
            if (convertView == null) {
                convertView = mInflater.inflate(res, null);
            }
            try {
                if (mIdText == 0) {
                    //  If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) convertView;
                } else {
                    //  Otherwise, find the TextView field within the layout
                    text = (TextView) convertView.findViewById(mIdText);
                }
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }
            Object item = getItem(position);
            if (item instanceof CharSequence) {
                text.setText((CharSequence) item);
            } else {
                text.setText(item.toString());
            }
            return convertView;
        }

        public Filter getFilter() {
            return mFilter;
        }

        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Keeps each original entry whose lower-cased text contains the lower-cased
                // constraint, so an empty constraint matches every entry and clearing the search
                // shows the full list again; e.g. "AN" keeps "Anna: 5123456789" and "Jan: 0151".
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                final List<String> list = originalData;
                int count = list.size();
                final ArrayList<String> nlist = new ArrayList<String>(count);
                String filterableString ;
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i) ;
                    if (filterableString.toLowerCase().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredData = (ArrayList<String>) results.values ;
                notifyDataSetChanged();
            }
        }
    }
    /**
     * Two adapter slots, one per contact section; permission is requested right away, so mContext
     * must be an AppCompatActivity whenever it isn't yet granted.
     */
    BaseAlertViewController(Context ctx)
    {
        super();
        mContext = ctx;
        mContactAdapters = new SearchableAdapter[2];
        mDataArray = new List[2];
        getPermissionToReadUserContacts();
    }
    SearchableAdapter [] mContactAdapters;
    /**
     * Builds "name: value" strings for one section: cell 0 reads each contact's e-mail and cell 1
     * its phone number, picked from the parallel field, idName and uri arrays. Returns an empty
     * list while permission is denied, and also when any query throws, since entries are copied
     * into nameList only after the loop finishes.
     */
    private ArrayList <String> getContactList(int cell) {
        ArrayList<String> nameList = new ArrayList<String>();
        if (mPermissionDenied) return nameList;
        ContentResolver cr = mContext.getContentResolver();
        Cursor phones = null, cur = null;
        try {
            phones = cr.query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);
            String field[] = {
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            String idName[] = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.CONTACT_ID
            };
            Uri uri[] = {
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            };

            ArrayList<String> contacts = new ArrayList<String>();
            if(phones.getCount() > 0) {
                while (phones.moveToNext()) {
                    String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String hasPhone = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Only contacts flagged as having a phone number and having a display name are
                    // looked up, in both sections.
                    if (hasPhone.equalsIgnoreCase("1") && name != null) {

                        cur = cr.query(uri[cell], null, idName[cell] + " = ?", new String[]{id}, null);
                        // Only the first matching data row is used per contact, so a contact with
                        // several addresses or numbers yields a single entry.
                        if (cur.moveToNext()) {
                            String number = cur.getString(cur.getColumnIndex(field[cell]));
                            // Phone numbers lose their dashes and are cut to their last ten
                            // characters when at least ten long; e.g. "0049-151-23456789" becomes
                            // "004915123456789" and then "5123456789".
                            if (cell == 1) {
                                number = number.replaceAll("-", "");
                                if(number.trim().length()>=10)
                                {
                                 number = number.substring(number.length()-10);
                                }
                            }

                            contacts.add(name+ ": " +number);
                        }
                        cur.close();
                        cur.deactivate();
                    }
                }
                phones.close();
                phones.deactivate();
            }
            for (int i = 0; i < contacts.size(); i++) {
                nameList.add(contacts.get(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Also covers the exception path, where the cursors above were not closed.
            if (phones != null) phones.close();
            if (cur != null) cur.close();
        }
        return nameList;
    }
    void viewDidLoad() {

    }

    /**
     * Runs the subclass hook first, then, for sections 0 and 1 only, attaches that section's
     * adapter; the adapter is built and cached on first use, so contacts are queried at most once
     * per section and a list built while permission was still denied stays empty.
     */
    @Override
    public void reloadData(int section)
    {
        onSpecialPageOn(section);
        final EditText vValue = (EditText)mRootView.findViewById(R.id.editText);
        if(section<2 && vValue != null)
        {
            if(mContactAdapters[section] == null)
            {

                mDataArray[section] = getContactList(section);
                mContactAdapters[section] = new SearchableAdapter(mContext,android.R.layout.simple_list_item_1,0,mDataArray[section]);
            }

            final ListView listView = (ListView)mRootView.findViewById(R.id.listView);
            listView.setAdapter(mContactAdapters[section]);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if(view!=null && view instanceof TextView)
                    {
                        String contact = ((TextView) view).getText().toString();
                        // keep only the part after "name:"
                        int k = contact.indexOf(':');
                        // Takes the tapped row's text after the first colon, e.g. "Anna:
                        // 5123456789" gives " 5123456789" with its leading space, which
                        // validateValue trims later.
                        if(k>=0)
                        {
                            contact = contact.substring(k+1);
                        }

                        vValue.setText(contact);
                    }
                }
            });
            // Same view as vValue: one field both filters the list and holds the value, so setting
            // a picked contact also filters the list down to entries containing it.
            EditText vSearch = (EditText) mRootView.findViewById(R.id.editText);
            if(vSearch!=null) {
                if(section==1)vSearch.setHint("To: 1352333233");
                else if(section==0) vSearch.setHint("To: someone@company.com");

                vSearch.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // When user changed the Text
                        SearchableAdapter adapter = (SearchableAdapter) listView.getAdapter();
                        // Filters whichever adapter the list holds when the text changes, so it
                        // follows section switches.
                        adapter.getFilter().filter(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }

    }

    @Override
    public void setView(View view)
    {
        mRootView = view;
    }
    /**
     * Called at the start of every reloadData so subclasses can set up page-specific views such as
     * pickers.
     */
    public abstract void onSpecialPageOn(int section);
    @Override
    public void OnNext(int section) {
        // The input type set here decides whether validateValue treats the text as a phone number
        // or an e-mail; section 3 triggers sendRequest, and section 2 does nothing.
        if(section==2)
        {

        }
        else if(section==1)
        {
            EditText vValue = (EditText) mRootView.findViewById(R.id.editText);
            if(vValue!=null)
                vValue.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if(section==0)
        {
            EditText vValue = (EditText)mRootView.findViewById(R.id.editText);
            if(vValue!=null)
                vValue.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if(section==3)
            sendRequest();
    }

    @Override
    public void OnPrev(int section) {
        // Section 0 restores an e-mail keyboard and section 1 a phone keyboard, so validateValue
        // applies the matching format check.
        if(section==1)
        {
            EditText vValue = (EditText) mRootView.findViewById(R.id.editText);
            if(vValue!=null)
                vValue.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else if(section==0)
        {
            EditText vValue = (EditText) mRootView.findViewById(R.id.editText);
            if(vValue!=null)
                vValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }
    @Override
    public boolean validateValue(int section)
    {
        // Returns true when there is no root view or no field to check. Otherwise only the input
        // type chooses the check, not the section: exactly TYPE_CLASS_PHONE stores sms and checks
        // it against the platform phone pattern, any other type stores mail and checks the e-mail
        // pattern. The value is stored even when the check fails.
        if(mRootView==null) return true;

        EditText vValue = (EditText)mRootView.findViewById(R.id.editText);
        if(vValue!=null)
        {
            if(vValue.getInputType()==InputType.TYPE_CLASS_PHONE)
            {
             sms = vValue.getText().toString();
             sms = sms.trim();
             return isPhoneValid(sms);
            }
            else
            {
              mail = vValue.getText().toString();
              mail = mail.trim();
              return isEmailValid(mail);
            }
        }
        return true;
    }


    boolean isEmailValid(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    boolean isPhoneValid(CharSequence target)
    {
        return Patterns.PHONE.matcher(target).matches();
    }

    public void getPermissionToReadUserContacts() {
        // 1) Use the support library version ContextCompat.checkSelfPermission(...) to avoid
        // checking the build version since Context.checkSelfPermission(...) is only available
        // in Marshmallow
        // 2) Always check for permission (even if permission has already been granted)
        // since the user can revoke permissions at any time through Settings
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission is NOT already granted.

            // Fire off an async request to actually get the permission
            // This will show the standard permission request dialog UI
            PermissionUtils.requestPermission((AppCompatActivity)mContext, READ_CONTACTS_PERMISSIONS_REQUEST,
                    Manifest.permission.READ_CONTACTS, true);
        } else {
            mPermissionDenied = false;
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for other request codes that reach this callback.
        if (requestCode != READ_CONTACTS_PERMISSIONS_REQUEST) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_CONTACTS)) {
            // Contacts may be read now.
            mPermissionDenied = false;
        } else {
            mPermissionDenied = true;
        }

    }

    /**
     * Subclass hook that posts the form to the server; reached from OnNext for section 3.
     */
    public abstract void sendRequest();
}
