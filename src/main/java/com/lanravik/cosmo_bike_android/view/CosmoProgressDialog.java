/*
 * Shows upload progress as a horizontal bar or a spinner, with a status line, a close button, an
 * optional title and an optional background image. The dialog must be shown first, because
 * onCreate looks up the views. The caller then pushes updates through setProgress, changeStatus
 * and setError, which act on the horizontal bar and the text. identifier tags the dialog so that
 * isProgressIdentified can tell whether it matches a given string.
 */
package com.lanravik.cosmo_bike_android.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.R;

public class CosmoProgressDialog extends Dialog
{

    private Activity parentActivity;

    private LinearLayout linearLayout;

    private ProgressBar progressBar;
    private ProgressBar progressBarCircle;
    private TextView progressBarText;
    private Button closeButton;

    private TextView title;

    private int backgroundColor = -1;

    /**
     * Default drawable for the first constructor. The third constructor sets 0, which hides the
     * image.
     */
    private int imageResource = R.drawable.fond_cosmo_dialog;

    /**
     * Compared in isProgressIdentified. A null or empty value never matches.
     */
    private String identifier;

    /**
     * String resource id for the title. It stays 0 with the first constructor, which leaves the
     * title empty.
     */
    private int titleString;

    /**
     * Stays false unless the third constructor sets it. False shows the horizontal bar.
     */
    private boolean isProgressCircle;


    public CosmoProgressDialog( Activity parentActivity, final String identifier )
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.identifier = identifier;
    }


    /**
     * resid is a drawable id, and 0 hides the background image. titleResId works the same way,
     * with 0 meaning no title.
     */
    public CosmoProgressDialog( Activity parentActivity, final String identifier, int titleResId, final int resid)
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.identifier = identifier;
        this.titleString = titleResId;
        this.imageResource = resid;
    }


    public CosmoProgressDialog( Activity parentActivity, final String identifier, int titleResId, final boolean progressCircle)
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.identifier = identifier;
        this.titleString = titleResId;
        // This form never shows a background image.
        this.imageResource = 0;
        this.isProgressCircle = progressCircle;
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.cosmo_progress_dialog );

        ImageView cosmoDialogImageFond = (ImageView) findViewById(R.id.cosmo_dialog_image_fond);
        if (imageResource == 0) {
            cosmoDialogImageFond.setVisibility(View.GONE);
        } else {
            cosmoDialogImageFond.setImageResource( imageResource );
        }

        linearLayout = ( LinearLayout )findViewById( R.id.cosmo_dialog_root );

        if ( backgroundColor != -1 )
        {
            linearLayout.setBackgroundColor( backgroundColor );
        }

        title = ( TextView )findViewById( R.id.cosmo_dialog_title );
        // titleString is a resource id, so 0 leaves the layout's own title text.
        if ( titleString != 0 )
        {
            title.setText( titleString );
        }

        progressBar = (ProgressBar)findViewById(R.id.progressbar_file);
        progressBarCircle = (ProgressBar)findViewById(R.id.progressbar_circle);

        // Only one of the two bars is visible. For example, true hides progressbar_file and shows
        // progressbar_circle.
        if (isProgressCircle){
            progressBar.setVisibility(View.GONE);
            progressBarCircle.setVisibility(View.VISIBLE);
        }else{
            progressBar.setVisibility(View.VISIBLE);
            progressBarCircle.setVisibility(View.GONE);
        }
        progressBarText = (TextView)findViewById(R.id.progressbar_file_text);
        closeButton = (Button)findViewById(R.id.progressbar_file_close);
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                dismiss();
            }
        });
    }


    @Override
    protected void onStop()
    {

        parentActivity = null;

        super.onStop();
    }


    public void changeStatus(int messageRes, boolean showCloseButton) {
        // Switches the bar to indeterminate so it no longer shows a fraction. messageRes is a
        // string resource id. In circle mode the changed bar is hidden, so only the text and the
        // close button show the change.
        progressBar.setIndeterminate(true);
        progressBarText.setText(messageRes);
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }


    public void setError(String message) {
        // Like changeStatus, this leaves the bar indeterminate but keeps the close button as it
        // was.
        progressBar.setIndeterminate(true);
        // ""+message turns a null message into the text "null" before it is formatted. The
        // dialog's own context is read, which stays after onStop clears parentActivity.
        progressBarText.setText(getContext().getString(R.string.lights_details_popup_update_pb, ""+message));
    }



    /**
     * The value goes as is to both the bar and the text. For example, 42 sets the bar to 42 of its
     * maximum and formats 42 into the upload message, also after the dialog was closed.
     */
    public void setProgress(int progress){
        // Leaving indeterminate mode first makes the bar show the value again after changeStatus
        // or setError.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        progressBarText.setText(getContext().getString(R.string.lights_details_popup_update_uploading, progress));

    }


    public boolean isProgressIdentified(String identifier) {
        // The match is exact and case-sensitive. For example, identifier "x" matches only "x", and
        // a null or empty identifier returns false even for a null or empty argument.
        if (!TextUtils.isEmpty(this.identifier) && this.identifier.equals(identifier)) {
            return true;
        } else {
            return false;
        }
    }
}
