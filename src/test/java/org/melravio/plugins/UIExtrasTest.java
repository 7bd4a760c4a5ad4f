/*
 * Drives the UIExtras plugin the way the host does. Objects are made with CreateObject from a
 * Bundle naming a type, and commands go through CallPlugin with a Bundle naming cmd; both carry
 * positional parameters p1, p2 and so on. Callbacks the plugin raises are read back from the
 * host's callbacks list after the main looper is idled. The tests cover the date, time and colour
 * picker dialogs and views and the floating action button and menu. They check the shown state,
 * the values reported in callbacks, and that setters called through CallPlugin raise no callback.
 */
package org.melravio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import host.standin.BehindCheck;
import host.standin.HostActivity;
import host.standin.HostTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melravio.plugins.control.UIXDatePicker;
import org.melravio.plugins.control.UIXFloatingActionButton;
import org.melravio.plugins.control.UIXFloatingActionsMenu;
import org.melravio.plugins.control.UIXTimePicker;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostTestRunner.class)
public class UIExtrasTest {
    private HostActivity host;
    private UIExtras ui;

    @Before
    public void setUp() throws Exception {
        host = BehindCheck.host();
        ui = (UIExtras) host.loadPlugin("org.melravio.plugins.UIExtras");
    }

    /**
     * create("TimePicker", 8, 15, "24hour") gives type "TimePicker", p1 = 8.0f, p2 = 15.0f and p3
     * = "24hour".
     */
    private static Bundle create(String type, Object... params) {
        Bundle b = new Bundle();
        b.putString("type", type);
        put(b, params);
        return b;
    }

    private static Bundle cmd(String cmd, Object... params) {
        Bundle b = new Bundle();
        b.putString("cmd", cmd);
        put(b, params);
        return b;
    }

    // Numbers arrive from the host as floats
    private static void put(Bundle b, Object... params) {
        // Parameter i is stored as p(i+1). Anything that is not a String must be a Number, or the
        // cast throws ClassCastException.
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof String) b.putString("p" + (i + 1), (String) params[i]);
            else b.putFloat("p" + (i + 1), ((Number) params[i]).floatValue());
        }
    }

    /**
     * The looper is idled first so that callbacks queued on the main thread are recorded. It
     * returns the newest callback, or null when none has come; tests use that null to show that
     * nothing was raised.
     */
    private Bundle last() {
        shadowOf(Looper.getMainLooper()).idle();
        return host.callbacks.isEmpty() ? null : host.callbacks.get(host.callbacks.size() - 1);
    }

    /**
     * A depth-first walk that visits a parent before its children, so index 0 is the first match
     * in that order; root itself counts when it has the type.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Parameters are compared as strings, so numbers must match their integer text ("11", not
     * "11.0"). Only the listed parameters are checked.
     */
    private static void assertCallback(Bundle b, String name, String... params) {
        assertEquals(name, b.getString("cmd"));
        for (int i = 0; i < params.length; i++) assertEquals(params[i], b.getString("p" + (i + 1)));
    }

    @Test
    public void getVersion() {
        assertEquals("1.0", ui.CallPlugin(cmd("GetVersion")));
        // An unknown command is expected to give null rather than throw.
        assertNull(ui.CallPlugin(cmd("NoSuchCommand")));
    }

    @Test
    public void datePickerDialogReportsTheSetDateOnOk() {
        Object picker = ui.CreateObject(create("DatePickerDialog", "Pick a day", 2024, 1, 15, "calendar"));
        ui.CallPlugin(cmd("SetDate", 2023, 11, 24), picker);
        ui.CallPlugin(cmd("SetMinDate", 2023, 0, 1), picker);
        ui.CallPlugin(cmd("SetMaxDate", 2023, 11, 31), picker);
        ui.CallPlugin(cmd("SetOnOk", "onDate"), picker);
        ui.CallPlugin(cmd("Show"), picker);

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(dialog.getDatePicker().getMinDate());
        assertEquals(2023, min.get(Calendar.YEAR));
        // DAY_OF_YEAR starts at 1, so 0 here means January 1 of 2023, matching SetMinDate's month
        // 0 and day 1.
        assertEquals(0, min.get(Calendar.DAY_OF_YEAR) - 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The callback is expected to carry the date given to SetDate, not the 2024, 1, 15 passed
        // at creation.
        assertCallback(last(), "onDate", "2023", "11", "24");
    }

    @Test
    public void datePickerViewCallsBackOnUserChangesOnly() {
        UIXDatePicker picker = (UIXDatePicker) ui.CreateObject(create("DatePicker", 2024, 5, 10, ""));
        ui.CallPlugin(cmd("SetOnDateChanged", "onChanged"), picker);
        // The picker takes the new date, but last() must stay null: SetDate raises no onChanged.
        ui.CallPlugin(cmd("SetDate", 2022, 3, 4), picker);
        assertEquals(2022, picker.getYear());
        assertEquals(4, picker.getDayOfMonth());
        assertNull(last());

        // A direct updateDate on the view, outside CallPlugin, is expected to raise onChanged with
        // the new date.
        picker.updateDate(2021, 7, 9);
        assertCallback(last(), "onChanged", "2021", "7", "9");
    }

    @Test
    public void timePickerDialogReportsTheSetTimeOnOkIn24Hours() {
        Object picker = ui.CreateObject(create("TimePickerDialog", "When", 9, 30, "24hour"));
        ui.CallPlugin(cmd("SetTime", 14, 5), picker);
        ui.CallPlugin(cmd("SetOnOk", "onTime"), picker);
        ui.CallPlugin(cmd("Show"), picker);

        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Whether the dialog uses the 24-hour view is read through the Robolectric shadow.
        assertTrue(shadowOf(dialog).getIs24HourView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertCallback(last(), "onTime", "14", "5");
    }

    @Test
    public void timePickerViewCallsBackOnUserChangesOnly() {
        UIXTimePicker picker = (UIXTimePicker) ui.CreateObject(create("TimePicker", 8, 15, "24hour"));
        assertTrue(picker.is24HourView());
        ui.CallPlugin(cmd("SetOnTimeChanged", "onChanged"), picker);
        ui.CallPlugin(cmd("SetTime", 22, 45), picker);
        assertEquals(22, picker.getHour());
        assertEquals(45, picker.getMinute());
        assertNull(last());

        // As with the date picker, only a change made on the view itself is expected to call back.
        picker.setMinute(50);
        assertCallback(last(), "onChanged", "22", "50");
    }

    @Test
    public void aMissingTimeMeansNow() {
        // With no parameters, the picker is expected to start at the current time.
        UIXTimePicker picker = (UIXTimePicker) ui.CreateObject(create("TimePicker"));
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // floorMod keeps the gap in 0..1439 across midnight. With the picker at 23:59 and now at
        // 00:00, (0 - 1439) mod 1440 = 1, which passes; the one-minute slack allows the clock to
        // tick between creation and the check.
        assertTrue(Math.floorMod(minutes - (picker.getHour() * 60 + picker.getMinute()), 24 * 60) <= 1);
    }

    private Dialog showColorPicker(String options) {
        // The expected hex "80ff0000" bears out the order of the colour parts: red 255, green 0,
        // blue 0, then alpha 128 (0x80).
        Object picker = ui.CreateObject(create("ColorPickerDialog", "Colour", 255, 0, 0, 128, options));
        ui.CallPlugin(cmd("SetOnOk", "onOk"), picker);
        ui.CallPlugin(cmd("SetOnCancel", "onCancel"), picker);
        ui.CallPlugin(cmd("Show"), picker);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Matches the text case-insensitively anywhere in the dialog's view tree, whatever the
     * button's role.
     */
    private static Button button(Dialog dialog, String text) {
        for (Button b : find(dialog.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equalsIgnoreCase(text)) return b;
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void colorPickerTakesTypedHexWithoutAlphaAndReportsItOnOk() {
        Dialog dialog = showColorPicker("noalpha");
        button(dialog, "OK").performClick();
        // With "noalpha", an untouched OK is expected to report alpha 255, not the 128 passed in.
        assertCallback(last(), "onOk", "255", "0", "0", "255");

        // A second dialog is shown, and getLatestDialog now returns it rather than the first.
        dialog = showColorPicker("noalpha");
        EditText hex = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        // Without alpha, the field holds six digits, for red, green and blue only.
        assertEquals("ff0000", hex.getText().toString());

        // Bad text is typed before valid text. The OK result must come from 00ff80 alone (0, 255,
        // 128), and the dialog must close.
        hex.setText("12zz");
        hex.setText("00ff80");
        button(dialog, "OK").performClick();
        assertCallback(last(), "onOk", "0", "255", "128", "255");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colorPickerKeepsAlphaAndCallsBackOnCancel() {
        Dialog dialog = showColorPicker("");
        EditText hex = find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        // When alpha is kept, the field holds eight digits with the alpha byte first.
        assertEquals("80ff0000", hex.getText().toString());

        button(dialog, "Cancel").performClick();
        assertCallback(last(), "onCancel");
    }

    @Test
    public void floatingActionButtonShowsItsIconAndColoursAndCallsBackOnClick() {
        UIXFloatingActionButton fab = (UIXFloatingActionButton) ui.CreateObject(create("FloatingActionButton", "[fa-star]", "mini"));
        ui.CallPlugin(cmd("SetButtonColors", "#FF0000", "#00FF00", "#0000FF"), fab);
        ui.CallPlugin(cmd("SetIconColor", "not a colour"), fab);
        ui.CallPlugin(cmd("SetOnClick", "onClick"), fab);

        LayerDrawable background = (LayerDrawable) fab.getBackground();
        ShapeDrawable circle = (ShapeDrawable) background.getDrawable(1).getCurrent();
        // Layer 1's current drawable is the button's circle, expected in the first of the three
        // colours given.
        assertEquals(0xFFFF0000, circle.getPaint().getColor());
        ShapeDrawable icon = (ShapeDrawable) background.getDrawable(2);
        // The icon is expected to stay white after SetIconColor with an unparsable colour, rather
        // than the call throwing.
        assertEquals(0xFFFFFFFF, icon.getPaint().getColor());

        fab.measure(0, 0);
        float density = host.getResources().getDisplayMetrics().density;
        // measure(0, 0) leaves both sides unspecified. The expected width is 40 + 2 * 9 = 58 dp
        // converted with the display density, for example 87 px at density 1.5.
        assertEquals(Math.round((40 + 2 * 9) * density), fab.getMeasuredWidth());

        fab.performClick();
        assertCallback(last(), "onClick");
    }

    @Test
    public void floatingActionsMenuExpandsDownAndClosesAfterAButtonClick() {
        UIXFloatingActionsMenu menu = (UIXFloatingActionsMenu) ui.CreateObject(create("FloatingActionsMenu", "[fa-plus]", "down,autoclose"));
        ui.CallPlugin(cmd("SetOnOpened", "onOpened"), menu);
        ui.CallPlugin(cmd("SetOnClosed", "onClosed"), menu);
        UIXFloatingActionButton action = (UIXFloatingActionButton) ui.CreateObject(create("FloatingActionButton", "A"));
        menu.addButton(action);
        // Child 0 is taken as the menu's main button, whose click toggles the menu.
        View main = menu.getChildAt(0);
        ui.CallPlugin(cmd("SetButtonColors", "#FF5722"), menu);
        ShapeDrawable circle = (ShapeDrawable) ((LayerDrawable) main.getBackground()).getDrawable(1).getCurrent();
        // SetButtonColors sent to the menu is expected to colour the main button's circle.
        assertEquals(0xFFFF5722, circle.getPaint().getColor());
        // Added buttons are expected to be GONE while the menu is closed.
        assertEquals(View.GONE, action.getVisibility());

        main.performClick();
        assertTrue(menu.isExpanded());
        assertCallback(last(), "onOpened");
        // A real layout pass is needed for the positions. With "down", the added button must sit
        // at or below the main button's bottom.
        menu.measure(0, 0);
        menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
        assertTrue(action.getTop() >= main.getBottom());

        // With "autoclose", clicking an added button is expected to collapse the menu and raise
        // onClosed.
        action.performClick();
        assertFalse(menu.isExpanded());
        assertCallback(last(), "onClosed");
    }

    @Test
    public void floatingActionsMenuComesBackExpandedWhenRecreated() {
        UIXFloatingActionsMenu menu = (UIXFloatingActionsMenu) ui.CreateObject(create("FloatingActionsMenu", "[fa-plus]", "up"));
        menu.expand();
        UIXFloatingActionsMenu recreated = (UIXFloatingActionsMenu) ui.CreateObject(create("FloatingActionsMenu", "[fa-plus]", "up"));
        // State saved from the expanded menu is restored into a fresh menu made with the same
        // options, and that menu is expected to come back expanded.
        recreated.onRestoreInstanceState(menu.onSaveInstanceState());
        assertTrue(recreated.isExpanded());
    }
}
