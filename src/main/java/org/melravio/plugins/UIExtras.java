/*
 * Bridges a JavaScript host to native picker dialogs, picker views and floating action buttons and
 * menus, with every request arriving as a Bundle. Init must run first: it stores the context and
 * the parent, finds the parent's public CallScript(Bundle) method by reflection, and works out the
 * plugin folder path. CreateObject reads "type" and the positional keys p1 to pN, then builds and
 * returns a control. The host passes that object back into CallPlugin, which picks a branch by the
 * object's exact class and by "cmd", and forwards the parameters. Callback names are wrapped in
 * CallbackHandler together with the stored CallScript method and parent, so the controls can call
 * back into the host.
 */
package org.melravio.plugins;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.melravio.plugins.control.UIXDatePicker;
import org.melravio.plugins.control.UIXFloatingActionButton;
import org.melravio.plugins.control.UIXFloatingActionsMenu;
import org.melravio.plugins.control.UIXTimePicker;
import org.melravio.plugins.dialog.UIXColorPickerDialog;
import org.melravio.plugins.dialog.UIXDatePickerDialog;
import org.melravio.plugins.dialog.UIXTimePickerDialog;

public class UIExtras {
	// Log tag, plugin version and plugin folder name
	private static String TAG = "UIExtras";
    /**
     * GetVersion returns this through Float.toString, so the value 1 reaches the caller as "1.0".
     */
    private static float VERSION = 1;
    /**
     * Name of the subfolder under the app's private Plugins directory; Init appends it to build
     * m_pluginFolder.
     */
    private static String UIEXTRAS_PLUGIN_FOLDER = "uiextras";
    
    /**
     * The parent's CallScript(Bundle), found in Init; it stays null if that lookup fails. Each
     * CallbackHandler receives it so that control events can be sent back to the host.
     */
    private Method m_callscript;
    /**
     * Receiver on which m_callscript is invoked; it is passed to every CallbackHandler together
     * with the method.
     */
    private Object m_parent;
    /**
     * Context used to build every control and to find the Plugins directory.
     */
    private Context m_context;
    /**
     * Absolute path of the plugin subfolder. The floating action button factories copy it into the
     * shared drawables folder.
     */
    private String m_pluginFolder;
    
    /**
     * Only logs a message; the object has no context or callback target until Init runs.
     */
    public UIExtras()
    {
    	// Output creating debug message
        Log.d(TAG, "Creating plugin object");
    }
    
    /**
     * Initialises the plugin object
     * @param ctx - the Context of the Activity this plugin was created in
     * @param parent - the object to callback to
     */
    public void Init(Context ctx, Object parent)
    {
    	// Any failure here is logged and swallowed, and Init returns normally. For example, a
    	// parent without a public CallScript(Bundle) makes getMethod throw NoSuchMethodException,
    	// which leaves m_callscript and m_pluginFolder null.
    	try
        {
            // Output initialising debug message
            Log.d(TAG, "Initialising plugin object");

            //store the context, parent object
        	m_parent = parent;
        	// Both are stored before the reflective lookup, so they keep their values even when
        	// that lookup throws.
        	m_context = ctx;
        	
            // Get method to send data into JS
            Log.d(TAG, "Getting CallScript method");
            
            // Get reference to the CallScript method
            m_callscript = parent.getClass().getMethod("CallScript", Bundle.class);
        
        	// Get plugin path
        	File plgDir = m_context.getDir( "Plugins", Context.MODE_PRIVATE );
        	// getDir with MODE_PRIVATE creates the folder if needed. The plugin subfolder
        	// is only named here, not created.
        	m_pluginFolder = plgDir.getAbsolutePath() + "/" + UIEXTRAS_PLUGIN_FOLDER;
        	
        	Log.d( TAG, "Plugin Folder: " + m_pluginFolder );
        	
        }
        catch (Exception e)
        {
        	// Output failed debug message and exception stack trace
        	Log.e(TAG, "Failed to Initialise plugin!", e);
        }
    }

    /**
     * Receive method calls from JavaScript
     * @param b - bundle that holds all the information from the call
     */
    public String CallPlugin(Bundle b)
    {
        // Passes a null object, so only object-less commands, such as GetVersion, can match.
        return CallPlugin( b, null );
    }

    /**
     * Receive method calls from JavaScript
     * @param b - bundle that holds all the information from the call
     * @param obj - The object we are operating on
     */
    public String CallPlugin(Bundle b, Object obj)
    {
        // Local variables for manipulating controls
        String cmd = b.getString("cmd");
        // Stays null for every control command; only GetVersion sets a value to return.
        String ret = null;

        // Exceptions are logged and then ret is returned as it stands. Examples are a missing
        // "cmd", which makes cmd.equals throw NullPointerException, and an unparseable colour
        // string.
        try
        {
            // With no object, "GetVersion" is the only command recognised; any other cmd returns
            // null without a log message.
            if( obj == null )
            {
                if (cmd.equals("GetVersion")) ret = GetVersion(b);
            }
            else
            {
                // Uses an exact class comparison, so an instance of a subclass matches no branch.
                // The blocks are separate ifs, but getClass equals at most one of these classes,
                // so at most one block runs.
                if (obj.getClass() == UIXDatePickerDialog.class)
                {
                    UIXDatePickerDialog picker = (UIXDatePickerDialog)obj;

                    if (cmd.equals("Show"))
                    {
                        picker.show();
                    }
                    else if (cmd.equals("Hide"))
                    {
                        picker.hide();
                    }
                    else if (cmd.equals("Dismiss"))
                    {
                        picker.dismiss();
                    }
                    else if (cmd.equals("SetTitle"))
                    {
                        String title = b.getString("p1");
                        picker.setTitle( title );
                    }
                    else if (cmd.equals("SetDate"))
                    {
                        // Numbers arrive as floats and are truncated by the cast, so 12.7 becomes
                        // 12. A missing key gives -1, and the picker decides how to handle it.
                        int year = (int) b.getFloat("p1", -1);
                        int month = (int) b.getFloat("p2", -1);
                        int day = (int) b.getFloat("p3", -1);

                        picker.setDate(year, month, day);
                    }
                    else if (cmd.equals("SetMinDate"))
                    {
                        int year = (int) b.getFloat("p1", -1);
                        int month = (int) b.getFloat("p2", -1);
                        int day = (int) b.getFloat("p3", -1);

                        picker.setMinDate(year, month, day);
                    }
                    else if (cmd.equals("SetMaxDate"))
                    {
                        int year = (int) b.getFloat("p1", -1);
                        int month = (int) b.getFloat("p2", -1);
                        int day = (int) b.getFloat("p3", -1);

                        picker.setMaxDate(year, month, day);
                    }
                    else if (cmd.equals("SetOnOk")) {
                        String callback = b.getString("p1");
                        // Only the callback name is stored; the handler later calls the host
                        // through m_callscript on m_parent when the picker fires.
                        picker.setOnOkCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                }

                // The inline date view has no Show, Hide, Dismiss or SetTitle commands; it takes
                // only date and callback commands.
                if (obj.getClass() == UIXDatePicker.class)
                {
                    UIXDatePicker picker = (UIXDatePicker)obj;

                    if (cmd.equals("SetDate"))
                    {
                        int year = (int) b.getFloat("p1", -1);
                        int month = (int) b.getFloat("p2", -1);
                        int day = (int) b.getFloat("p3", -1);

                        picker.setDate(year, month, day);
                    }
                    else if (cmd.equals("SetOnDateChanged")) {
                        String callback = b.getString("p1");
                        picker.setOnDateChangedCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                    else if (cmd.equals("SetMinDate"))
                    {
                        int year = (int) b.getFloat("p1", -1);
                        int month = (int) b.getFloat("p2", -1);
                        int day = (int) b.getFloat("p3", -1);

                        picker.setMinDate(year, month, day);
                    }
                    else if (cmd.equals("SetMaxDate"))
                    {
                        int year = (int) b.getFloat("p1", -1);
                        int month = (int) b.getFloat("p2", -1);
                        int day = (int) b.getFloat("p3", -1);

                        picker.setMaxDate(year, month, day);
                    }
                }

                // Time dialog commands match the date dialog's, with SetTime in place of the date
                // setters.
                if (obj.getClass() == UIXTimePickerDialog.class)
                {
                    UIXTimePickerDialog picker = (UIXTimePickerDialog)obj;

                    if (cmd.equals("Show"))
                    {
                        picker.show();
                    }
                    else if (cmd.equals("Hide"))
                    {
                        picker.hide();
                    }
                    else if (cmd.equals("Dismiss"))
                    {
                        picker.dismiss();
                    }
                    else if (cmd.equals("SetTitle"))
                    {
                        String title = b.getString("p1");
                        picker.setTitle( title );
                    }
                    else if (cmd.equals("SetTime"))
                    {
                        // Hour and minute default to -1 when missing and are truncated from float,
                        // for example 9.9 becomes 9.
                        int hour = (int) b.getFloat("p1", -1);
                        int minute = (int) b.getFloat("p2", -1);

                        picker.setTime(hour, minute);
                    }
                    else if (cmd.equals("SetOnOk")) {
                        String callback = b.getString("p1");
                        picker.setOnOkCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                }

                // The inline time view accepts only SetTime and SetOnTimeChanged.
                if (obj.getClass() == UIXTimePicker.class)
                {
                    UIXTimePicker picker = (UIXTimePicker)obj;

                    if (cmd.equals("SetTime"))
                    {
                        int hour = (int) b.getFloat("p1", -1);
                        int minute = (int) b.getFloat("p2", -1);

                        picker.setTime(hour, minute);
                    }
                    else if (cmd.equals("SetOnTimeChanged"))
                    {
                        String callback = b.getString("p1");
                        picker.setOnTimeChangedCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                }

                // No command here changes the colour; it is set only when CreateColorPickerDialog
                // builds the dialog.
                if (obj.getClass() == UIXColorPickerDialog.class)
                {
                    UIXColorPickerDialog picker = (UIXColorPickerDialog)obj;

                    if (cmd.equals("Show"))
                    {
                        picker.show();
                    }
                    else if (cmd.equals("Hide"))
                    {
                        picker.hide();
                    }
                    else if (cmd.equals("Dismiss"))
                    {
                        picker.dismiss();
                    }
                    else if (cmd.equals("SetTitle"))
                    {
                        String title = b.getString("p1");
                        picker.setTitle( title );
                    }
                    else if (cmd.equals("SetOnOk")) {
                        String callback = b.getString("p1");
                        picker.setOnOkCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                    else if (cmd.equals("SetOnCancel")) {
                        String callback = b.getString("p1");
                        picker.setOnCancelCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                }

                // Floating action button commands: icon, icon colour, the three button colours,
                // and a click callback.
                if (obj.getClass() == UIXFloatingActionButton.class) {
                    UIXFloatingActionButton fab = (UIXFloatingActionButton)obj;

                    if (cmd.equals("SetIcon"))
                    {
                        String icon = b.getString("p1");
                        fab.setIcon( icon );
                    }
                    else if (cmd.equals("SetIconColor"))
                    {
                        // Color.parseColor throws if p1 is missing or cannot be parsed. The catch
                        // below logs it, and setIconColor is never reached.
                        fab.setIconColor(Color.parseColor(b.getString("p1")));
                    }
                    else if (cmd.equals("SetButtonColors"))
                    {
                        // p2 and p3 fall back to p1, so sending only p1 gives the same colour for
                        // the normal, pressed and disabled states. A missing p1 becomes "", which
                        // parseColor rejects, so no colours are set.
                        String color_normal = b.getString("p1","");
                        String color_pressed = b.getString("p2",color_normal);
                        String color_disabled = b.getString("p3",color_normal);

                        fab.setButtonColors(
                            Color.parseColor(color_normal),
                            Color.parseColor(color_pressed),
                            Color.parseColor(color_disabled));
                    }
                    else if (cmd.equals("SetOnClick")) {
                        String callback = b.getString("p1");
                        fab.setOnClickCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                }

                // Menu commands mirror the button's, except that open and close callbacks replace
                // the click callback.
                if (obj.getClass() == UIXFloatingActionsMenu.class) {
                    UIXFloatingActionsMenu menu = (UIXFloatingActionsMenu)obj;

                    if (cmd.equals("SetIcon"))
                    {
                        // p1 is passed straight through, so a missing key gives setIcon a null.
                        menu.setIcon( b.getString("p1") );
                    }
                    else if (cmd.equals("SetIconColor"))
                    {
                        menu.setIconColor(Color.parseColor(b.getString("p1")));
                    }
                    else if (cmd.equals("SetButtonColors"))
                    {
                        String color_normal = b.getString("p1","");
                        String color_pressed = b.getString("p2",color_normal);
                        String color_disabled = b.getString("p3",color_normal);

                        menu.setButtonColors(
                            Color.parseColor(color_normal),
                            Color.parseColor(color_pressed),
                            Color.parseColor(color_disabled));
                    }
                    else if (cmd.equals("SetOnOpened")) {
                        // Separate handlers for opening and closing; each one only stores the
                        // callback name given in p1.
                        String callback = b.getString("p1");
                        menu.setOnOpenedCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                    else if (cmd.equals("SetOnClosed")) {
                        String callback = b.getString("p1");
                        menu.setOnClosedCallback(new CallbackHandler(m_callscript, m_parent, callback));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every failure ends here, so the host sees a null result rather than an exception.
            Log.e(TAG, "Plugin command failed!", e);
        }

        // Return anything that is required
        return ret;
    }

    /**
     * Creates a type of MelraVio object
     * @param b - The bundle with the name of the object type
     */
    public Object CreateObject(Bundle b)
    {
        // Local variables for holding type
        String type = b.getString("type");
        // Unknown or missing types leave this null, and null is what the host receives.
        Object ret = null;

        try
        {
            // The check uses exact, case-sensitive names. A missing "type" makes type.equals
            // throw, which the catch below logs.
            if( type.equals("DatePickerDialog") ) ret = CreateDatePickerDialog(b);
            else if( type.equals("DatePicker") ) ret = CreateDatePicker(b);
            else if( type.equals("TimePickerDialog") ) ret = CreateTimePickerDialog(b);
            else if( type.equals("TimePicker") ) ret = CreateTimePicker(b);
            else if( type.equals("ColorPickerDialog") ) ret = CreateColorPickerDialog(b);
            else if( type.equals("FloatingActionButton") ) ret = CreateFloatingActionButton(b);
            else if( type.equals("FloatingActionsMenu") ) ret = CreateFloatingActionsMenu(b);
        }
        catch (Exception e)
        {
            Log.e(TAG, "CreateObject failed!", e);
        }

        return ret;
    }

    /**
     * Get the plugin version number
     * @param b - The bundle with the parameters
     */
    private String GetVersion(Bundle b)
    {
        // Reads only the constant; the bundle is not used.
        String ret = Float.toString(VERSION);

        Log.d(TAG, "Got GetVersion");
        return ret;
    }

    /**
     * Create a DatePicker Dialog
     * @param b - The bundle with the parameters
     */
    private UIXDatePickerDialog CreateDatePickerDialog(Bundle b)
    {
        // Parameters are positional: p1 is the title, p2 to p4 are year, month and day, and p5 is
        // an options string.
        String title  = b.getString("p1","");
        int year = (int) b.getFloat("p2", -1);
        int month = (int) b.getFloat("p3", -1);
        int day = (int) b.getFloat("p4", -1);
        // Options are lowercased with the English locale and split on commas, so "Foo,Bar" becomes
        // ["foo","bar"]. Spaces are kept, so "a, b" yields " b", and an empty string yields one
        // empty entry.
        String[] options = b.getString("p5", "").toLowerCase(Locale.ENGLISH).split(",");

        UIXDatePickerDialog picker = new UIXDatePickerDialog(m_context, title, year, month, day);
        // The whole list is handed over, and the dialog reads whichever options it recognises.
        picker.setOptions(Arrays.asList(options));

        return picker;
    }

    /**
     * Create a DatePicker View
     * @param b - The bundle with the parameters
     */
    private UIXDatePicker CreateDatePicker(Bundle b)
    {
        int year = (int) b.getFloat("p1", -1);
        int month = (int) b.getFloat("p2", -1);
        int day = (int) b.getFloat("p3", -1);
        String[] options = b.getString("p4", "").toLowerCase(Locale.ENGLISH).split(",");

        UIXDatePicker picker = new UIXDatePicker(m_context, year, month, day);

        // Only an exact "calendar" token turns on the calendar; " calendar" with a leading space
        // does not match.
        if (Arrays.asList(options).indexOf("calendar") != -1){
            picker.showCalendar( true );
        }

        return picker;
    }

    /**
     * Create a TimePicker Dialog
     * @param b - The bundle with the parameters
     */
    private UIXTimePickerDialog CreateTimePickerDialog(Bundle b)
    {
        String title  = b.getString("p1","");
        int hour = (int) b.getFloat("p2", -1);
        int minute = (int) b.getFloat("p3", -1);
        String[] options = b.getString("p4", "").toLowerCase(Locale.ENGLISH).split(",");
        List<String> optionsList = Arrays.asList(options);

        // The 24-hour mode comes from an exact "24hour" token, so "24Hour" works after
        // lowercasing, but "24 hour" does not.
        boolean is24 = optionsList.indexOf("24hour") > -1;

        UIXTimePickerDialog picker = new UIXTimePickerDialog(m_context, title, hour, minute, is24);
        // The full list, including any "24hour" token, is passed on as well.
        picker.setOptions(optionsList);

        return picker;
    }

    /**
     * Create a TimePicker View
     * @param b - The bundle with the parameters
     */
    private UIXTimePicker CreateTimePicker(Bundle b)
    {
        int hour = (int) b.getFloat("p1", -1);
        int minute = (int) b.getFloat("p2", -1);
        String[] options = b.getString("p3", "").toLowerCase(Locale.ENGLISH).split(",");

        // The view uses the same "24hour" token rule as the dialog, but it does not receive the
        // other options.
        boolean is24 = Arrays.asList(options).indexOf("24hour") > -1;

        UIXTimePicker picker = new UIXTimePicker(m_context, hour, minute, is24);
        return picker;
    }

    /**
     * Create a ColorPicker Dialog
     * @param b - The bundle with the parameters
     */
    private UIXColorPickerDialog CreateColorPickerDialog(Bundle b)
    {
        String title  = b.getString("p1","");
        // Channels default to 0, and alpha (p5) defaults to 255, so a call with none of them
        // passes 0,0,0,255 to setColor.
        int r = (int) b.getFloat("p2", 0);
        int g = (int) b.getFloat("p3", 0);
        int bl = (int) b.getFloat("p4", 0);
        int a = (int) b.getFloat("p5", 255);
        String[] options = b.getString("p6", "").toLowerCase(Locale.ENGLISH).split(",");

        // The title defaults to an empty string when p1 is absent.
        UIXColorPickerDialog picker = new UIXColorPickerDialog(m_context, title);
        picker.setOptions(Arrays.asList(options));
        picker.setColor(r,g,bl,a);

        return picker;
    }

    /**
     * Floating Action Button View
     * @param b - The bundle with the parameters
     */
    private UIXFloatingActionButton CreateFloatingActionButton(Bundle b)
    {
        // FAB_DrawablesFolder is a static shared by every button. The first creation fills it with
        // this plugin's folder, and later creations keep whatever value is already there.
        if(FloatingActionButton.FAB_DrawablesFolder.isEmpty())
        {
            FloatingActionButton.FAB_DrawablesFolder = m_pluginFolder;
        }

        // p1 is the icon name and defaults to empty; the drawables folder is already assigned
        // before setIcon runs.
        String icon = b.getString("p1","");
        String[] options = b.getString("p2", "").toLowerCase(Locale.ENGLISH).split(",");

        UIXFloatingActionButton fab = new UIXFloatingActionButton( m_context );
        fab.setIcon( icon );

        // The options string is parsed the same way as for the pickers: lowercased and split on
        // commas.
        fab.setOptions(Arrays.asList(options));

        return fab;
    }

    /**
     * Floating Actions Menu View; buttons join it through its public addButton
     * @param b - The bundle with the parameters
     */
    private UIXFloatingActionsMenu CreateFloatingActionsMenu(Bundle b)
    {
        // Its main button is a floating action button too, so it reads the same drawables folder.
        if(FloatingActionButton.FAB_DrawablesFolder.isEmpty())
        {
            // The folder is filled here too, so that a menu created before any single button still
            // has one.
            FloatingActionButton.FAB_DrawablesFolder = m_pluginFolder;
        }

        String icon = b.getString("p1","");
        String[] options = b.getString("p2", "").toLowerCase(Locale.ENGLISH).split(",");

        // The menu starts empty; only its icon and options come from the bundle.
        UIXFloatingActionsMenu menu = new UIXFloatingActionsMenu( m_context );
        menu.setIcon( icon );
        // The lowercased, comma-split options from p2 are passed unfiltered.
        menu.setOptions(Arrays.asList(options));

        return menu;
    }
}
