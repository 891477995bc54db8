/*
 * Settings and help tab that inflates its whole layout in onCreate and returns that same view from
 * onCreateView, so its widgets are wired before any view is requested. Button presses open the
 * welcome screen, reset the guided tour, or empty a photo directory after a confirm dialog. A long
 * press on the logo opens a numeric code prompt that sets a flag in the password preferences or
 * opens EngineeringActivity. Toggling the easy-mode checkbox saves the choice at once and offers
 * to restart MainActivity. The device-info list takes its values from BLETool.responseValueMap
 * each time the view is created, and one horizontal ProgressDialog is shared by the update screen
 * and onPause.
 */
package com.galraro.SFTEK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galraro.SFTEK.BLE.BLETool;
import com.galraro.SFTEK.Tool.TextContent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class Fragment4 extends Fragment implements android.view.View.OnClickListener,
                                    android.view.View.OnLongClickListener,
                                    CompoundButton.OnCheckedChangeListener{

    /**
     * Serves both as the name of the guide preferences file and as a boolean key inside it;
     * guide_text2 is a second key stored in that same file.
     */
    private static final String guide_text = "BLERFID.isGuide";
    private static final String guide_text2 = "BLERFID.isGuide2";
    /**
     * Used both as the preferences file name and as the boolean key inside it that the logo code
     * prompt sets or clears.
     */
    private static final String password="password";
    private View view;
    /**
     * Inflated once in onCreate and reused on every call to update_chage, which swaps it in as the
     * whole activity content.
     */
    private View update_view;

    private Button help_btn1;
    private Button help_btn2;
    private Button btn_help_delete;
    private ImageView Logo_Image;
    private CheckBox checkbox_easyMode;
    private Button return_btn_u;
    private ListView listView_help;

    protected SharedPreferences settings;
    protected SharedPreferences member;
    protected SharedPreferences Preferences_easyMode;

    private Button btn_confirm;
    private Button btn_cancel;
    /**
     * Reassigned by every dialog this fragment builds, so these fields always point at the widgets
     * of the most recently opened dialog.
     */
    private TextView AlertTitle;
    private EditText AlertEditText;
    private TextView AlertText;
    private Map<String, Object> map;
    private SimpleAdapter simpleAdapter;

    private ListView settingListView;
    private SimpleAdapter simpleAdapter2;
    private Map<String, Object> settingListMap;

    /**
     * The one progress dialog used by the update screen and cancelled in onPause; onClick and the
     * other handlers declare a local Dialog also named dialog, which hides this field inside them.
     */
    private ProgressDialog dialog;

    private CommandManager mCommandMgr=new CommandManager();

    private Boolean isBreak=false, isLoad=false, isSet=false;
    int index=0;
    private String[] sendFileData;
    int idata_size,idata_last;
    float fdata_size;
    /**
     * Battery threshold for getSettingListMap: the hex battery reading must be strictly greater
     * than this to show OK.
     */
    public static final Integer BATTERY = 1850;
    byte[] fileContent;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Inflated here rather than in onCreateView so that listeners, adapters and the progress
        // dialog can all be set up in one place; onCreateView hands back this same instance.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_item4, null);
        update_view = getActivity().getLayoutInflater().inflate(R.layout.update, null);

        Preferences_easyMode = getActivity().getSharedPreferences (
                TextContent.Preferences_TEXT_easyMode,Context.MODE_PRIVATE);

        help_btn1 = (Button) view.findViewById(R.id.help_btn1);
        help_btn2 = (Button) view.findViewById(R.id.help_btn2);

        btn_help_delete = (Button) view.findViewById(R.id.help_delete);

        Logo_Image = (ImageView)view.findViewById(R.id.logo_image);

        checkbox_easyMode = (CheckBox) view.findViewById(R.id.checkbox_easyMode);

        help_btn1.setOnClickListener(this);
        help_btn2.setOnClickListener(this);
        btn_help_delete.setOnClickListener(this);

        Logo_Image.setOnLongClickListener(this);

        checkbox_easyMode.setOnCheckedChangeListener(this);

        // Runs after the listener is attached, so restoring a checked state calls
        // onCheckedChanged, which finds the value already stored and does nothing.
        checkbox_easyMode.setChecked(Preferences_easyMode.getBoolean(TextContent.Preferences_TEXT_easyMode,false));

        listView_help = (ListView)view.findViewById(R.id.listView_help);
        listView_help.setDivider(null);
        // Backed by the single row from getData; OnItemClickListenerImpl maps position 0 to
        // update_chage.
        simpleAdapter = new SimpleAdapter(getActivity(),getData(),R.layout.help_message,
                new String[] { "help_title" },
                new int[] {R.id.help_title });
        listView_help.setAdapter(simpleAdapter);
        listView_help.setOnItemClickListener(new OnItemClickListenerImpl());

        // The number format is blanked so only the bar and message show, and setCancelable(false)
        // keeps the back key from closing it.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("Update...");
        dialog.setCancelable(false);
        dialog.setProgressNumberFormat("");

        settingListView = view.findViewById(R.id.settingListView);
        // Hidden lists take no touches, so the update row stays unreachable until the list is made
        // visible.
        listView_help.setVisibility(View.INVISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preference handles are opened here, before the view is returned, and onClick and the
        // code prompt read them only after the view is on screen.
        settings = getActivity().getSharedPreferences (
                guide_text, Context.MODE_PRIVATE);
        member = getActivity().getSharedPreferences(
                password,Context.MODE_PRIVATE);
        // Rebuilt on every onCreateView, so the device rows show whatever BLETool.responseValueMap
        // held at that moment; each row's value is copied into its map when the list is built.
        simpleAdapter2 = new SimpleAdapter(getActivity(),getSettingListMap(),R.layout.setting_listview,
                new String[] { Constants.MODULE, Constants.NAME, Constants.NAME },
                new int[] {R.id.settingModule, R.id.settingName});

        settingListView.setAdapter(simpleAdapter2);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case (R.id.help_btn1):
                // The HELP extra of 1 is passed to WelcomeActivity, which decides what it means.
                Intent intent = new Intent(getActivity(),WelcomeActivity.class);
                intent.putExtra("HELP",1);
                startActivity(intent);
                break;
            case (R.id.help_btn2):
                // Both tour flags are set to true and MaterialShowcaseView's shown-once records
                // are reset, so the guides can appear again once MainActivity switches to tab 0.
                settings.edit().putBoolean(guide_text,true).apply();
                settings.edit().putBoolean(guide_text2,true).apply();
                MaterialShowcaseView.resetAll(getActivity());
                ((MainActivity) getActivity()).ToFragment(0);
                break;
            case (R.id.help_delete):
                // A new dialog view is inflated on each press, and the shared alert fields are
                // pointed at it before its buttons get listeners.
                final View delete_view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.alertdialog,null);
                final Dialog dialog = new Dialog(getActivity(),R.style.theme_dialog);
                AlertText = (TextView)delete_view.findViewById(R.id.alert_text);
                AlertTitle = (TextView)delete_view.findViewById(R.id.text_title);
                btn_confirm = (Button)delete_view.findViewById(R.id.btn_confirm);
                btn_cancel = (Button)delete_view.findViewById(R.id.btn_cancel);
                AlertTitle.setText(getResources().getString(R.string.ALERT_DELETE));
                AlertText.setText(getResources().getString(R.string.ALERT_DELETE_PHOTO));
                dialog.setContentView(delete_view);
                dialog.show();
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only entries directly inside this fixed directory are deleted;
                        // File.delete removes a subdirectory only when it is empty, and listFiles
                        // returns null on an I/O error, which the check below skips.
                        File fileDir = new File("/sdcard/.blerfid/");
                        if(fileDir.exists()&&fileDir.isDirectory())
                        {
                            File listFile[]=fileDir.listFiles();
                            if (listFile != null) {
                                for (int i = 0; i < listFile.length; i++) {
                                    listFile[i].delete();
                                }
                            }
                        }
                        Toast.makeText(getActivity(),"Clear success",Toast.LENGTH_LONG).show();
                        dialog.cancel();
                    }
                });
                break;
            default:break;
        }
    }

    /**
     * Builds one row for the help list, keyed by help_title to match the adapter's from-array.
     */
    private List<Map<String, Object>> getData(){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        map = new HashMap<String, Object>();
        map.put("help_title", getString(R.string.CELL_HELP_UPDATE));

        list.add(map);
        return list;
    }

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(position == 0) update_chage();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Each long press inflates its own code dialog and points the shared alert fields at it,
        // so AlertEditText belongs to this dialog when its buttons are pressed.
        final View number_view = LayoutInflater.from(getActivity())
                .inflate(R.layout.alertdialog_new_number,null);
        final Dialog dialog = new Dialog(getActivity(),R.style.theme_dialog);
        AlertTitle = (TextView)number_view.findViewById(R.id.text_title);
        AlertEditText = (EditText)number_view.findViewById(R.id.alert_text);
        btn_confirm = (Button)number_view.findViewById(R.id.btn_confirm);
        btn_cancel = (Button)number_view.findViewById(R.id.btn_cancel);
        AlertTitle.setText("Password");
        AlertEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.setContentView(number_view);
        dialog.show();

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden through the edit field's window token before the dialog
                // closes, on both cancel and confirm.
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(AlertEditText.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(AlertEditText.getWindowToken(), 0);
                String new_number = AlertEditText.getText().toString();
                // The input is matched against three fixed codes: the first two set or clear the
                // password flag in the member preferences, the third opens EngineeringActivity,
                // and any other text shows a toast; the dialog closes in every case.
                if (new_number.equals("26962500")) {
                    Toast.makeText(getActivity(), "PASS", Toast.LENGTH_SHORT).show();
                    member.edit().putBoolean(password,true).apply();
                } else if (new_number.equals("2500")) {
                    member.edit().putBoolean(password,false).apply();
                    Toast.makeText(getActivity(), "PASS", Toast.LENGTH_SHORT).show();
                } else if (new_number.equals("11110000")) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EngineeringActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "nothing", Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();
            }
        });
        // Returning false reports the long press as not consumed.
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Comparing with the stored value means a setChecked that only restores the saved state
        // writes nothing and opens no dialog.
        if(b != Preferences_easyMode.getBoolean(TextContent.Preferences_TEXT_easyMode,false)) {
            // The new mode is saved before the dialog appears, so cancelling keeps it; only the
            // restart is optional.
            Preferences_easyMode.edit().putBoolean(TextContent.Preferences_TEXT_easyMode, b).apply();

            final View delete_view = LayoutInflater.from(getActivity())
                    .inflate(R.layout.alertdialog, null);
            final Dialog dialog = new Dialog(getActivity(), R.style.theme_dialog);
            AlertText = (TextView) delete_view.findViewById(R.id.alert_text);
            AlertTitle = (TextView) delete_view.findViewById(R.id.text_title);
            btn_confirm = (Button) delete_view.findViewById(R.id.btn_confirm);
            btn_cancel = (Button) delete_view.findViewById(R.id.btn_cancel);
            AlertTitle.setText("變更模式");
            AlertText.setText("資料區模式已變更，是否立即重啟程式?");
            dialog.setContentView(delete_view);
            dialog.show();
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A GATT-disconnected broadcast is sent only when Fragment1.isConnect is set;
                    // then a fresh MainActivity is started and the current one finished.
                    if (Fragment1.isConnect) {
                        getActivity().sendBroadcast(new Intent(BLETool.ACTION_GATT_DISCONNECTED));
                    }
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * This swaps the activity's whole content view (the tabs) for update_view, and its return
     * button puts the tabs back. Confirming the firmware prompt only resets and shows the progress
     * dialog.
     */
    public void update_chage() {
        // The current content root is captured before setContentView replaces it, because
        // afterwards it can no longer be found under android.R.id.content.
        final View main_view = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        getActivity().setContentView(update_view);
        // Listeners are set again on each call, replacing those from earlier calls on the reused
        // update_view.
        return_btn_u = (Button)update_view.findViewById(R.id.return_btn_u);
        return_btn_u.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setContentView(main_view);
            }
        });
        TextView context_u=(TextView)update_view.findViewById(R.id.main_chip);
        context_u.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    AlertDialog.Builder alert_updatefw = new AlertDialog.Builder(getActivity());
                    alert_updatefw.setMessage(getResources().getString(R.string.LABEL_HELP_COMFORMFW));
                    alert_updatefw.setPositiveButton(getResources().getString(R.string.ALERT_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Reset to zero on each confirm so a repeated run starts from an empty
                            // bar.
                            dialog.setProgress(0);
                            dialog.show();
                        }
                    });
                    alert_updatefw.setNegativeButton(getResources().getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener() {
                        // No action beyond the dialog's own dismissal on a button press.
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    alert_updatefw.create().show();
            }
        });
    }
    /**
     * Blocks the calling thread for one second; an interrupt is printed rather than rethrown.
     */
    private void threadSleep1s() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //Bluetooth Device Setting
    private List<Map<String, Object>> getSettingListMap() {
        // Builds four rows (module type, firmware, hardware, battery), each with a label under
        // Constants.MODULE and a value under Constants.NAME, using an empty string when
        // BLETool.responseValueMap lacks the key.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        settingListMap = new HashMap<String, Object>();
        settingListMap.put(Constants.MODULE, getString(R.string.LABEL_SETTING_MODULE_NAME));
        if (BLETool.responseValueMap.containsKey(Constants.MODULE_TYPE)) settingListMap.put(Constants.NAME,BLETool.responseValueMap.get(Constants.MODULE_TYPE));
        else settingListMap.put(Constants.NAME,"");
        list.add(settingListMap);
        settingListMap = new HashMap<String, Object>();
        settingListMap.put(Constants.MODULE, getString(R.string.LABEL_SETTING_FIRMWARE));
        if (BLETool.responseValueMap.containsKey(Constants.FIRMWARE_VERSION))  settingListMap.put(Constants.NAME,BLETool.responseValueMap.get(Constants.FIRMWARE_VERSION));
        else settingListMap.put(Constants.NAME,"");
        list.add(settingListMap);
        settingListMap = new HashMap<String, Object>();
        settingListMap.put(Constants.MODULE, getString(R.string.LABEL_SETTING_HARDWARE));
        if (BLETool.responseValueMap.containsKey(Constants.HARDWARE_VERSION))  settingListMap.put(Constants.NAME,BLETool.responseValueMap.get(Constants.HARDWARE_VERSION));
        else settingListMap.put(Constants.NAME,"");
        list.add(settingListMap);
        settingListMap = new HashMap<String, Object>();
        settingListMap.put(Constants.MODULE, getString(R.string.LABEL_SETTING_BATTERY));
        if (BLETool.responseValueMap.containsKey(Constants.READ_BATTERY_TRANS_ID)) {
            // The reading is parsed as hexadecimal: "0740" is 1856, above 1850, so OK; "0700" is
            // 1792, so Low. A value that is not hex throws NumberFormatException.
            if(Integer.parseInt(BLETool.responseValueMap.get(Constants.READ_BATTERY_TRANS_ID), 16) > BATTERY){
                settingListMap.put(Constants.NAME, "OK");
            } else {
                settingListMap.put(Constants.NAME, "Low");
            }
        }else settingListMap.put(Constants.NAME,"");
        list.add(settingListMap);
        return list;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Here dialog is the shared progress dialog field, so pausing the fragment always closes
        // it.
        dialog.cancel();
    }
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        return intentFilter;
    }
}
