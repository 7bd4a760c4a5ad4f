/*
 * A dialog that lets the user choose an ARGB colour with a picker view or by typing hex, keeping
 * the picker, a preview panel and a text box in step, then reporting the result through optional
 * callbacks. The shared state is m_color and m_showAlpha: callers may set both before showing, and
 * onCreate builds every view from them; setColor and setOptions also push changes into views once
 * they exist. Picker drags flow through onColorChanged into the panel and text, while typing flows
 * through onTextChanged into the picker and panel. OK passes the four channels to its callback,
 * Cancel calls its callback with no arguments, and both then dismiss.
 */
package org.melravio.plugins.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.github.danielnilsson9.colorpickerview.view.ColorPanelView;
import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

import java.util.List;

import org.melravio.plugins.CallbackHandler;
import org.melravio.plugins.DrawingUtils;

public class UIXColorPickerDialog
        extends Dialog
        implements ColorPickerView.OnColorChangedListener, TextWatcher, View.OnFocusChangeListener
{
    /**
     * Current colour as a packed ARGB int, opaque black by default; OK reads it, and every view is
     * synced from it.
     */
    private int m_color = 0xFF000000;
    /**
     * Decides both whether the alpha slider is shown and whether the hex text uses eight digits
     * (with alpha) or six (without).
     */
    private boolean m_showAlpha = true;

    private ColorPickerView m_colorPickerView;
    private ColorPanelView m_colorPanel;
    private EditText m_colorText;

    /**
     * Either callback may stay null, in which case its button only dismisses the dialog.
     */
    private CallbackHandler m_onOkCallback;
    private CallbackHandler m_onCancelCallback;

    /**
     * Constructor.
     * @param context The context.
     * @param title   The title.
     */
    public UIXColorPickerDialog(Context context, String title)
    {
        super(context);
        setTitle(title);
    }

    /**
     * Builds the dialog components.
     * @param savedInstanceState The saved state for the dialog
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Landscape puts the picker beside the panel, text and buttons; portrait stacks them under
        // the picker.
        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE;

        LinearLayout main = new LinearLayout(getContext());
        main.setOrientation(LinearLayout.VERTICAL);

        LinearLayout colourLayout = new LinearLayout(getContext());
        if(isLandscape)
        {
            colourLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        else
        {
            colourLayout.setOrientation(LinearLayout.VERTICAL);
        }
        colourLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        main.addView(colourLayout);

        // The view fields are only assigned here, so they stay null until the dialog is created;
        // setColor and setOptions check for null for that reason.
        m_colorPickerView = createColorPickerView(isLandscape);
        m_colorPickerView.setColor(m_color);
        m_colorPickerView.setAlphaSliderVisible(m_showAlpha);
        colourLayout.addView(m_colorPickerView);

        LinearLayout editAndButtons = new LinearLayout(getContext());
        editAndButtons.setOrientation(LinearLayout.VERTICAL);
        editAndButtons.setGravity(Gravity.BOTTOM);

        View colorPanelEdit = createColorPanelEditView();
        editAndButtons.addView(colorPanelEdit);

        View buttons = createOkCancelButtons();
        editAndButtons.addView(buttons);
        colourLayout.addView(editAndButtons);

        setContentView(main);
    }

    /**
     * Creates the color picker view.
     * @param isLandscape Indicates if the layout is landscape or portrait.
     */
    private ColorPickerView createColorPickerView(boolean isLandscape)
    {
        ColorPickerView view = new ColorPickerView(getContext());
        view.setOnColorChangedListener(this);

        LinearLayout.LayoutParams lp;
        if(isLandscape)
        {
            // Landscape fixes the picker height at 240dp and lets width wrap; portrait fixes the
            // width at 280dp and lets height wrap.
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DrawingUtils.dpToPx(getContext(),
                    240));
        }
        else
        {
            lp = new LinearLayout.LayoutParams(DrawingUtils.dpToPx(getContext(), 280), LinearLayout.LayoutParams
                    .WRAP_CONTENT);
        }
        view.setLayoutParams(lp);
        int padding = DrawingUtils.dpToPx(getContext(), 16);
        view.setPadding(padding, padding, padding, padding);

        return view;
    }

    /**
     * Creates the colour panel and text box.
     * @return the created view.
     */
    private View createColorPanelEditView()
    {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int padding = DrawingUtils.dpToPx(getContext(), 16);
        layout.setPadding(padding, padding, padding, padding);

        m_colorPanel = createColorPanelView();
        m_colorPanel.setColor(m_color);
        layout.addView(m_colorPanel);

        m_colorText = createColorEditText();
        // The text is filled before the watcher is added, so this initial setText does not trigger
        // onTextChanged.
        m_colorText.setText(getColourString(m_color));
        m_colorText.addTextChangedListener(this);
        m_colorText.setOnFocusChangeListener(this);
        layout.addView(m_colorText);

        return layout;
    }

    /**
     * Creates the colour panel.
     * @return the created view.
     */
    private ColorPanelView createColorPanelView()
    {
        ColorPanelView view = new ColorPanelView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DrawingUtils.dpToPx(getContext(), 50), DrawingUtils
                .dpToPx(getContext(), 30));
        view.setLayoutParams(lp);

        return view;
    }

    /**
     * Creates the colour text box.
     * @return the created view.
     */
    private EditText createColorEditText()
    {
        EditText view = new EditText(getContext());
        view.setTextSize(18);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DrawingUtils.dpToPx(getContext(), 120),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        return view;
    }

    private View createOkCancelButtons()
    {
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);

        // A zero width with weight 1, shared by both buttons, makes Cancel and OK split the row
        // evenly.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;

        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
                                  {
                                      public void onClick(View v)
                                      {
                                          onCancel();
                                      }
                                  }
                                 );
        cancel.setLayoutParams(lp);
        buttons.addView(cancel);

        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener()
                              {
                                  public void onClick(View v)
                                  {
                                      onOk();
                                  }
                              }
                             );
        ok.setLayoutParams(lp);
        buttons.addView(ok);

        return buttons;
    }

    /**
     * Called by the picker as the user drags; mirrors the new colour into the panel and the hex
     * text.
     */
    @Override
    public void onColorChanged(int newColor)
    {
        m_color = newColor;
        m_colorPanel.setColor(m_color);
        m_colorText.setText(getColourString(m_color));
    }

    /**
     * Set the color to display.
     * @param r Red channel value.
     * @param g Green channel value.
     * @param b Blue channel value.
     * @param a Alpha channel value.
     */
    public void setColor(int r, int g, int b, int a)
    {
        // With alpha hidden the colour is forced opaque, so setColor(255, 0, 0, 128) stores
        // 0xFFFF0000.
        if(!m_showAlpha)
        {
            a = 255;
        }
        m_color = Color.argb(a, r, g, b);

        // Before onCreate the views are null and only m_color is stored; onCreate later applies
        // it.
        if(m_colorPickerView != null)
        {
            m_colorPickerView.setColor(m_color);
        }
        if(m_colorPanel != null)
        {
            m_colorPanel.setColor(m_color);
        }
        if(m_colorText != null)
        {
            m_colorText.setText(getColourString(m_color));
        }
    }

    /**
     * Set the options passed from the app.
     * @param options List of options that apply.
     */
    public void setOptions(List<String> options)
    {
        // Window features must be requested before content is set, so "notitle" only takes effect
        // if this runs before onCreate calls setContentView.
        if(options.indexOf("notitle") != -1)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTitle("");
        }
        if(options.indexOf("noalpha") != -1)
        {
            // Besides hiding the slider, this switches formatting and parsing to six-digit RGB
            // with forced full alpha.
            m_showAlpha = false;
            if(m_colorPickerView != null)
            {
                m_colorPickerView.setAlphaSliderVisible(false);
            }
        }
    }

    public void setOnOkCallback(CallbackHandler callback)
    {
        m_onOkCallback = callback;
    }

    public void setOnCancelCallback(CallbackHandler callback)
    {
        m_onCancelCallback = callback;
    }

    private void onOk()
    {
        if(m_onOkCallback != null)
        {
            // Each channel is extracted from m_color as a value from 0 to 255.
            m_onOkCallback.call(Color.red(m_color), Color.green(m_color), Color.blue(m_color), Color.alpha(m_color));
        }
        dismiss();
    }

    private void onCancel()
    {
        if(m_onCancelCallback != null)
        {
            m_onCancelCallback.call();
        }
        dismiss();
    }

    /**
     * Handle a change to the colour text box.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Any text that parses as hex becomes the colour at once, even partial input: with alpha
        // shown, typing "ff" gives 0x000000FF, a fully transparent blue. Unparseable text, such as
        // an empty box, leaves m_color as it was.
        try
        {
            m_color = getColourFromString(m_colorText.getText().toString());
            m_colorPickerView.setColor(m_color);
            m_colorPanel.setColor(m_color);
        }
        catch(NumberFormatException e)
        { }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    /**
     * Handle focus change for colour text box.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // When the box loses focus holding text that is not hex, it is rewritten from m_color, so
        // the box never stays showing a value the colour does not match.
        if((v == m_colorText) && (!hasFocus))
        {
            try
            {
                Long.parseLong(m_colorText.getText().toString(), 16);
            }
            catch (NumberFormatException e)
            {
                m_colorText.setText(getColourString(m_color));
            }
        }
    }

    /**
     * Formats m_color-style ints as lowercase hex, left-padded with zeros to a fixed width.
     */
    private String getColourString(int colour)
    {
        String colString;
        if (m_showAlpha)
        {
            // With alpha, 0x0A00FF00 becomes "a00ff00" and is padded to "0a00ff00".
            colString = Integer.toHexString(colour);
            while (colString.length() < 8) {colString = "0" + colString;}
        }
        else
        {
            // Without alpha the alpha byte is dropped first, so 0x0A00FF00 becomes 0x00FF00,
            // "ff00", then "00ff00".
            colour = colour & 0xFFFFFF;
            colString = Integer.toHexString(colour);
            while (colString.length() < 6) {colString = "0" + colString;}
        }
        return colString;
    }

    /**
     * Parses the text box content that onTextChanged passes in. Long parsing accepts eight
     * hex digits above 0x7FFFFFFF, and the int cast keeps the low 32 bits, so "80ff0000" gives
     * 0x80FF0000. Throws NumberFormatException on empty or non-hex text.
     */
    private int getColourFromString(String colour)
    {
        int i;
        if (m_showAlpha)
        {
            i = (int) Long.parseLong(colour, 16);
        }
        else
        {
            // Without alpha only the low 24 bits are kept and alpha is forced to FF, so "80ff0000"
            // gives 0xFFFF0000 and "ff00" gives 0xFF00FF00.
            i = (int)Long.parseLong(colour, 16);
            i = i & 0xFFFFFF;
            i = i | 0xFF000000;
        }
        return i;
    }
}
