/*
 * Shows a dialog that lists text lines, one centered TextView per string, under an optional
 * background image. The texts come from a constructor or from setInfos. onCreate builds the views
 * from that list. onStop empties the list and drops the activity.
 */
package com.lanravik.cosmo_bike_android.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.R;

import java.util.ArrayList;
import java.util.List;

public class CosmoInfoDialog extends Dialog
{

    private Activity parentActivity;

    private LinearLayout linearLayout;

    private int backgroundColor = -1;

    /**
     * Kept by the constructor without resid. A resid of 0 hides the image.
     */
    private int imageResource = R.drawable.fond_cosmo_dialog;

    private List< String > infos = new ArrayList<>();


    public CosmoInfoDialog( Activity parentActivity, final int resid )
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.imageResource = resid;
    }


    public CosmoInfoDialog( Activity parentActivity, final int resid, final List< String > texts)
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.imageResource = resid;
        this.infos = texts;
    }


    public CosmoInfoDialog( Activity parentActivity, final List< String > texts )
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;

        // This constructor keeps the default background drawable.
        this.infos = texts;
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.cosmo_info_dialog );

        ImageView cosmoDialogImageFond = (ImageView) findViewById(R.id.cosmo_dialog_image_fond);
        if (imageResource == 0) {
            cosmoDialogImageFond.setVisibility(View.GONE);
        } else {
            cosmoDialogImageFond.setImageResource( imageResource );
        }

        linearLayout = (LinearLayout) findViewById(R.id.cosmo_info_dialog_root);

        if (backgroundColor != -1) {
            linearLayout.setBackgroundColor(backgroundColor);
        }

        // Each string becomes a new TextView added after the layout's existing children, in list
        // order, and an empty list adds none. The margins are 10 pixels on each side, not scaled
        // by density. The activity is the context of each view, so this needs parentActivity still
        // set.
        for (String text : infos) {
            TextView info = new TextView(parentActivity);
            info.setText(text);
            info.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10,10,10,10);
            info.setLayoutParams(layoutParams);
            linearLayout.addView(info);
        }
    }

    /**
     * Only onCreate reads the list, so a call after the dialog was created changes nothing on
     * screen.
     */
    public void setInfos(List< String > infos) {
        this.infos = infos;
    }


    @Override
    protected void onStop()
    {
        parentActivity = null;
        // clear empties the same list object that was passed in, so a caller holding that list
        // sees it emptied too.
        infos.clear();


        super.onStop();
    }

}
