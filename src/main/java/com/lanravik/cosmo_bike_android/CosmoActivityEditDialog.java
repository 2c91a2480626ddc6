package com.lanravik.cosmo_bike_android;

/**
 * The actions of the two buttons of a CosmoCreateContactDialog.
 */
public interface CosmoActivityEditDialog {

    void onButton1EditAction();

    void onButton2EditAction();
}
