package co.midalor.xmlscene.view;

import android.view.View;

/**
 * What a concrete builder made for one element: the view (which holds its builder as a tag).
 */
public class BuildingResult {

    public final View view;

    public BuildingResult(View view) {
        this.view = view;
    }
}
