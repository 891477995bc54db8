/*
 * Shows stored records in a list and lets the user search them, add records from a number of up to
 * four digits, delete one with a long press, export all of them to a CSV file shared through a
 * send intent, and replace all of them with rows read from a picked CSV file or with three fixed
 * sample rows. Each database step opens a new SfTekDataHelper2 and closes it through
 * safeReleaseDatabase. The field modelList holds the latest query or parse result, and getData and
 * the list adapter both read it, so every query replaces it before the adapter is rebuilt or
 * refreshed. Work done on plain threads reports back through PDHandler and mHandler, which change
 * the views on the main thread. An UPDATELISTVIEW broadcast reloads the list, and a one-time
 * showcase guide runs when the flag read from preferences says it has not been shown yet.
 */
package com.galraro.SFTEK;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import br.com.thinkti.android.filechooser.FileChooser;

import com.galraro.SFTEK.database.SfTekDataHelper2;
import com.galraro.SFTEK.model.SfTekModel2;
import com.galraro.SFTEK.parse.CsvParse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.shape.NoShape;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * Acts as the click listener for its own five buttons, switching on the view id in onClick, and as
 * the long-click listener for list rows, which opens the delete dialog.
 */
public class Fragment3 extends Fragment implements OnClickListener, android.widget.AdapterView.OnItemLongClickListener {

    /**
     * Inflated once in onCreate, before any view callback, so IniView can bind the widgets early
     * and onCreateView hands back this same instance.
     */
    private View view;
    protected ImageView imageClear;
    protected Button find_sub, Add_btn, ibtn_export, ibtn_impl, btn_confirm, btn_cancel;
    private ListView listView_inventory;
    private Spinner sp_Search;
    /**
     * Set to true before opening the detail screen or the delete dialog, so the next onResume
     * clears the search box and reloads. Cleared only after an import result is handled.
     */
    public boolean isBackReload = false;
    protected SharedPreferences settings;
    private EditText etCarNumber, AddNum, Export_Name;
    protected Map<String, Object> map;
    private TextView AlertText, AlertTitle, DataAmount;
    /**
     * Null whenever the last query returned no rows; queryCarid, queryCarid2 and the broadcast
     * receiver then create a new adapter on the next non-empty result instead of refreshing this
     * one.
     */
    private InventoryListAdapter InvenAdapter;
    /**
     * Static, so the last export name is kept for as long as the class stays loaded and is
     * prefilled the next time the export dialog opens; ".csv" is appended when the file is written
     * and looked up.
     */
    protected static String fileName = "sftek_export";
    private Dialog dialog;
    RadioGroup RGroup;
    RadioButton radioButton1, radioButton2;
    /**
     * ImplWhich is 0 for resetting to sample rows and 1 for picking a file. sp_number is the
     * spinner position (0 name, 1 visaId, 2 carId, 3 EmpId) that picks both the row title in
     * getData and the searched column in queryCarid2.
     */
    private int ImplWhich, sp_number;
    /**
     * Request codes that tell onActivityResult which picker answered: REQUEST_CODE for the file
     * chooser activity that returns a path, REQUEST_CODE_android10 for the system document picker
     * that returns a content Uri.
     */
    private static final int REQUEST_CODE = 6384;
    private static final int REQUEST_CODE_android10 = 9527;
    /**
     * Parallel arrays for the import preview SimpleAdapter: the map key at index k fills the view
     * id at index k, so both arrays must keep the same order and length.
     */
    private int[] fileImplItemViewsId2 = new int[]{R.id.lv_item_cardid, R.id.lv_item_ID, R.id.lv_item_remark, R.id.lv_item_name, R.id.lv_item_carid, R.id.lv_item_visaid, R.id.lv_item_epc, R.id.lv_item_tid};
    private String[] fileImplItemViewsKey2 = new String[]{"cardId", "EmpId", "remark", "name", "carId", "visaId", "epc", "tid"};
    /**
     * Shared by getData, the adapter's getView, the import threads and every query. Each query or
     * parse replaces the whole list rather than changing it in place.
     */
    private ArrayList<SfTekModel2> modelList = null;
    /**
     * Preference file name and the key inside it. The flag defaults to true, so until SingleGuide
     * stores false, any button press shows the guide instead of its action.
     */
    private static final String guide_text = "BLERFID.isGuide";
    private static final String guide_text2 = "BLERFID.isGuide2";
    private boolean isGuide2;
    private ProgressDialog myPd_ring, PgDialog;
    /**
     * When true, long presses are consumed without opening the delete dialog. onResume sets it
     * back to false.
     */
    private boolean isMove = false;
    /**
     * Holds the last value returned by saveSfTekModel during an import, which PDHandler message 2
     * shows in the progress text.
     */
    private long Count = 0;
    /**
     * Screen diagonal in inches, computed in onCreate. Rows drawn when it exceeds 6.0 use 18 sp
     * text.
     */
    private Double ScreenInch;
    /**
     * Static pixel size of the default display, written in onCreate.
     */
    public static int heightPixels, widthPixels;

    /**
     * Receives the message that onViewCreated posts 500 ms after the view exists, and starts the
     * guide only when the host reports IsTransfer. The cast means the host activity must be a
     * MainActivity, or a ClassCastException is thrown here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (((MainActivity) getActivity()).IsTransfer()) {
                SingleGuide();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives progress from the import threads on the main thread. During one import it gets a 2
     * for each saved row, then a single 0, then a single 1. Message 0 detaches the adapter.
     * Message 1 attaches the adapter the thread built, runs queryCarid so the current search text
     * is applied again, and closes the progress ring. Message 2 shows the latest Count.
     */
    private Handler PDHandler = new Handler() { //Update UI
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    listView_inventory.setAdapter(null);
                    break;
                case 1:
                    listView_inventory.setAdapter(InvenAdapter);
                    queryCarid();
                    myPd_ring.dismiss();
                    break;
                case 2:
                    myPd_ring.setMessage("Loading:" + Long.toString(Count));
                    break;
            }
        }
    };

    /**
     * Builds the whole screen before onCreateView: binds the widgets, sets up the spinner and the
     * row clicks, loads or seeds data, registers the update receiver and measures the screen.
     * IniView must run first because every step after it uses the bound fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_item3, null);
        IniView();
        SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity()); //啟動listData
        ArrayAdapter<CharSequence> projectAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.INVENTORY_SP_ITEM, R.layout.search_spinner);
        sp_Search.setAdapter(projectAdapter);
        // Position 2 makes carId the row title. sp_number is updated only by the listener, so
        // getData below still titles rows by position 0 until the spinner delivers its selection
        // and the adapter is rebuilt.
        sp_Search.setSelection(2);
        sp_Search.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Rebuilds the adapter from the modelList already in memory without querying
                // again, so a spinner change retitles the rows of the current search result.
                sp_number = sp_Search.getSelectedItemPosition();
                InvenAdapter = new InventoryListAdapter(getData(modelList));
                listView_inventory.setAdapter(InvenAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        listView_inventory.setOnItemLongClickListener(this);
        listView_inventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) // Click in listView
            {
                // The item is the map made by getData, so "id" is the record id. It is passed on
                // as a string extra, and isBackReload makes the list reload when the user comes
                // back.
                HashMap<String, Object> map = (HashMap<String, Object>) listView_inventory.getItemAtPosition(position);
                isBackReload = true;
                Intent intent = new Intent();
                intent.setClass(getActivity(), InventoryMessageActivity.class);
                intent.putExtra("id", map.get("id").toString());
                startActivity(intent);
            }

        });
        // Start-up query with a null carId. The broadcast receiver and NewData use the same query
        // to reload the list.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("carId", null);
        modelList = listData.searchSfTekModel(map);

        // When the query returns no rows, NewData deletes everything, saves three sample rows and
        // sets its own adapter, so the list is never empty after start-up.
        if (modelList.size() > 0) {
            InvenAdapter = new InventoryListAdapter(getData(modelList)); // 準備顯示List
            listView_inventory.setAdapter(InvenAdapter);// 顯示在 ListView
        } else {
            NewData(); // create sample data
        }
        // Text is the DATA_ACOUNT string followed by the helper's DataAmount value. It is read
        // before the helper is closed on the next line.
        String DataAmountText = getResources().getString(R.string.DATA_ACOUNT) + listData.DataAmount();
        DataAmount.setText(DataAmountText);
        safeReleaseDatabase(listData);
        // Registered as not exported, so it only gets broadcasts sent from inside this app. It is
        // unregistered in onDestroy, and the two calls must stay paired.
        ContextCompat.registerReceiver(getActivity(), mUpdateReceiver, makeUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical size per axis is pixels divided by dots per inch. For example, 1080 px at 420
        // xdpi gives about 2.57 in, and 2340 px at 420 ydpi gives about 5.57 in. ScreenSize turns
        // these into a diagonal of about 6.14 in, which is above 6.0, so rows get larger text.
        float x = dm.widthPixels / dm.xdpi;
        float y = dm.heightPixels / dm.ydpi;
        heightPixels = dm.heightPixels;
        widthPixels = dm.widthPixels;
        Log.d("DisplayMetrics", "screenWidth=" + Float.toString(x) + "screenHeight=" + Float.toString(y));
        ScreenSize screenSize = new ScreenSize();
        screenSize.setWidth(x);
        screenSize.setHeight(y);
        ScreenInch = screenSize.getInch();
        Log.d("Inch", "Inch= " + Double.toString(screenSize.getInch()));
    }

    /**
     * Reads the guide flag each time a view is requested. onClick and SingleGuide use settings and
     * isGuide2, so this must run before any button can be pressed. Returns the view built in
     * onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = getActivity().getSharedPreferences(guide_text, Context.MODE_PRIVATE);
        isGuide2 = settings.getBoolean(guide_text2, true);
        return view;
    }

    /**
     * Posts message 0 with a 500 ms delay. handler decides then whether to start the guide, and
     * onDestroy drops the message if it is still waiting.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler.sendEmptyMessageDelayed(0, 500);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Looks up the widgets in the fragment's own pre-inflated view. All five buttons share this
     * fragment's onClick, which tells them apart by id.
     */
    private void IniView() {
        imageClear = (ImageView) view.findViewById(R.id.imageview_clear);
        find_sub = (Button) view.findViewById(R.id.find_sub);
        Add_btn = (Button) view.findViewById(R.id.Add_btn);
        ibtn_impl = (Button) view.findViewById(R.id.impl_btn);
        ibtn_export = (Button) view.findViewById(R.id.export_btn);
        listView_inventory = (ListView) view.findViewById(R.id.listView_inventory);
        etCarNumber = (EditText) view.findViewById(R.id.editText_car_num);
        DataAmount = (TextView) view.findViewById(R.id.DataAmount_text);
        sp_Search = (Spinner) view.findViewById(R.id.sp_search);
        imageClear.setOnClickListener(this);
        find_sub.setOnClickListener(this);
        ibtn_impl.setOnClickListener(this);
        Add_btn.setOnClickListener(this);
        ibtn_export.setOnClickListener(this);
    }

    /**
     * Builds and starts a six-step showcase over the add button, spinner, list, export and import
     * buttons. Every step is marked singleUse under the same sequence id, so the library plays it
     * once. The flag is then cleared in the field and in preferences, so later presses perform
     * their normal actions. The press that opened the guide does not perform its action.
     */
    private void SingleGuide() {
        Add_btn.setTag(2);
        sp_Search.setTag(3);
        listView_inventory.setTag(4);
        ibtn_export.setTag(5);
        ibtn_impl.setTag(6);

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(200);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "BLERFID.GUIDE2");
        sequence.setConfig(config);
        // The first step uses NoShape, so it shows only the title with no highlighted cut-out
        // around the button.
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity()).setTitleText(getActivity().getResources().getString(R.string.main_inventory)).setTarget(Add_btn).setDismissText(getActivity().getResources().getString(R.string.GUIDE_NEXT)).singleUse("BLERFID.GUIDE2").setShape(new NoShape()).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity()).setTarget(Add_btn).setTitleText(getActivity().getResources().getString(R.string.BTN_INVENTORY_ADD)).setDismissText(getActivity().getResources().getString(R.string.GUIDE_NEXT)).setContentText(getActivity().getResources().getString(R.string.GUIDE_NEW_DATA)).singleUse("BLERFID.GUIDE2").setShape(new RectangleShape(50, 50)).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity()).setTarget(sp_Search).setTitleText(getActivity().getResources().getString(R.string.GUIDE_PROJECT)).setDismissText(getActivity().getResources().getString(R.string.GUIDE_NEXT)).setContentText(getActivity().getResources().getString(R.string.GUIDE_CHANGE_PROJECT)).singleUse("BLERFID.GUIDE2").setShape(new RectangleShape(50, 50)).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity()).setTarget(listView_inventory).setTitleText(getActivity().getResources().getString(R.string.GUIDE_CENTER_DATA)).setDismissText(getActivity().getResources().getString(R.string.GUIDE_NEXT)).setContentText(getActivity().getResources().getString(R.string.GUIDE_DATA_TEXT)).singleUse("BLERFID.GUIDE2").setShape(new RectangleShape(50, 50)).build());
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity()).setTarget(ibtn_export).setTitleText(getActivity().getResources().getString(R.string.BTN_INVENTORY_EXPORT)).setDismissText(getActivity().getResources().getString(R.string.GUIDE_NEXT)).setContentText(getActivity().getResources().getString(R.string.GUIDE_EXPORT_TEXT)).singleUse("BLERFID.GUIDE2").setShape(new RectangleShape(50, 50)).build());
        // The last step uses GUIDE_KNOW as its dismiss text instead of GUIDE_NEXT, which closes
        // the sequence.
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity()).setTarget(ibtn_impl).setTitleText(getActivity().getResources().getString(R.string.BTN_INVENTORY_IMPL)).setDismissText(getActivity().getResources().getString(R.string.GUIDE_KNOW)).setContentText(getActivity().getResources().getString(R.string.GUIDE_IMPORT_TEXT)).singleUse("BLERFID.GUIDE2").setShape(new RectangleShape(50, 50)).build());
        sequence.start();

        isGuide2 = false;
        // apply() writes the preference in the background. The field was already set above, so
        // this instance needs no reread.
        settings.edit().putBoolean(guide_text2, false).apply();
    }

    /**
     * Every button except clear first checks isGuide2 and, while it is true, shows the guide in
     * place of its action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Empties the search box and hides the keyboard. queryCarid then searches carId with
            // an empty string.
            case R.id.imageview_clear:
                etCarNumber.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etCarNumber.getWindowToken(), 0);
                queryCarid();
                break;
            // Searches the column chosen by the spinner, whereas queryCarid always searches carId.
            case R.id.find_sub:
                if (isGuide2) {
                    SingleGuide();
                } else {
                    InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(etCarNumber.getWindowToken(), 0);
                    queryCarid2();
                }
                break;
            case R.id.Add_btn:
                if (isGuide2) {
                    SingleGuide();
                } else {
                    // The number dialog limits input to four digits of a numeric keyboard, so the
                    // parse below gets at most 9999 and cannot overflow an int. The same layout is
                    // used again for the export name.
                    final View alert1 = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_new_number, null);
                    // A local dialog that shadows the field of the same name. Only this listener's
                    // closures use it.
                    final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
                    AlertTitle = (TextView) alert1.findViewById(R.id.text_title);
                    AddNum = (EditText) alert1.findViewById(R.id.alert_text);
                    btn_confirm = (Button) alert1.findViewById(R.id.btn_confirm);
                    btn_cancel = (Button) alert1.findViewById(R.id.btn_cancel);
                    AddNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    AddNum.setInputType(InputType.TYPE_CLASS_NUMBER);
                    AlertTitle.setText(getResources().getString(R.string.ALERT_ADD_NUMBER));
                    dialog.setContentView(alert1);
                    dialog.show();
                    btn_cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm2.hideSoftInputFromWindow(AddNum.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });
                    btn_confirm.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm2.hideSoftInputFromWindow(AddNum.getWindowToken(), 0);
                            dialog.cancel();
                            // Shown before the thread starts and dismissed in that thread's
                            // finally block, so it closes whether add succeeds, throws or is
                            // skipped.
                            PgDialog = ProgressDialog.show(getActivity(), null,"Loading");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SfTekDataHelper2 exData = new SfTekDataHelper2(getActivity());
                                        // Empty or blank input skips add and sends no message, so
                                        // the list is not requeried. When add runs, message 1
                                        // makes mHandler call queryCarid on the main thread.
                                        if (!"".equals(AddNum.getText().toString().trim())) {
                                            exData.add(Integer.parseInt(AddNum.getText().toString().trim()));
                                            Message resultMsg = mHandler.obtainMessage();
                                            resultMsg.what = 1;
                                            resultMsg.sendToTarget();
                                        }
                                        safeReleaseDatabase(exData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        PgDialog.dismiss();
                                    }
                                }
                            }).start();

                        }
                    });
                }
                break;
            case R.id.impl_btn:
                if (isGuide2) {
                    SingleGuide();
                } else {
                    // The import dialog offers two radio choices. ImplWhich is set to 0 each time
                    // it opens and changes only when the checked button changes, so confirming
                    // without touching the group resets to sample data.
                    final View alert = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_import, null);
                    final Dialog dialog2 = new Dialog(getActivity(), R.style.theme_dialog);
                    AlertTitle = (TextView) alert.findViewById(R.id.text_title);
                    RGroup = (RadioGroup) alert.findViewById(R.id.group);
                    radioButton1 = (RadioButton) alert.findViewById(R.id.radio_button1);
                    radioButton2 = (RadioButton) alert.findViewById(R.id.radio_button2);
                    ImplWhich = 0;
                    RGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            switch (checkedId) {
                                case R.id.radio_button1:
                                    ImplWhich = 0;
                                    break;
                                case R.id.radio_button2:
                                    ImplWhich = 1;
                                    break;
                            }
                        }
                    });
                    btn_confirm = (Button) alert.findViewById(R.id.btn_confirm);
                    btn_cancel = (Button) alert.findViewById(R.id.btn_cancel);
                    AlertTitle.setText(getResources().getString(R.string.ALERT_IMPORT_METHOD));
                    dialog2.setContentView(alert);
                    dialog2.show();
                    btn_cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog2.cancel();
                        }
                    });
                    btn_confirm.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sample reset asks for a second confirmation, because NewData
                            // deletes every row first. On confirm it seeds the rows, requeries
                            // with the current search text, and closes both dialogs.
                            if (ImplWhich == 0) {
                                final View alert1 = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog, null);
                                final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
                                AlertTitle = (TextView) alert1.findViewById(R.id.text_title);
                                ((TextView) alert1.findViewById(R.id.alert_text)).setText(getResources().getString(R.string.ALERT_NEW_DATA));
                                btn_confirm = (Button) alert1.findViewById(R.id.btn_confirm);
                                btn_cancel = (Button) alert1.findViewById(R.id.btn_cancel);
                                AlertTitle.setText(getResources().getString(R.string.ALERT_NEW_DATA2));
                                dialog.setContentView(alert1);
                                dialog.show();
                                btn_cancel.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                                btn_confirm.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        NewData();
                                        queryCarid();
                                        dialog.cancel();
                                        dialog2.cancel();
                                    }
                                });

                            } else if (ImplWhich == 1) {
                                showChooser();
                                dialog2.cancel();
                            }

                        }
                    });
                }
                break;
            case R.id.export_btn:
                if (isGuide2) {
                    SingleGuide();
                } else {
                    // Only on API 23 to 29 can this return false. It then requests the storage
                    // permissions and leaves without a dialog, so the user has to press export
                    // again once they are granted.
                    if (!getPermission_EXTERNAL_STORAGE()) {
                        return;
                    }
                    final View alert2 = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_new_number, null);
                    final Dialog dialog3 = new Dialog(getActivity(), R.style.theme_dialog);
                    AlertTitle = (TextView) alert2.findViewById(R.id.text_title);
                    Export_Name = (EditText) alert2.findViewById(R.id.alert_text);
                    btn_confirm = (Button) alert2.findViewById(R.id.btn_confirm);
                    btn_cancel = (Button) alert2.findViewById(R.id.btn_cancel);
                    AlertTitle.setText(getResources().getString(R.string.ALERT_EXPORT_NAME));
                    // Prefilled with the last used name, with the cursor at the end so typing
                    // extends it.
                    Export_Name.setText(fileName);
                    Export_Name.setSelection(Export_Name.getText().length());
                    dialog3.setContentView(alert2);
                    dialog3.show();
                    btn_cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm2.hideSoftInputFromWindow(Export_Name.getWindowToken(), 0);
                            dialog3.cancel();
                        }
                    });
                    btn_confirm.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getContext is null once the fragment is detached. Returning here
                            // leaves the dialog open and does nothing else.
                            Context ctx = getContext();
                            if (ctx == null) {
                                return;
                            }
                            try {
                                // A blank name writes nothing and just closes the dialog.
                                if (!"".equals(Export_Name.getText().toString().trim())) {
                                    // When getSDPath returns null, a toast is shown and the dialog
                                    // stays open so the user can try again.
                                    String path = CsvParse.getSDPath();
                                    if (path == null) {
                                        Toast.makeText(getActivity(), "No ExternalStorage!", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    fileName = Export_Name.getText().toString().trim();
                                    SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity());
                                    // exportToCSV gets only the file name. The existence check
                                    // below then looks in the app's files directory on Android 10
                                    // and later, and under the getSDPath path on older releases.
                                    // The boolean result decides between the success and failure
                                    // toasts.
                                    boolean success = listData.exportToCSV(fileName + ".csv");
                                    if (success) {
                                        File file = null;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //android10 沙盒
                                            File file_root = ctx.getFilesDir();
                                            file = new File(file_root, fileName + ".csv");
                                        } else {
                                            file = new File(path + "/" + fileName + ".csv");
                                        }

                                        // getUriForFile is reached only for a file that exists.
                                        if (!file.exists()) {
                                            String path_warn = "File not found.";
                                            Toast.makeText(getActivity(), path_warn, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "SfTek");
                                        intent.putExtra(Intent.EXTRA_TEXT, "");
                                        intent.putExtra(Intent.EXTRA_EMAIL, "");
                                        Uri uri_other = Uri.parse("mailto:");
                                        intent.setData(uri_other);
                                        // The content Uri lets the receiving app read the file
                                        // without a file path. getUriForFile throws if the file is
                                        // outside the paths set up for that authority, and the
                                        // catch below turns that into the failure toast.
                                        Uri uri1 = FileProvider.getUriForFile(getContext(), "com.galraro.SFTEK.fileprovider", file);
                                        intent.putExtra(Intent.EXTRA_STREAM, uri1);
                                        intent.setType("text/plain");
                                        startActivity(intent);
                                        // The success toast appears as soon as the share chooser
                                        // is launched, without waiting for the user to send
                                        // anything.
                                        Toast.makeText(getActivity(), R.string.file_export_load_success, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), R.string.file_export_error_fail, Toast.LENGTH_LONG).show();
                                    }
                                    safeReleaseDatabase(listData);
                                } else {
                                    dialog3.cancel();
                                }
                                // After any attempt that did not return early, the keyboard is
                                // hidden and the dialog closed.
                                InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm2.hideSoftInputFromWindow(Export_Name.getWindowToken(), 0);
                                dialog3.cancel();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.d("Export file", "Export Error:" + ex.toString());
                                Toast.makeText(getActivity(), R.string.file_export_error_fail, Toast.LENGTH_LONG).show();
                                dialog3.cancel();

                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * Returning true consumes the long press, so the ordinary item click does not also open the
     * detail screen.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (isMove) {
            return true;
        }
        HashMap<String, Object> map = (HashMap<String, Object>) listView_inventory.getItemAtPosition(position);
        isBackReload = true;
        // Copied into a final local so the confirm listener can delete by this id after the dialog
        // shows.
        final String ID = map.get("id").toString();

        final View alert = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
        AlertText = (TextView) alert.findViewById(R.id.alert_text);
        AlertTitle = (TextView) alert.findViewById(R.id.text_title);
        btn_confirm = (Button) alert.findViewById(R.id.btn_confirm);
        btn_cancel = (Button) alert.findViewById(R.id.btn_cancel);
        AlertTitle.setText(getResources().getString(R.string.ALERT_DELETE));
        AlertText.setText(getResources().getString(R.string.ALERT_DELETE_ITEM));
        dialog.setContentView(alert);
        dialog.show();

        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // After deleting by id, queryCarid runs the carId search again with the current text, so
        // the row and the count both update.
        btn_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SfTekDataHelper2 delData = new SfTekDataHelper2(getActivity());
                delData.delById(ID);
                safeReleaseDatabase(delData);
                queryCarid();
                dialog.cancel();
            }
        });
        return true;
    }

    /**
     * On Android 10 and later the system document picker is used, with any MIME type, so the csv
     * check happens later on the display name. Older releases start the file chooser activity,
     * which returns a file path in the "fileSelected" extra.
     */
    private void showChooser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_CODE_android10);
        } else {
            // Pick the file with the bundled file chooser activity
            Intent target = new Intent(getActivity(), FileChooser.class);
            startActivityForResult(target, REQUEST_CODE);
        }
    }

    /**
     * Turns models into the maps the list adapter shows. The title comes from the field chosen by
     * sp_number; any other position leaves the title key out. For example, with sp_number 2 the
     * sample model T1 gives the title "T1", plus its cardId and its id.
     */
    private List<Map<String, Object>> getData(List<SfTekModel2> ModelList) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (SfTekModel2 word : ModelList) {
            // Assigns the map field each time, but every element is a new HashMap, so the list
            // entries stay separate.
            map = new HashMap<String, Object>();
            if (sp_number == 0) {
                map.put("inventy_list_title", word.getName());
            }
            if (sp_number == 1) {
                map.put("inventy_list_title", word.getVisaId());
            }
            if (sp_number == 2) {
                map.put("inventy_list_title", word.getCarId());
            }
            if (sp_number == 3) {
                map.put("inventy_list_title", word.getEmpId());
            }

            map.put("inventy_list_cardId", word.getCardId());
            // "id" is what both the item click and the long click read to find the record.
            map.put("id", word.getId());
            list.add(map);
        }
        return list;
    }

    /**
     * Runs on the calling thread. It deletes every row, saves three fixed models, reloads
     * modelList with the start-up query and sets a new adapter. With the spinner at 2, the rows
     * are titled T0, T1 and T2, while the other fields read N0 to N2, ID0 to ID2 and E0 to E2.
     */
    private void NewData() {
        SfTekDataHelper2 newData = new SfTekDataHelper2(getActivity());

        newData.delAll();
        SfTekModel2 TEST0 = new SfTekModel2();
        TEST0.setCarId("T0");
        TEST0.setName("N0");
        TEST0.setVisaId("ID0");
        TEST0.setEmpId("E0");
        newData.saveSfTekModel(TEST0);
        SfTekModel2 TEST1 = new SfTekModel2();
        TEST1.setCarId("T1");
        TEST1.setName("N1");
        TEST1.setVisaId("ID1");
        TEST1.setEmpId("E1");
        newData.saveSfTekModel(TEST1);
        SfTekModel2 TEST2 = new SfTekModel2();
        TEST2.setCarId("T2");
        TEST2.setName("N2");
        TEST2.setVisaId("ID2");
        TEST2.setEmpId("E2");
        newData.saveSfTekModel(TEST2);
        safeReleaseDatabase(newData); //新增完成後關閉Database

        SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("carId", null);
        modelList = listData.searchSfTekModel(map);
        safeReleaseDatabase(listData);
        InvenAdapter = new InventoryListAdapter(getData(modelList));
        listView_inventory.setAdapter(InvenAdapter);
    }

    /**
     * Both branches check the picked file's extension, parse it into preview maps and into
     * modelList, and show a dialog whose import button replaces the whole table with those models.
     * Any exception ends in the failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("FileChoose", "get onActivityResult" + requestCode + "::" + data + "::" + resultCode);
        if (requestCode == REQUEST_CODE_android10) {
            // A cancelled picker or a null Intent is ignored without a message.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri csv_uri = data.getData();
                    // The check is case-sensitive and needs a display name with a dot. A null
                    // result or "CSV" throws, and the user gets the generic failure toast.
                    String extension = getExtensionFromUri(csv_uri);
                    boolean isvaild_file = "csv".equals(extension);
                    if (!isvaild_file) {
                        throw new Exception();
                    }
                    // Reads the whole document into memory as UTF-8 text, with every line ending
                    // turned into "\n".
                    InputStream inputStream = getContext().getContentResolver().openInputStream(csv_uri);
                    String myData = convertInputStreamToString(inputStream);

                    final View alert1 = View.inflate(getActivity(), R.layout.file_impl, null);
                    // Kept in the field so the button listeners created below can close it.
                    dialog = new Dialog(getActivity(), R.style.Transparent);
                    dialog.setTitle(R.string.file_impl_title);
                    dialog.setContentView(alert1);

                    dialog.show();
                    Button btnImplToDevice = (Button) alert1.findViewById(R.id.file_impl_btn_impl);
                    Button btnImplCancel = (Button) alert1.findViewById(R.id.file_impl_btn_cancel);

                    btnImplToDevice.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // Imports only when parsing produced at least one data row. A file
                            // holding just the header row makes this button do nothing.
                            if (modelList.size() > 0) {
                                dialog.dismiss();
                                // Shows a ring, then on a worker thread deletes all rows, saves
                                // each parsed model while posting progress, closes the helper,
                                // posts 0, reloads with the start-up query, builds the adapter and
                                // posts 1. PDHandler then attaches that adapter and closes the
                                // ring.
                                myPd_ring = ProgressDialog.show(getActivity(), "", "Loading...", true);
                                new Thread() {
                                    public void run() {
                                        SfTekDataHelper2 newData = new SfTekDataHelper2(getActivity());
                                        newData.delAll();

                                        for (SfTekModel2 newTek : modelList) {
                                        	Count = newData.saveSfTekModel(newTek);
                                        	PDHandler.sendEmptyMessage(2);
                                        }

                                        safeReleaseDatabase(newData);

                                        PDHandler.sendEmptyMessage(0);

                                        SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity());
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("carId", null);
                                        modelList = listData.searchSfTekModel(map);
                                        safeReleaseDatabase(listData);
                                        InvenAdapter = new InventoryListAdapter(getData(modelList));

                                        PDHandler.sendEmptyMessage(1);
                                    }
                                }.start();
                            }
                        }
                    });

                    btnImplCancel.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // list collects preview maps, header included. modelList is replaced with a
                    // new empty list before parsing, so by the time the import button is pressed
                    // it holds only this file's data rows.
                    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                    modelList = new ArrayList<SfTekModel2>();

                    ListView fileImplItemView2 = (ListView) alert1.findViewById(R.id.lv_data_view);

                    //將InputStream轉成File
                    File file = new File(getContext().getFilesDir(), "my_csv_file.csv");
                    // A write failure is only printed. Parsing then goes ahead on whatever the
                    // file holds.
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(myData.getBytes());
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    CsvParse parser = new CsvParse(file.getAbsolutePath());

                    // Each record the parser returns is read. A null record is skipped and is not
                    // counted as the header.
                    while (parser.readCSVNextRecord()) {
                        System.out.println(parser.getVContent());
                        if (parser.getVContent() == null) {
                        } else {
                            Map<String, String> map = new HashMap<String, String>();
                            String tid = "";
                            // Column 7 is optional: if reading it raises
                            // ArrayIndexOutOfBoundsException, tid stays empty. Columns 0 to 6 have
                            // no such guard, so an exception from a shorter record leaves the loop
                            // and ends in the failure toast.
                            try {
                                tid = parser.getVContent().get(7);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                tid = "";
                                Log.d("FileChoose", "map put mail parser.getVContent().get(24):" + e.toString());
                            }

                            // the first row is the header and is only shown in the preview
                            if (list.size() > 0) {
                                SfTekModel2 sfTekModel = new SfTekModel2();

                                // Columns map as 0 cardId, 1 EmpId, 2 remark, 3 name, 4 carId, 5
                                // visaId, 6 epc, 7 tid. For example, a seven-field row
                                // "C1,E9,r,N5,T5,V5,P5" gives carId T5 and an empty tid, so that
                                // row is drawn grey in the list after import.
                                sfTekModel.setCardId(parser.getVContent().get(0));
                                sfTekModel.setEmpId(parser.getVContent().get(1));
                                sfTekModel.setRemark(parser.getVContent().get(2));
                                sfTekModel.setName(parser.getVContent().get(3));
                                sfTekModel.setCarId(parser.getVContent().get(4));
                                sfTekModel.setVisaId(parser.getVContent().get(5));
                                sfTekModel.setEpc(parser.getVContent().get(6));
                                sfTekModel.setTid(tid);
                                modelList.add(sfTekModel);
                            }
                            map.put("cardId", parser.getVContent().get(0));
                            map.put("EmpId", parser.getVContent().get(1));
                            map.put("remark", parser.getVContent().get(2));
                            map.put("name", parser.getVContent().get(3));
                            map.put("carId", parser.getVContent().get(4));
                            map.put("visaId", parser.getVContent().get(5));
                            map.put("epc", parser.getVContent().get(6));
                            map.put("tid", tid);
                            list.add(map);
                        }
                    }

                    // The success toast only means at least one record was read, which may be just
                    // the header row.
                    if (list.size() > 0) {
                        Toast.makeText(getActivity(), R.string.file_impl_load_success, Toast.LENGTH_LONG).show();
                    }

                    // Binds each preview map to the row layout through the parallel key and id
                    // arrays.
                    SimpleAdapter mlstadap2 = new SimpleAdapter(getActivity(), list, R.layout.file_impl_listview_item2, fileImplItemViewsKey2, fileImplItemViewsId2);
                    fileImplItemView2.setAdapter(mlstadap2);
                    Log.d("FileChoose", "6");
                    if (file.exists()) {
                        file.delete();
                    }

                } catch (Exception e) {
                    Log.d("FileChoose", "File select error", e);
                    Toast.makeText(getActivity(), R.string.file_impl_error_fail, Toast.LENGTH_LONG).show();
                } finally {
                    // Results arrive before onResume, so clearing this stops onResume from
                    // emptying the search box and requerying while the preview dialog is open.
                    isBackReload = false;
                    Log.d("FileChoose", "4");
                }
            }
        } else if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // Extension is the text after the last dot. For "items.csv" dotPos is 6 and
                    // the length is 9, giving "csv". A name with no dot gives dotPos 0, so the
                    // whole name must be "csv". A null extra makes new File throw, which ends in
                    // the failure toast.
                    String selectFile = data.getStringExtra("fileSelected");
                    File file = new File(selectFile);
                    int dotPos = file.getName().lastIndexOf('.') + 1;
                    int pathPos = file.getName().length();
                    boolean isvaild_file = "csv".equals(file.getName().substring(dotPos, pathPos));
                    if (!isvaild_file) {
                        throw new Exception();
                    }

                    final View alert1 = View.inflate(getActivity(), R.layout.file_impl, null);
                    dialog = new Dialog(getActivity(), R.style.Transparent);
                    dialog.setTitle(R.string.file_impl_title);
                    dialog.setContentView(alert1);

                    dialog.show();
                    Button btnImplToDevice = (Button) alert1.findViewById(R.id.file_impl_btn_impl);
                    Button btnImplCancel = (Button) alert1.findViewById(R.id.file_impl_btn_cancel);

                    btnImplToDevice.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (modelList.size() > 0) {
                                dialog.dismiss();
                                myPd_ring = ProgressDialog.show(getActivity(), "", "Loading...", true);
                                new Thread() {
                                    public void run() {
                                        SfTekDataHelper2 newData = new SfTekDataHelper2(getActivity());
                                        newData.delAll();

                                        for (SfTekModel2 newTek : modelList) {
                                        	Count = newData.saveSfTekModel(newTek);
                                        	PDHandler.sendEmptyMessage(2);
                                        }

                                        safeReleaseDatabase(newData);

                                        PDHandler.sendEmptyMessage(0);

                                        SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity());
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("carId", null);
                                        modelList = listData.searchSfTekModel(map);
                                        safeReleaseDatabase(listData);
                                        InvenAdapter = new InventoryListAdapter(getData(modelList));

                                        PDHandler.sendEmptyMessage(1);
                                    }
                                }.start();
                            }
                        }
                    });

                    btnImplCancel.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                    modelList = new ArrayList<SfTekModel2>();

                    ListView fileImplItemView2 = (ListView) alert1.findViewById(R.id.lv_data_view);
                    // Parses the chosen path directly with no temporary copy. The parsing rules
                    // are the same as in the document picker branch above.
                    CsvParse parser = new CsvParse(file.getAbsolutePath());
                    while (parser.readCSVNextRecord()) {
                        System.out.println(parser.getVContent());
                        if (parser.getVContent() == null) {
                        } else {
                            Map<String, String> map = new HashMap<String, String>();
                            String tid = "";
                            try {
                                tid = parser.getVContent().get(7);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                tid = "";
                                Log.d("InvenrotyActivity", "map put mail parser.getVContent().get(24):" + e.toString());
                            }

                            // the first row is the header and is only shown in the preview
                            if (list.size() > 0) {
                                SfTekModel2 sfTekModel = new SfTekModel2();

                                sfTekModel.setCardId(parser.getVContent().get(0));
                                sfTekModel.setEmpId(parser.getVContent().get(1));
                                sfTekModel.setRemark(parser.getVContent().get(2));
                                sfTekModel.setName(parser.getVContent().get(3));
                                sfTekModel.setCarId(parser.getVContent().get(4));
                                sfTekModel.setVisaId(parser.getVContent().get(5));
                                sfTekModel.setEpc(parser.getVContent().get(6));
                                sfTekModel.setTid(tid);
                                modelList.add(sfTekModel);
                            }
                            map.put("cardId", parser.getVContent().get(0));
                            map.put("EmpId", parser.getVContent().get(1));
                            map.put("remark", parser.getVContent().get(2));
                            map.put("name", parser.getVContent().get(3));
                            map.put("carId", parser.getVContent().get(4));
                            map.put("visaId", parser.getVContent().get(5));
                            map.put("epc", parser.getVContent().get(6));
                            map.put("tid", tid);
                            list.add(map);
                        }
                    }

                    if (list.size() > 0) {
                        Toast.makeText(getActivity(), R.string.file_impl_load_success, Toast.LENGTH_LONG).show();
                    }

                    SimpleAdapter mlstadap2 = new SimpleAdapter(getActivity(), list, R.layout.file_impl_listview_item2, fileImplItemViewsKey2, fileImplItemViewsId2);
                    fileImplItemView2.setAdapter(mlstadap2);
                    Log.d("TEST", "6");

                } catch (Exception e) {
                    // Unlike the other branch, this one shows the failure toast without logging
                    // the exception.
                    Toast.makeText(getActivity(), R.string.file_impl_error_fail, Toast.LENGTH_LONG).show();

                } finally {
                    isBackReload = false;
                    Log.d("TEST", "4");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the content provider for the Uri's display name and returns the text after its last
     * dot. For "stock.csv" and "a.b.csv" it returns "csv". It returns null when the query throws,
     * has no row, lacks the column or the name has no dot.
     */
    private String getExtensionFromUri(Uri uri) {
        String result = null;
        try {
            Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    String displayName = cursor.getString(nameIndex);
                    int dotIndex = displayName.lastIndexOf('.');
                    if (dotIndex >= 0) {
                        result = displayName.substring(dotIndex + 1);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads line by line and appends "\n" after every line, the last one included, so "a\r\nb"
     * becomes "a\nb\n" and an empty stream becomes "". Closes the stream it was given.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }

        inputStream.close();
        return stringBuilder.toString();
    }

    /**
     * Every helper opened in this class is closed through this one method.
     */
    private void safeReleaseDatabase(SfTekDataHelper2 listData) {
        listData.close();
    }

    /**
     * Holds width and height in inches. getInch returns the diagonal by Pythagoras, so 3 and 4
     * give 5.0. The squares are computed as float and then widened to double for the root.
     */
    public static class ScreenSize {
        public float width;
        public float height;

        public void setWidth(float width) {
            this.width = width;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public double getInch() {
            return Math.sqrt(width * width + height * height);
        }

    }

    /**
     * Searches carId with the trimmed search text, whatever the spinner shows. Results refresh the
     * existing adapter or create one. An empty result nulls the adapter and clears the list. The
     * record count is updated either way. It runs after clear, add, delete, resume and import.
     */
    void queryCarid() {
        SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("carId", etCarNumber.getText().toString().trim());
        modelList = listData.searchSfTekModel(map);
        if (modelList.size() > 0) {
            if (InvenAdapter == null) {
                InvenAdapter = new InventoryListAdapter(getData(modelList));
                listView_inventory.setAdapter(InvenAdapter);
            } else {
                InvenAdapter.setModelList(getData(modelList));
                InvenAdapter.notifyDataSetChanged();
            }
        } else {
            InvenAdapter = null;
            listView_inventory.setAdapter(null);
        }
        String DataAmountText = getResources().getString(R.string.DATA_ACOUNT) + listData.DataAmount();
        DataAmount.setText(DataAmountText);
        safeReleaseDatabase(listData);
    }

    /**
     * The spinner position picks one column. The map key and project_Q both name it, and both go
     * to searchSfTekModel2. It also updates sp_number, so the row titles match the searched
     * column. A position outside 0 to 3 leaves the map empty and project_Q as "".
     */
    void queryCarid2() {
        SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity());
        HashMap<String, String> map = new HashMap<String, String>();
        String project_Q = "";
        sp_number = sp_Search.getSelectedItemPosition();
        if (sp_number == 0) {
            map.put("name", etCarNumber.getText().toString().trim());
            project_Q = "name";
        } else if (sp_number == 1) {
            map.put("visaId", etCarNumber.getText().toString().trim());
            project_Q = "visaId";
        } else if (sp_number == 2) {
            map.put("carId", etCarNumber.getText().toString().trim());
            project_Q = "carId";
        } else if (sp_number == 3) {
            map.put("EmpId", etCarNumber.getText().toString().trim());
            project_Q = "EmpId";
        }

        modelList = listData.searchSfTekModel2(map, project_Q);
        if (modelList.size() > 0) {
            if (InvenAdapter == null) {
                InvenAdapter = new InventoryListAdapter(getData(modelList));
                listView_inventory.setAdapter(InvenAdapter);
            } else {
                InvenAdapter.setModelList(getData(modelList));
                InvenAdapter.notifyDataSetChanged();
            }
        } else {
            InvenAdapter = null;
            listView_inventory.setAdapter(null);
        }
        String DataAmountText = getResources().getString(R.string.DATA_ACOUNT) + listData.DataAmount();
        DataAmount.setText(DataAmountText);
        safeReleaseDatabase(listData);
    }

    /**
     * Shows getData maps. getItem returns the map itself, which the click handlers read through
     * getItemAtPosition, and the item id is just the position.
     */
    private class InventoryListAdapter extends BaseAdapter {
        private List<Map<String, Object>> mdata;
        private LayoutInflater mInflator;

        public InventoryListAdapter(List<Map<String, Object>> mdata) {
            this.mdata = mdata;
            mInflator = getActivity().getLayoutInflater();
        }

        /**
         * Only swaps the list. The caller must call notifyDataSetChanged, as the three refresh
         * paths do.
         */
        public void setModelList(List<Map<String, Object>> ModelList) {
            this.mdata = ModelList;
        }

        @Override
        public int getCount() {
            return mdata.size();
        }

        @Override
        public Object getItem(int i) {
            return mdata.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a new row on every call instead of reusing the old one. Text comes from mdata,
         * but the shading reads modelList at the same index, so both must hold the same rows in
         * the same order. Every caller builds mdata from modelList through getData to keep that
         * true. Any exception is logged, and the view at that point is returned.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            try {
                SfTekModel2 model = modelList.get(i);
                String tidout = model.getTid();

                view = mInflator.inflate(R.layout.inventy_listview, null);

                TextView inventy_list_title = (TextView) view.findViewById(R.id.inventy_list_title);
                TextView inventy_list_cardId = (TextView) view.findViewById(R.id.inventy_list_cardId);
                // Unboxes ScreenInch, which onCreate sets before any adapter is created.
                if (ScreenInch > 6.0) {
                    inventy_list_title.setTextSize(18);
                    inventy_list_cardId.setTextSize(18);
                }
                inventy_list_title.setText(mdata.get(i).get("inventy_list_title").toString());
                inventy_list_cardId.setText(mdata.get(i).get("inventy_list_cardId").toString());
                //未掃描到RFID
                if (tidout == null || tidout.equals("") || tidout.equals("null")) {
                    inventy_list_title.setBackgroundColor(Color.LTGRAY);
                    inventy_list_cardId.setBackgroundColor(Color.LTGRAY);
                } else {
                    inventy_list_title.setBackgroundColor(Color.WHITE);
                    inventy_list_cardId.setBackgroundColor(Color.WHITE);
                }
            } catch (Exception e) {
                Log.d("InvenrotyActivity", "no Data Error:" + e.toString());
            }
            return view;
        }

    }

    /**
     * An UPDATELISTVIEW broadcast reloads with the start-up query, ignoring the search text.
     * Unlike queryCarid, it leaves the record count text unchanged.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SfTekDataHelper2 listData = new SfTekDataHelper2(getActivity());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("carId", null);
            modelList = listData.searchSfTekModel(map);
            if (modelList.size() > 0) {
                if (InvenAdapter == null) {
                    InvenAdapter = new InventoryListAdapter(getData(modelList));
                    listView_inventory.setAdapter(InvenAdapter);
                } else {
                    InvenAdapter.setModelList(getData(modelList));
                    InvenAdapter.notifyDataSetChanged();
                }
            } else {
                InvenAdapter = null;
                listView_inventory.setAdapter(null);
            }
            safeReleaseDatabase(listData);
        }
    };

    /**
     * Matches only the UPDATELISTVIEW action.
     */
    private static IntentFilter makeUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATELISTVIEW");
        return intentFilter;
    }

    /**
     * Created with the fragment on the main thread's Looper, so the add thread's message 1 runs
     * queryCarid where views can be changed. Any other message code is ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    queryCarid();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only on API 23 to 29 are the read and write storage permissions checked. If any is missing,
     * the permissions are requested and false is returned, and the caller stops. The grant arrives
     * later, asynchronously. Below or above that range it always returns true.
     */
    private boolean getPermission_EXTERNAL_STORAGE() {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (String str : permissions) {
                if (getActivity().checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 101);
                    havePermission = false;
                }
            }
        }
        return havePermission;
    }

    /**
     * Returning from the detail screen, or resuming after the delete dialog set isBackReload,
     * clears the search and reloads through queryCarid. The flag is not cleared here, so later
     * resumes reload too until an import result clears it.
     */
    @Override
    public void onResume() {
        super.onResume();
        isMove = false;
        if (isBackReload) {
            etCarNumber.setText("");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etCarNumber.getWindowToken(), 0);
            queryCarid();
        }
    }

    /**
     * Unregistering here pairs with the registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mUpdateReceiver);
        // A guide still waiting would run with no activity.
        handler.removeMessages(0);
    }

}
