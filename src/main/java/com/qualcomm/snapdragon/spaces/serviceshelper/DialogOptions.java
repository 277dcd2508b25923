/*
 * Plain public fields, read as they were set; any field left unassigned stays null.
 */
package com.qualcomm.snapdragon.spaces.serviceshelper;

/**
 * Texts of the dialog shown when the runtime is not installed.
 */
public class DialogOptions {
    public String Title;
    public String Message;
    public String QuitButtonTitle;
}
