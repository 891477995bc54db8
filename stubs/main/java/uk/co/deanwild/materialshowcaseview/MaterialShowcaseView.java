package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.Shape;

/**
 * Stand-in for the showcase library (served by no registry here). A showcase is a dimmed overlay
 * over the activity's content with a title, a text and a dismiss button. Dismissing it broadcasts
 * "GuideIsClick" with the int extra "GuideIsClick" set to the target view's Integer tag. A
 * showcase given a single-use id shows once; resetAll forgets every id.
 */
public class MaterialShowcaseView extends LinearLayout {
    private static final String PREFS = "material_showcaseview_prefs";
    public static final String ACTION = "GuideIsClick";

    private final Activity activity;
    private final TextView titleView;
    private final TextView contentView;
    private final Button dismissButton;
    private View target;
    private String singleUseId;
    long delay;
    Runnable onDismissed;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xCC000000);
        setClickable(true);
        titleView = text(22);
        contentView = text(16);
        dismissButton = new Button(activity);
        addView(dismissButton);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private TextView text(int size) {
        TextView view = new TextView(activity);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setPadding(32, 16, 32, 16);
        addView(view);
        return view;
    }

    public static void resetAll(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    static boolean hasFired(Context context, String id) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(id, false);
    }

    static void setFired(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(id, true).apply();
    }

    /**
     * Shows the overlay after the delay; false when its single-use id has already been shown.
     */
    public boolean show() {
        if (singleUseId != null && hasFired(activity, singleUseId)) {
            return false;
        }
        display(delay);
        return true;
    }

    void display(long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(MaterialShowcaseView.this,
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }, delayMillis);
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (singleUseId != null && onDismissed == null) {
            setFired(activity, singleUseId);
        }
        Intent intent = new Intent(ACTION).setPackage(activity.getPackageName());
        if (target != null && target.getTag() instanceof Integer) {
            intent.putExtra(ACTION, (Integer) target.getTag());
        }
        activity.sendBroadcast(intent);
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleView.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setDelay(long delay) {
            view.delay = delay;
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        /**
         * The shape argument is ignored in this stub, unlike the library, where the shape sets the
         * highlight drawn around the target.
         */
        public Builder setShape(Shape shape) {
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
