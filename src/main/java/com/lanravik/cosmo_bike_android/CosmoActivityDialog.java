package com.lanravik.cosmo_bike_android;

/**
 * What a CosmoDialog shows and does: its title, content, labels and the action of each button.
 * An empty or null label hides its control.
 */
public interface CosmoActivityDialog {

    CharSequence getDialogTitle();

    CharSequence getDialogContent();

    CharSequence getDescription();

    String getButton1Label();

    String getButton2Label();

    String getButton3Label();

    String getButton4Label();

    String getButtonPlusLabel();

    String getRenameLabel();

    void onButton1Action();

    void onButton2Action();

    void onButton3Action();

    void onButton4Action();

    void onButtonPlusAction();

    void onButtonRenameAction();
}
