/*
 * Lists nearby readers reported by local broadcasts and lets the user pick one to connect to.
 * onCreate registers mGattUpdateReceiver, clears the shared static reader address, builds the
 * list, and starts a search through bleApp.mBleToolEngineering.IniLeDevice2 behind a progress
 * dialog. Each ACTION_READER_LIST broadcast adds or updates an address-to-RSSI entry in
 * ReaderResponseMap, and reader_list is rebuilt from that map for CustomBaseAdapter. Tapping a row
 * asks for confirmation, then stores the chosen address in BLEToolEngineering.str_reader_address
 * and calls IniLeDevice2 again. The timeout and no-response actions only close the progress
 * dialog, while "ConnectSuccess" closes it and finishes the activity.
 */
package com.galraro.SFTEK;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galraro.SFTEK.BLE.BLEToolEngineering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderListActivity extends Activity implements View.OnClickListener {

    private BleApp bleApp;

    /**
     * The same list object is handed to CustomBaseAdapter, so rebuilding it in place and calling
     * notifyDataSetChanged is how the ListView is refreshed.
     */
    private List<Reader> reader_list = new ArrayList<>();
    private CustomBaseAdapter adapter;
    private ListView lv;

    private ImageButton btn_back, btn_refresh;

    /**
     * Reassigned by every search or connect request, and the receiver dismisses whichever dialog
     * it refers to at that moment.
     */
    private ProgressDialog myPd_ring;
    /**
     * Keyed by address and never cleared while the activity lives, so readers seen in earlier
     * searches stay listed after a refresh.
     */
    private HashMap<String, String> ReaderResponseMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_list);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; the
        // receiver is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        bleApp = (BleApp) getApplicationContext();
        ReaderResponseMap = new HashMap<>();
        // Cleared before the first search so no address from an earlier selection is left in the
        // shared static field.
        BLEToolEngineering.str_reader_address = "";


        iniView();

        // This four-argument overload makes the indeterminate dialog non-cancelable, so it stays
        // up until a timeout, no-response or ConnectSuccess broadcast dismisses it.
        myPd_ring = ProgressDialog.show(this, "", "搜尋設備中", true);
        bleApp.mBleToolEngineering.IniLeDevice2();

    }

    private void iniView() {
        lv = (ListView) findViewById(R.id.listView_reader);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
        btn_back.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);


        adapter = new CustomBaseAdapter(this, reader_list);
        lv.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_refresh:
                myPd_ring = ProgressDialog.show(this, "", "搜尋設備中", true);
                bleApp.mBleToolEngineering.IniLeDevice2();
                break;
        }
    }


    /**
     * One list row: name holds the reader address taken from the map key, and detail holds its
     * RSSI string as received.
     */
    public class Reader {
        private String name;
        private String detail;

        Reader(String name, String detail) {
            this.name = name;
            this.detail = detail;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        String getDetail() {
            return detail;
        }
    }


    public class CustomBaseAdapter extends BaseAdapter {
        private LayoutInflater myInflater;
        private Context context;
        private List<Reader> list_reader;

        CustomBaseAdapter(Context context, List<Reader> list_reader) {
            this.context = context;
            this.myInflater = LayoutInflater.from(context);
            this.list_reader = list_reader;
        }

        @Override
        public int getCount() {
            return list_reader.size();
        }

        @Override
        public Object getItem(int position) {
            return list_reader.get(position);
        }

        private class ViewHolder {
            TextView txtTitle;
            TextView txtDetail;

            ViewHolder(TextView txtT, TextView txtD) {
                txtTitle = txtT;
                txtDetail = txtD;
            }
        }

        @Override
        public long getItemId(int position) {
            // Reader does not override equals, so indexOf matches by identity and returns position
            // itself.
            return list_reader.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled through the ViewHolder kept in the view's tag, so findViewById
            // runs only when a new row is inflated.
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.reader_listview, null);
                holder = new ViewHolder((TextView) convertView.findViewById(R.id.title),
                        (TextView) convertView.findViewById(R.id.detail));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Reader reader = (Reader) getItem(position);
            holder.txtTitle.setText(reader.getName());
            holder.txtDetail.setText(reader.getDetail());

            // A fresh listener is set on every bind because a recycled row may now show a
            // different reader; the final reader captured here is the one the dialog acts on.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View alertView = LayoutInflater.from(ReaderListActivity.this).inflate(R.layout.alertdialog, null);
                    final Dialog notice_dialog = new Dialog(ReaderListActivity.this, R.style.theme_dialog);
                    TextView tv_alert_text = (TextView) alertView.findViewById(R.id.alert_text);
                    TextView tv_alert_title = (TextView) alertView.findViewById(R.id.text_title);
                    Button btn_confirm = (Button) alertView.findViewById(R.id.btn_confirm);
                    Button btn_cancel = (Button) alertView.findViewById(R.id.btn_cancel);

                    tv_alert_title.setText(getResources().getString(R.string.ALERT_CONNECT));
                    tv_alert_text.setText(reader.getName());

                    notice_dialog.setContentView(alertView);
                    notice_dialog.show();

                    btn_cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            notice_dialog.cancel();
                        }
                    });

                    btn_confirm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            myPd_ring = ProgressDialog.show(ReaderListActivity.this, "", "連線中請稍候", true);
                            // The address is stored before IniLeDevice2 is called again, the same
                            // order as in onCreate, where it is cleared before the first call.
                            BLEToolEngineering.str_reader_address = reader.getName();
                            bleApp.mBleToolEngineering.IniLeDevice2();
                            notice_dialog.cancel();
                        }
                    });

                }
            });

            return convertView;
        }
    }


    protected final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BLEToolEngineering.ACTION_READER_LIST:
                    String address = intent.getStringExtra("ADDRESS");
                    String rssi = intent.getStringExtra("RSSI");
                    // A second report for the same address overwrites its stored RSSI; the whole
                    // list is then rebuilt in HashMap iteration order, so rows may change position
                    // between updates.
                    ReaderResponseMap.put(address, rssi);
                    reader_list.clear();
                    for (Map.Entry<String, String> e : ReaderResponseMap.entrySet()) {
                        reader_list.add(new Reader(e.getKey(), e.getValue()));
                    }
                    adapter.notifyDataSetChanged();
                    break;
                // Both actions share the same handling: the progress dialog is dismissed but the
                // activity stays open for another search.
                case BLEToolEngineering.LOAD_RECEIVER_TIMEOUT:
                case BLEToolEngineering.ACTION_GATT_RECEIVE_NONE:
                    if (myPd_ring != null) {
                        myPd_ring.dismiss();
                    }
                    break;

                case "ConnectSuccess":
                    if (myPd_ring != null) {
                        myPd_ring.dismiss();
                    }
                    finish();
                    break;
            }
        }
    };


    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEToolEngineering.ACTION_READER_LIST);
        intentFilter.addAction(BLEToolEngineering.LOAD_RECEIVER_TIMEOUT);
        intentFilter.addAction(BLEToolEngineering.ACTION_GATT_RECEIVE_NONE);
        intentFilter.addAction("ConnectSuccess");
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is printed rather than thrown, so super.onDestroy still
        // runs.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
