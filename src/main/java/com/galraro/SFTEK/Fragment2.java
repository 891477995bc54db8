/*
 * Builds a reader settings screen with two groups of controls that are stored in two separate
 * preference files. The area spinner and the power and sensitivity seek bars write to the
 * Constants.SAVE_POWER_SENSITIVITY_AREA file through editor as soon as the user changes them. The
 * EPC, Wiegand, Byte, Bit and ABA spinners write to the "DATA" file only when the first button is
 * pressed. Choosing a Wiegand entry rebuilds the Byte, Bit and ABA lists, and a nested Byte
 * listener rebuilds the Bit list. The second button broadcasts a power change and shows a dialog
 * that the registered receiver closes on the reply or on a timeout broadcast.
 */
package com.galraro.SFTEK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galraro.SFTEK.BLE.BLETool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The listeners share this fragment's fields: the spinners, the editor and the two 1-based indexes
 * that the seek-bar callbacks keep up to date.
 */
public class Fragment2 extends Fragment implements View.OnClickListener {
    private View view;
    private Button bt_set;
    private Button bt_set2;
    public Spinner spinner_area, spinner_EPC, spinner_Wiegand, spinner_Byte, spinner_Bit, spinner_ABA;
    private SeekBar seekBar_senty;
    private SeekBar seekBar_power;
    private TextView seekBar_power_text;
    private TextView seekBar_senty_text;
    /**
     * Scratch map that getAreaData reassigns for each row, so after that call it refers to the
     * last area row.
     */
    protected Map<String, Object> map;
    protected SimpleAdapter simpleAdapter;
    protected SimpleAdapter EPC_Adapter;
    protected SimpleAdapter Wiegand_Adapter;
    protected SimpleAdapter Byte_Adapter;
    protected SimpleAdapter Bit_Adapter;
    protected SimpleAdapter ABA_Adapter;
    /**
     * Set to progress + 1 in the power bar's callback and read back when dragging stops. The
     * sensitivity index below follows the same rule for its own bar.
     */
    private int powerIndex = 1;
    private int sensitivityIndex = 1;
    private ProgressDialog dialog;
    /**
     * settings is the "DATA" file for the format spinners; save is the power/sensitivity/area
     * file, and editor writes only into save.
     */
    private SharedPreferences settings;
    private SharedPreferences save;
    private SharedPreferences.Editor editor;
    /**
     * Name of the preference file that saveData writes and readData and the Wiegand listener read.
     */
    private static final String data = "DATA";
    /**
     * Keys in the "DATA" file; each one holds a spinner position, not the text of an item.
     */
    private static final String Preferences_EPC = "Preferences_EPC";
    private static final String Preferences_Wiegand = "Preferences_Wiegand";
    private static final String Preferences_Byte = "Preferences_Byte";
    private static final String Preferences_Bit = "Preferences_Bit";
    private static final String Preferences_ABA = "Preferences_ABA";
    /**
     * Labels that the Wiegand listener hides or shows together with the Byte and ABA spinners.
     */
    private TextView Text_Byte;
    private TextView Text_ABA;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getActivity().getSharedPreferences(data, Activity.MODE_PRIVATE);
        // The receiver is registered on the activity, for the two actions from
        // makeGattUpdateIntentFilter, until onDestroy.
        ContextCompat.registerReceiver(getActivity(), mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The layout is inflated here with no parent, so every later setup step can look up
        // widgets before onCreateView runs, and onCreateView returns this same view.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_item2, null);
        // Must run before any adapter or listener setup, because those steps use the widget fields
        // that iniView assigns.
        iniView();
        Spinner_Setting();
        // Each row's "setting_spinnert" value is bound into R.id.setting_spinnert; a row's
        // position and its "id" are the same number, 0 to 5.
        simpleAdapter = new SimpleAdapter(
                getActivity(),
                getAreaData(),
                R.layout.setting_spinner,
                new String[]{"setting_spinnert"},
                new int[]{R.id.setting_spinnert}
        );
        spinner_area.setAdapter(simpleAdapter);
        // The area listener is attached before setValue selects an area, and that listener writes
        // through editor, which is first assigned in onCreateView.
        Spinner_Area_Setting();
        // setValue restores area, power and sensitivity only for the keys present in
        // BLETool.responseValueMap, which a connect made before this fragment was created fills.
        save = getActivity().getSharedPreferences(Constants.SAVE_POWER_SENSITIVITY_AREA, Activity.MODE_PRIVATE);
        if (BLETool.responseValueMap.size() > 0) {
            setValue();
        }
        // The seek-bar listeners are attached only after setValue. Its setProgress calls in
        // onCreate therefore report nothing, and powerIndex and sensitivityIndex stay at 1 until
        // iniSeek moves the bars.
        SeekBar_Setting();
        bt_set.setOnClickListener(this);
        bt_set2.setOnClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // editor is first assigned here, not in onCreate. The area, power and sensitivity
        // listeners all write through editor.
        save = getActivity().getSharedPreferences(Constants.SAVE_POWER_SENSITIVITY_AREA, Activity.MODE_PRIVATE);
        editor = save.edit();
        // Now that the listeners exist, the setProgress calls in iniSeek also update the two
        // indexes through onProgressChanged.
        iniSeek();
        return view;
    }

    /**
     * Restores the EPC position (default 1) and the Wiegand position (default 2). Selecting the
     * Wiegand entry runs its listener, which rebuilds the Byte, Bit and ABA lists and restores
     * their saved positions.
     */
    public void readData() {
        spinner_EPC.setSelection(settings.getInt(Preferences_EPC, 1));
        spinner_Wiegand.setSelection(settings.getInt(Preferences_Wiegand, 2));
    }

    /**
     * Every widget comes from the view inflated in onCreate; these fields are null until this
     * runs.
     */
    private void iniView() {
        bt_set = (Button) view.findViewById(R.id.set_btn);
        bt_set2 = (Button) view.findViewById(R.id.set_btn2);
        spinner_area = (Spinner) view.findViewById(R.id.spinner_area);
        seekBar_power = (SeekBar) view.findViewById(R.id.seekBar_power);
        seekBar_power_text = (TextView) view.findViewById(R.id.seekBar_power_text);
        seekBar_senty = (SeekBar) view.findViewById(R.id.seekBar_senty);
        seekBar_senty_text = (TextView) view.findViewById(R.id.seekBar_senty_text);
        Text_Byte = (TextView) view.findViewById(R.id.textView3);
        Text_ABA = (TextView) view.findViewById(R.id.textView4);
        spinner_EPC = (Spinner) view.findViewById(R.id.spinner_EPC);
        spinner_Wiegand = (Spinner) view.findViewById(R.id.spinner_Wiegand);
        spinner_Byte = (Spinner) view.findViewById(R.id.spinner_Byte);
        spinner_Bit = (Spinner) view.findViewById(R.id.spinner_Bit);
        spinner_ABA = (Spinner) view.findViewById(R.id.spinner_ABA);
    }

    /**
     * Each adapter reads one key from the maps that Constants returns ("EPC_spinner",
     * "Wiegand_spinner") and shows it in the same text view id.
     */
    private void Spinner_Setting() {
        EPC_Adapter = new SimpleAdapter(
                getActivity(),
                Constants.getEPCData(),
                R.layout.setting_spinner,
                new String[]{"EPC_spinner"},
                new int[]{R.id.setting_spinnert}
        );
        spinner_EPC.setAdapter(EPC_Adapter);
        Wiegand_Adapter = new SimpleAdapter(
                getActivity(),
                Constants.getWiegandData(),
                R.layout.setting_spinner,
                new String[]{"Wiegand_spinner"},
                new int[]{R.id.setting_spinnert}
        );
        spinner_Wiegand.setAdapter(Wiegand_Adapter);
        // The Wiegand format decides which Byte/Bit/ABA options are shown and how many bytes can be chosen
        spinner_Wiegand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cases 0 and 1 run the same steps. Cases 2 and 3 pass smaller numbers to
                // getByteData and switch the Bit list at the Byte position equal to that number.
                // Case 4 hides the Byte, Bit and ABA controls.
                switch (position) {
                    case 0:
                        spinner_Byte.setVisibility(View.VISIBLE);
                        spinner_Bit.setVisibility(View.VISIBLE);
                        spinner_ABA.setVisibility(View.VISIBLE);
                        Text_Byte.setVisibility(View.VISIBLE);
                        Text_ABA.setVisibility(View.VISIBLE);
                        Byte_Adapter = new SimpleAdapter(
                                getActivity(),
                                Constants.getByteData(9),
                                R.layout.setting_spinner,
                                new String[]{"Byte_spinner"},
                                new int[]{R.id.setting_spinnert}
                        );
                        spinner_Byte.setAdapter(Byte_Adapter);
                        // A new Byte listener replaces the old one on each Wiegand selection, so
                        // the Bit rule always follows the current Wiegand case.
                        spinner_Byte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // At Byte position 9, the same number passed to getByteData above,
                                // the Bit list is built from getBitData(0) and reset to position
                                // 0. At any other position it is built from getBitData(7) and the
                                // saved Bit position (default 1) is restored.
                                if (position == 9) {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(0),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );

                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    spinner_Bit.setSelection(0);

                                } else {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(7),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );
                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    Log.d("bundle", "bit_select=" + spinner_Bit.getSelectedItemPosition());
                                    // Rebuilding the adapter drops the earlier Bit choice, so the
                                    // saved position is applied after setAdapter and not before
                                    // it.
                                    spinner_Bit.setSelection(settings.getInt(Preferences_Bit, 1));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // Restores the saved Byte position (default 0), and the Byte listener then
                        // chooses the Bit list from that position.
                        spinner_Byte.setSelection(settings.getInt(Preferences_Byte, 0));
                        break;
                    case 1:
                        spinner_Byte.setVisibility(View.VISIBLE);
                        spinner_Bit.setVisibility(View.VISIBLE);
                        spinner_ABA.setVisibility(View.VISIBLE);
                        Text_Byte.setVisibility(View.VISIBLE);
                        Text_ABA.setVisibility(View.VISIBLE);
                        Byte_Adapter = new SimpleAdapter(
                                getActivity(),
                                Constants.getByteData(9),
                                R.layout.setting_spinner,
                                new String[]{"Byte_spinner"},
                                new int[]{R.id.setting_spinnert}
                        );
                        spinner_Byte.setAdapter(Byte_Adapter);
                        spinner_Byte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Same rule as case 0: position 9 gets the getBitData(0) list, and
                                // any other position gets getBitData(7) with the saved Bit
                                // position.
                                if (position == 9) {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(0),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );
                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    spinner_Bit.setSelection(0);
                                } else {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(7),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );
                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    Log.d("bundle", "bit_select=" + spinner_Bit.getSelectedItemPosition());
                                    spinner_Bit.setSelection(settings.getInt(Preferences_Bit, 1));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        spinner_Byte.setSelection(settings.getInt(Preferences_Byte, 0));
                        break;
                    case 2:
                        spinner_Byte.setVisibility(View.VISIBLE);
                        spinner_Bit.setVisibility(View.VISIBLE);
                        spinner_ABA.setVisibility(View.VISIBLE);
                        Text_Byte.setVisibility(View.VISIBLE);
                        Text_ABA.setVisibility(View.VISIBLE);
                        Byte_Adapter = new SimpleAdapter(
                                getActivity(),
                                Constants.getByteData(8),
                                R.layout.setting_spinner,
                                new String[]{"Byte_spinner"},
                                new int[]{R.id.setting_spinnert}
                        );
                        spinner_Byte.setAdapter(Byte_Adapter);
                        spinner_Byte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Here the switch point is position 8, matching getByteData(8).
                                if (position == 8) {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(0),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );

                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    spinner_Bit.setSelection(0);

                                } else {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(7),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );
                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    Log.d("SAVE", "TEST");
                                    spinner_Bit.setSelection(settings.getInt(Preferences_Bit, 1));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // The saved Byte position is restored only when it is below 9. For
                        // example, a Byte position of 9 saved under case 0 is not applied here,
                        // and the spinner keeps the position it takes after setAdapter.
                        if (settings.getInt(Preferences_Byte, 0) < 9) {
                            spinner_Byte.setSelection(settings.getInt(Preferences_Byte, 0));
                        }
                        break;
                    case 3:
                        spinner_Byte.setVisibility(View.VISIBLE);
                        spinner_Bit.setVisibility(View.VISIBLE);
                        // In this case the ABA spinner and its label are hidden while Byte and Bit
                        // stay visible.
                        spinner_ABA.setVisibility(View.INVISIBLE);
                        Text_Byte.setVisibility(View.VISIBLE);
                        Text_ABA.setVisibility(View.INVISIBLE);
                        Byte_Adapter = new SimpleAdapter(
                                getActivity(),
                                Constants.getByteData(4),
                                R.layout.setting_spinner,
                                new String[]{"Byte_spinner"},
                                new int[]{R.id.setting_spinnert}
                        );
                        spinner_Byte.setAdapter(Byte_Adapter);
                        spinner_Byte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Here the switch point is position 4, matching getByteData(4).
                                if (position == 4) {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(0),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );

                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    spinner_Bit.setSelection(0);

                                } else {
                                    Bit_Adapter = new SimpleAdapter(
                                            getActivity(),
                                            Constants.getBitData(7),
                                            R.layout.setting_spinner,
                                            new String[]{"Bit_spinner"},
                                            new int[]{R.id.setting_spinnert}
                                    );
                                    spinner_Bit.setAdapter(Bit_Adapter);
                                    spinner_Bit.setSelection(settings.getInt(Preferences_Bit, 1));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // Restores the saved Byte position only when it is below 5. A saved 7, for
                        // example, leaves the spinner at the position it takes after setAdapter.
                        if (settings.getInt(Preferences_Byte, 0) < 5) {
                            spinner_Byte.setSelection(settings.getInt(Preferences_Byte, 0));
                        }
                        break;
                    case 4:
                        // Case 4 only hides the controls. The Byte and Bit spinners keep whatever
                        // adapters and positions they had, and saveData still stores those
                        // positions.
                        spinner_Byte.setVisibility(View.INVISIBLE);
                        spinner_Bit.setVisibility(View.INVISIBLE);
                        spinner_ABA.setVisibility(View.INVISIBLE);
                        Text_Byte.setVisibility(View.INVISIBLE);
                        Text_ABA.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                // The ABA list is rebuilt and its saved position (default 0) restored after every
                // Wiegand choice, including the cases where it is hidden.
                ABA_Adapter = new SimpleAdapter(
                        getActivity(),
                        Constants.getABAData(),
                        R.layout.setting_spinner,
                        new String[]{"ABA_spinner"},
                        new int[]{R.id.setting_spinnert}
                );
                spinner_ABA.setAdapter(ABA_Adapter);
                spinner_ABA.setSelection(settings.getInt(Preferences_ABA, 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * If the save file holds any key at all, each of the three values is read from it, and a
     * missing key falls back to the same default. The labels use integer division: power progress
     * 19 gives (20*100)/20 = 100%, and sensitivity progress 9 gives (10*100)/10 = 100%.
     */
    private void iniSeek() {
        int trigger_area = 5;
        int trigger_power = 19;
        int trigger_sensitivity = 9;
        if (save.getAll().size() != 0) {
            trigger_area = save.getInt("AREA_VALUE", 5);
            trigger_power = save.getInt("POWER_VALUE", 19);
            trigger_sensitivity = save.getInt("SENTY_VALUE", 9);
        }
        // Area position 5 is the last row that getAreaData builds.
        spinner_area.setSelection(trigger_area);
        seekBar_power.setProgress(trigger_power);
        seekBar_senty.setProgress(trigger_sensitivity);
        int progress = trigger_power;
        progress++;
        int percentage = Math.round((progress * 100) / 20);
        seekBar_power_text.setText(percentage + "%");
        progress = trigger_sensitivity;
        progress++;
        percentage = Math.round((progress * 100) / 10);
        seekBar_senty_text.setText(percentage + "%");
    }

    /**
     * Area selections are stored as the row's "id", which equals its position, so iniSeek and
     * setValue can pass the stored value straight to setSelection.
     */
    private void Spinner_Area_Setting() {
        spinner_area.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> get_map = (HashMap<String, Object>) spinner_area.getItemAtPosition(position);
                // Once a connect has filled responseValueMap, the area is stored only if the
                // reader's area reply is in the map. With an empty map it is always stored.
                if (BLETool.responseValueMap.size() > 0) {
                    if (BLETool.responseValueMap.containsKey(Constants.READ_AREA_TRANS_ID)) {
                        editor.putInt("AREA_VALUE", Integer.parseInt(get_map.get("id").toString()));
                        editor.commit();
                    }
                } else {
                    editor.putInt("AREA_VALUE", Integer.parseInt(get_map.get("id").toString()));
                    editor.commit();
                }
                // The spinner is made visible again on every selection, touch and focus change,
                // whatever state it was in before.
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });

        spinner_area.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setVisibility(View.VISIBLE);
                // Returning false lets the spinner handle the touch itself, so the dropdown still
                // opens.
                return false;
            }
        });

        spinner_area.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The power bar's label scale divides by 20 and the sensitivity bar's by 10. Both bars store
     * their raw progress, and power also stores a hex string.
     */
    private void SeekBar_Setting() {
        seekBar_power.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // powerIndex is 1-based and only changes here, including on the setProgress calls
                // in iniSeek and setValue. It starts at 1, the bar's first progress 0, which a
                // restore to 0 does not report. With progress 9, powerIndex is 10 and the label
                // reads (10*100)/20 = 50%.
                powerIndex = progress + 1;
                int percentage = Math.round((powerIndex * 100) / 20);
                seekBar_power_text.setText(percentage + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String powers = "00";

                // Power is stored as a two-digit upper-case hex string
                if (powerIndex <= 0x0F) {
                    // A single hex digit gets a leading zero: powerIndex 10 becomes "0A". With
                    // powerIndex 20 the else branch gives "14".
                    powers = "0" + Integer.toHexString(powerIndex).toUpperCase();
                } else {
                    powers = Integer.toHexString(powerIndex).toUpperCase();
                }
                // POWER_VALUE keeps the bar's progress so iniSeek and setValue can restore the
                // position, and POWER keeps the hex form. commit writes both before it returns.
                editor.putInt("POWER_VALUE", powerIndex - 1);
                editor.putString("POWER", powers);
                editor.commit();
            }

        });
        seekBar_senty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 4 gives sensitivityIndex 5 and a label of (5*100)/10 = 50%.
                sensitivityIndex = progress + 1;
                int percentage = Math.round((sensitivityIndex * 100) / 10);
                seekBar_senty_text.setText(percentage + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sensitivity is stored only as the bar's progress, with no hex string beside it.
                editor.putInt("SENTY_VALUE", sensitivityIndex - 1);
                editor.commit();
            }
        });
    }

    /**
     * Each of the three values is restored only when its reply key is in responseValueMap, so a
     * value the reader did not report keeps what the widget already shows. The defaults and the
     * percentage formula are the same as in iniSeek.
     */
    private void setValue() {
        if (BLETool.responseValueMap.containsKey(Constants.READ_AREA_TRANS_ID)) {
            int trigger_area = 5;
            if (save.getAll().size() != 0) {
                trigger_area = save.getInt("AREA_VALUE", 5);
            }
            // Selecting the area here also runs the area listener, which can write the same value
            // back to AREA_VALUE.
            spinner_area.setSelection(trigger_area);
        }
        if (BLETool.responseValueMap.containsKey(Constants.READ_POWER_TRANS_ID)) {
            int trigger_power = 19;
            if (save.getAll().size() != 0) {
                trigger_power = save.getInt("POWER_VALUE", 19);
            }
            Log.d("SEEK", "seek=" + trigger_power);
            seekBar_power.setProgress(trigger_power);
            int progress = trigger_power;
            progress++;
            int percentage = Math.round((progress * 100) / 20);
            seekBar_power_text.setText(percentage + "%");
        }
        if (BLETool.responseValueMap.containsKey(Constants.READ_SENSITIVITY_TRANS_ID)) {
            int trigger_sensitivity = 9;
            if (save.getAll().size() != 0) {
                trigger_sensitivity = save.getInt("SENTY_VALUE", 9);
            }
            Log.d("SEEK", "seek=" + trigger_sensitivity);
            seekBar_senty.setProgress(trigger_sensitivity);
            int progress = trigger_sensitivity;
            progress++;
            int percentage = Math.round((progress * 100) / 10);
            seekBar_senty_text.setText(percentage + "%");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setValue runs before readData, so area, power and sensitivity are set before the Wiegand
        // selection rebuilds the dependent spinners.
        setValue();
        readData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver that onCreate registered on the activity; the two calls form a pair
        // over the fragment's lifetime.
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Builds six rows whose "id" values 0 to 5 are also their positions, in the order Europe,
     * Japan, USA, China, Korea, user-defined.
     */
    private List<Map<String, Object>> getAreaData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        map = new HashMap<String, Object>();
        map.put("setting_spinnert", Constants.AREA_EUROPE);
        map.put("id", 0);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("setting_spinnert", Constants.AREA_JAPAN);
        map.put("id", 1);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("setting_spinnert", Constants.AREA_USA);
        map.put("id", 2);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("setting_spinnert", Constants.AREA_CHINA);
        map.put("id", 3);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("setting_spinnert", Constants.AREA_KOREA);
        map.put("id", 4);
        list.add(map);
        map = new HashMap<String, Object>();
        map.put("setting_spinnert", Constants.AREA_USER_DEFINE);
        map.put("id", 5);
        list.add(map);
        return list;
    }

    @Override
    public void onClick(View v) {
        // The first button stores the five format positions and shows a success toast. The second
        // button works only while Fragment1.isConnect is true.
        switch (v.getId()) {
            case R.id.set_btn:
                saveData();
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.change_success), Toast.LENGTH_SHORT).show();
                break;
            case R.id.set_btn2:
                if (Fragment1.isConnect) {
                    // The dialog is indeterminate and stays on screen until the receiver gets the
                    // OK or timeout broadcast.
                    dialog = ProgressDialog.show(getActivity(), "", "Wait!", true);
                    // The power change is requested by broadcast; the reply comes back through
                    // mGattUpdateReceiver.
                    getActivity().sendBroadcast(new Intent(BLETool.CHANGE_READER_POWER));
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.device_disconnect), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Both filtered actions end the wait in the same way, by dismissing the dialog that set_btn2
     * opened.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BLETool.CHANGE_READER_POWER_OK.equals(action)) {
                dialog.dismiss();
            } else if (BLETool.LOAD_RECEIVER_TIMEOUT_POWER.equals(action)) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Holds exactly the two actions that onReceive checks: the power-change OK and the power
     * timeout.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLETool.CHANGE_READER_POWER_OK);
        intentFilter.addAction(BLETool.LOAD_RECEIVER_TIMEOUT_POWER);
        return intentFilter;
    }

    /**
     * Stores the current position of all five spinners, visible or hidden, each with its own
     * apply. readData and the Wiegand listener read these values back.
     */
    public void saveData() {
        settings = getActivity().getSharedPreferences(data, Activity.MODE_PRIVATE);
        Log.d("w66", "VALUE: EPC=" + spinner_EPC.getSelectedItemPosition() + ",Wiegand=" + spinner_Wiegand.getSelectedItemPosition() + ",Byte=" + spinner_Byte.getSelectedItemPosition() + ",Bit=" + spinner_Bit.getSelectedItemPosition() + ",ABA=" + spinner_ABA.getSelectedItemPosition());
        settings.edit().putInt(Preferences_EPC, spinner_EPC.getSelectedItemPosition()).apply();
        settings.edit().putInt(Preferences_Wiegand, spinner_Wiegand.getSelectedItemPosition()).apply();
        settings.edit().putInt(Preferences_Byte, spinner_Byte.getSelectedItemPosition()).apply();
        settings.edit().putInt(Preferences_Bit, spinner_Bit.getSelectedItemPosition()).apply();
        settings.edit().putInt(Preferences_ABA, spinner_ABA.getSelectedItemPosition()).apply();
    }
}
