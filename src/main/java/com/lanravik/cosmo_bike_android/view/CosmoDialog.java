/*
 * Shows a message dialog whose title, content and up to six actions, five buttons and a rename
 * text, all come from a CosmoActivityDialog. onCreate reads each label once. An empty or null
 * label hides its view. Any other label sets the view's text and a listener that calls the
 * matching callback and then dismisses. The background image comes from the constructor, and 0
 * hides it. onStop clears the references to the activity and the callback, so the listeners rely
 * on onCreate's local copy.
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
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.CosmoActivityDialog;
import com.lanravik.cosmo_bike_android.R;

public class CosmoDialog extends Dialog
{

    private Activity parentActivity;

    private LinearLayout linearLayout;

    private TextView title;

    private TextView content;

    private TextView rename;

    private Button button1;

    private Button button2;

    private Button button3;

    private Button button4;

    private Button buttonplus;

    private CosmoActivityDialog activityDialog;

    private boolean contentHtml = false;

    private int backgroundColor = -1;

    /**
     * Default background drawable. The third constructor can replace it, and 0 there hides the
     * image view.
     */
    private int imageResource = R.drawable.fond_cosmo_dialog;


    /**
     * The activity itself is the CosmoActivityDialog, from which onCreate reads the title, content
     * and every label.
     */
    public CosmoDialog( Activity parentActivity )
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.activityDialog = ( CosmoActivityDialog )parentActivity;

    }


    /**
     * Lets the callback be a different object from the activity that hosts the dialog.
     */
    public CosmoDialog( Activity parentActivity, CosmoActivityDialog activityDialog )
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.activityDialog = activityDialog;
    }


    /**
     * resid is a drawable id, or 0 to show no background image.
     */
    public CosmoDialog( Activity parentActivity, CosmoActivityDialog activityDialog, final int resid)
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.activityDialog = activityDialog;
        this.imageResource = resid;
    }


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The buttons keep their own reference: onStop clears the field, and the dialog can be
        // shown again or get a tap after a dismiss.
        final CosmoActivityDialog activityDialog = this.activityDialog;

        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.cosmo_dialog );

        ImageView cosmoDialogImageFond = (ImageView) findViewById(R.id.cosmo_dialog_image_fond);
        // With the first two constructors the default drawable is shown. new CosmoDialog(activity,
        // callback, 0) hides the image instead.
        if (imageResource == 0) {
            cosmoDialogImageFond.setVisibility(View.GONE);
        } else {
            cosmoDialogImageFond.setImageResource( imageResource );
        }

        linearLayout = ( LinearLayout )findViewById( R.id.cosmo_dialog_root );

        // -1 keeps the layout's own background.
        if ( backgroundColor != -1 )
        {
            linearLayout.setBackgroundColor( backgroundColor );
        }

        title = ( TextView )findViewById( R.id.cosmo_dialog_title );
        // The title and the content are read once here, so a later change in what the callback
        // returns does not update a dialog already created.
        title.setText( activityDialog.getDialogTitle() );

        content = ( TextView )findViewById( R.id.cosmo_dialog_content );

        content.setText( activityDialog.getDialogContent() );

        button1 = ( Button )findViewById( R.id.cosmo_dialog_btn1 );

        // Each label is read twice, once for the check and once for the text, so the getter should
        // give the same value both times. For example, a null or "" label hides button 1 and
        // leaves it with no listener, so onButton1Action cannot fire.
        if ( TextUtils.isEmpty( activityDialog.getButton1Label() ) )
        {
            button1.setVisibility( View.GONE );
        }
        else
        {
            button1.setText( activityDialog.getButton1Label() );

            button1.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                    // The callback runs before dismiss, which reaches onStop.
                    activityDialog.onButton1Action();

                    dismiss();
                }
            } );
        }

        button2 = ( Button )findViewById( R.id.cosmo_dialog_btn2 );

        if ( TextUtils.isEmpty( activityDialog.getButton2Label() ) )
        {
            button2.setVisibility( View.GONE );

        }
        else
        {
            button2.setText( activityDialog.getButton2Label() );

            button2.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                    // Same order as button 1: the callback runs before dismiss.
                    activityDialog.onButton2Action();

                    dismiss();
                }
            } );
        }

        // Button 3 follows the same hide-or-wire rule, with getButton3Label and onButton3Action.
        button3 = ( Button )findViewById( R.id.cosmo_dialog_btn3 );

        if ( TextUtils.isEmpty( activityDialog.getButton3Label() ) )
        {
            button3.setVisibility( View.GONE );

        }
        else
        {
            button3.setText( activityDialog.getButton3Label() );

            button3.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                    activityDialog.onButton3Action();

                    dismiss();
                }
            } );

        }

        // Button 4 follows the same rule, with getButton4Label and onButton4Action.
        button4 = ( Button )findViewById( R.id.cosmo_dialog_btn4 );

        if ( TextUtils.isEmpty( activityDialog.getButton4Label() ) )
        {
            button4.setVisibility( View.GONE );

        }
        else
        {
            button4.setText( activityDialog.getButton4Label() );

            button4.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                    activityDialog.onButton4Action();

                    dismiss();
                }
            } );

        }

        // The plus button follows the same rule, with getButtonPlusLabel and onButtonPlusAction.
        buttonplus = ( Button )findViewById( R.id.cosmo_dialog_btnplus );

        if ( TextUtils.isEmpty( activityDialog.getButtonPlusLabel() ) )
        {
            buttonplus.setVisibility( View.GONE );

        }
        else
        {
            buttonplus.setText( activityDialog.getButtonPlusLabel() );

            buttonplus.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                    activityDialog.onButtonPlusAction();

                    dismiss();
                }
            } );

        }

        // rename is a plain TextView, not a Button. Setting a click listener on it makes it
        // clickable, so it behaves like the buttons.
        rename = ( TextView )findViewById( R.id.cosmo_dialog_rename );

        if ( TextUtils.isEmpty( activityDialog.getRenameLabel() ) )
        {
            rename.setVisibility( View.GONE );

        }
        else
        {
            rename.setText( activityDialog.getRenameLabel() );

            rename.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {

                    // As with the buttons, the rename callback runs before dismiss, which reaches
                    // onStop.
                    activityDialog.onButtonRenameAction();

                    dismiss();
                }
            } );

        }

    }


    @Override
    protected void onStop()
    {

        // Dropping these references keeps a stopped dialog from holding on to the activity and the
        // callback, but for the buttons' own reference to the callback.
        parentActivity = null;
        activityDialog = null;

        super.onStop();
    }

}
