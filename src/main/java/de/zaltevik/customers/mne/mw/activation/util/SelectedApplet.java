/*
 * Keeps the current applet name in one static field shared by every caller, which starts empty;
 * SetName replaces it and equals compares against it.
 */
package de.zaltevik.customers.mne.mw.activation.util;

/**
 * Holds the name of the currently selected applet.
 */
public class SelectedApplet {
    public static final String MF="mf";
    public static final String LDS="lds";
    public static final String IAS="ias";
    public static final String DL="dl";
    public static final String VR="vr";
    public static final String PAL="pal";
    public static final String GIDS="gids";
    public static final String GIDSADMIN="gidsadmin";
    public static final String EGOV="egov";
    
    private static String SELECTED_APPLET="";
    
    protected SelectedApplet() {}

    public static String GetName(){
        return SELECTED_APPLET;
    }

    public static void SetName(String selectedAppletName){
        SELECTED_APPLET = selectedAppletName;
    }
    
    /**
     * The comparison ignores case, and a null argument throws NullPointerException.
     */
    public static boolean equals(String appletName){
        return appletName.equalsIgnoreCase(SELECTED_APPLET);
    }
}
