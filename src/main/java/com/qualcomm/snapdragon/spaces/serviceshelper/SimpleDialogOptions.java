/*
 * Mutable fields with no defaults: each stays null until the caller assigns it.
 */
package com.qualcomm.snapdragon.spaces.serviceshelper;

/**
 * Texts of a dialog with a positive and a negative button.
 */
public class SimpleDialogOptions {
    public String Title;
    public String Message;
    public String PositiveButtonText;
    public String NegativeButtonText;
}
