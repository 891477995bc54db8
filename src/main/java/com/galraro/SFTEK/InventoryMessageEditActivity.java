/*
 * Edit screen for one stored record, found by the id string in the launching intent. It loads the
 * record through SfTekDataHelper2, shows EPC, TID and card id as read-only text and car id, name,
 * visa id and employee id in editable fields, and closes the helper right after loading. After a
 * confirm dialog it opens a new helper, writes the four edited fields and the loaded remark with
 * one update call each, sets RESULT_OK and finishes. On screens that Fragment3.ScreenSize measures
 * as over 6 inches, all labels and values grow to 20sp.
 */
package com.galraro.SFTEK;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galraro.SFTEK.database.SfTekDataHelper2;
import com.galraro.SFTEK.model.SfTekModel2;

public class InventoryMessageEditActivity extends Activity implements View.OnClickListener {
    private Button btnBack, btnOK;
    private TextView  TextCardId, TextEPC, TextTID;
    private TextView TextCarId, TextName, TextVisaId, TextEmployee;
    private TextView tvEPC, tvTID, tvCardId;
    private EditText tvCarId, tvName, tvVisaId, tvEmployee;
    /**
     * id is the record key from the intent and is used for every update; CarID, Name, VisaId and
     * Employee are filled only when the save is confirmed.
     */
    private String id,CarID,Name,VisaId,Employee,Remark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inventory_message);
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        // finish() only schedules closing, so onCreate keeps running and the lookup below still
        // runs with the empty or null id.
        if(TextUtils.isEmpty(id))
            finish();

        initView();

        SfTekDataHelper2 data = new SfTekDataHelper2(this);
        final SfTekModel2 model = data.getSfTekModelById(id);
        // The helper is closed as soon as the read finishes; the save path opens one of its own.
        safeReleaseDatabase(data);
        // A model whose id is null counts as not found and closes the screen; model itself is
        // dereferenced, so the lookup must return an object.
        if(model.getId() != null) {
            tvEPC.setText(model.getEpc());
            tvTID.setText(model.getTid());
            tvCardId.setText(model.getCardId());
            tvCarId.setText(model.getCarId());
            tvName.setText(model.getName());
            tvVisaId.setText(model.getVisaId());
            tvEmployee.setText(model.getEmpId());
            // Not shown here, but written back on confirm, so it keeps the stored value.
            Remark = model.getRemark();
            SetView();
        }else {
            finish();
        }
        btnBack.setOnClickListener(this);
        btnOK.setOnClickListener(this);
    }

    /**
     * Must run after the fields are filled, because setSelection uses the current text length to
     * put each cursor at the end; each of the four fields becomes an enabled text input with the
     * same fixed background colour.
     */
    private void SetView()
    {
        tvCarId.setEnabled(true);
        tvCarId.setInputType(InputType.TYPE_CLASS_TEXT);
        tvCarId.setFocusableInTouchMode(true);
        tvCarId.setSelection(tvCarId.getText().length());
        tvCarId.setBackgroundColor(Color.parseColor("#FFA4D0E6"));

        tvName.setEnabled(true);
        tvName.setInputType(InputType.TYPE_CLASS_TEXT);
        tvName.setFocusableInTouchMode(true);
        tvName.setSelection(tvName.getText().length());
        tvName.setBackgroundColor(Color.parseColor("#FFA4D0E6"));

        tvVisaId.setEnabled(true);
        tvVisaId.setInputType(InputType.TYPE_CLASS_TEXT);
        tvVisaId.setFocusableInTouchMode(true);
        tvVisaId.setSelection(tvVisaId.getText().length());
        tvVisaId.setBackgroundColor(Color.parseColor("#FFA4D0E6"));

        tvEmployee.setEnabled(true);
        tvEmployee.setInputType(InputType.TYPE_CLASS_TEXT);
        tvEmployee.setFocusableInTouchMode(true);
        tvEmployee.setSelection(tvEmployee.getText().length());
        tvEmployee.setBackgroundColor(Color.parseColor("#FFA4D0E6"));
    }

    private void initView(){
        tvEPC  = (TextView)findViewById(R.id.EPCValueTextView);
        tvTID = (TextView)findViewById(R.id.TIDValueTextView);

        tvCardId = (TextView)findViewById(R.id.CardIdValueTextView);
        tvCarId = (EditText)findViewById(R.id.CarIdValueTextView);
        tvName = (EditText)findViewById(R.id.NameValueTextView);
        tvVisaId = (EditText)findViewById(R.id.VisaIdValueTextView);
        tvEmployee = (EditText)findViewById(R.id.EmployeeValueTextView);

        btnBack = (Button)findViewById(R.id.back_btn);
        btnOK = (Button) findViewById(R.id.OK_btn);

        TextCardId = (TextView)findViewById(R.id.CardIdTextView);
        TextEPC = (TextView)findViewById(R.id.EPCTextView);
        TextTID = (TextView)findViewById(R.id.TIDTextView);
        TextCarId = (TextView)findViewById(R.id.CarIdTextView);
        TextName = (TextView)findViewById(R.id.NameTextView);
        TextVisaId = (TextView)findViewById(R.id.VisaIdTextView);
        TextEmployee = (TextView)findViewById(R.id.EmployeeTextView);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Width and height in inches, pixels divided by dots per inch: 1080 px at 400 xdpi gives
        // 2.7. A getInch value above 6 switches all fourteen text views to 20sp.
        float x = metrics.widthPixels/metrics.xdpi;
        float y = metrics.heightPixels/metrics.ydpi;

        Fragment3.ScreenSize display = new Fragment3.ScreenSize();
        display.setWidth(x);
        display.setHeight(y);
        if(display.getInch() > 6) {
            TextCardId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextEPC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextTID.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextCarId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextVisaId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            TextEmployee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);


            tvEPC.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvTID.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvCardId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvCarId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvVisaId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tvEmployee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        }
    }

    /**
     * Only closes the helper; no other release happens here.
     */
    private void safeReleaseDatabase(SfTekDataHelper2 data){
         data.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.OK_btn:
                // Saving waits for this confirm dialog; cancelling it leaves the screen open with
                // the edits in place.
                final View pick_view = LayoutInflater.from(this)
                        .inflate(R.layout.alertdialog4,null);
                final Dialog dialog = new Dialog(this,R.style.theme_dialog);
                TextView AlertTitle = (TextView)pick_view.findViewById(R.id.text_title);
                Button btn_confirm = (Button)pick_view.findViewById(R.id.btn_confirm);
                Button btn_cancel = (Button)pick_view.findViewById(R.id.btn_cancel);
                AlertTitle.setText(getResources().getString(R.string.ALERT_EDIT_CHECK));
                dialog.setContentView(pick_view);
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
                        //加入車號,姓名,車卡號,員工號
                        SfTekDataHelper2 data = new SfTekDataHelper2(InventoryMessageEditActivity.this);
                        // Values are read from the fields when confirm is pressed, and each of the
                        // four plus Remark is written by its own update call keyed by id.
                        CarID = tvCarId.getText().toString();
                        Name = tvName.getText().toString();
                        VisaId = tvVisaId.getText().toString();
                        Employee = tvEmployee.getText().toString();

                        data.updateCarIdCode(id,CarID);
                        data.updateNameCode(id,Name);
                        data.updateVisaIdCode(id,VisaId);
                        data.updateEmpIdCode(id,Employee);
                        data.updateRemarkCode(id,Remark);

                        safeReleaseDatabase(data);

                        // RESULT_OK tells the caller the record was saved; leaving through the
                        // back button keeps the default RESULT_CANCELED.
                        setResult(RESULT_OK);
                        finish();
                        dialog.cancel();
                    }
                });
                break;
            default:
                break;
        }
    }
}
