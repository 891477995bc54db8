package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the showcase library's sequence (the library is served by no registry here): shows
 * its showcases one after another, each after the previous is dismissed. Once the last one is
 * dismissed the sequence id is recorded, and start() shows nothing again until resetAll.
 */
public class MaterialShowcaseSequence {
    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
    private ShowcaseConfig config;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public void start() {
        if (!MaterialShowcaseView.hasFired(activity, sequenceId)) {
            showItem(0);
        }
    }

    private void showItem(final int index) {
        if (index == items.size()) {
            MaterialShowcaseView.setFired(activity, sequenceId);
            return;
        }
        MaterialShowcaseView view = items.get(index);
        view.onDismissed = new Runnable() {
            @Override
            public void run() {
                showItem(index + 1);
            }
        };
        view.display(config != null ? config.delay : view.delay);
    }
}
