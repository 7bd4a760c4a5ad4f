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
import com.github.danielnilsson9.colorpickerview.view.DrawingUtils;

import java.util.List;

import org.melravio.plugins.CallbackHandler;

/**
 * A dialog with a colour wheel, a colour swatch, an editable hex ARGB field and Ok/Cancel buttons.
 * All three colour views are kept in step through m_color.
 */
public class UIXColorPickerDialog extends Dialog implements ColorPickerView.OnColorChangedListener, TextWatcher, View.OnFocusChangeListener  {

    private ColorPickerView m_colorPickerView;
    /**
     * m_color holds the colour until onCreate builds the views, so setColor can be called before
     * the dialog is shown.
     */
    private int m_color = Color.BLACK;

    private EditText m_colorText;
    private ColorPanelView m_colorPanel;

    private CallbackHandler m_onOkCallback;
    private CallbackHandler m_onCancelCallback;

    public UIXColorPickerDialog(Context context, String title) {
        super(context);
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In landscape the wheel sits beside the swatch and buttons; in portrait they are stacked.
        boolean isLandscape = false;

        // Determine the current orientation.
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        }

        // Main layout
        LinearLayout main = new LinearLayout(getContext());
        main.setOrientation(LinearLayout.VERTICAL);

        // Layout containing colour picker and editing panel.
        LinearLayout colourLayout = new LinearLayout(getContext());
        if(isLandscape) {
            colourLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        else {
            colourLayout.setOrientation(LinearLayout.VERTICAL);
        }

        // Set layout position.
        colourLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        main.addView(colourLayout);

        // The colour selection wheel.
        m_colorPickerView = createColorPickerView(isLandscape);
        // The wheel starts from m_color, so a colour set before the views existed is shown.
        m_colorPickerView.setColor(m_color);
        colourLayout.addView(m_colorPickerView);

        // Color panel and buttons.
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
     * In landscape the height is fixed at 240dp and the width wraps. In portrait the width is
     * fixed at 280dp and the height wraps.
     */
    private ColorPickerView createColorPickerView(boolean isLandscape) {
        ColorPickerView view = new ColorPickerView(getContext());
        view.setOnColorChangedListener(this);

        LinearLayout.LayoutParams lp = null;

        if(isLandscape) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    DrawingUtils.dpToPx(getContext(), 240));
        }
        else {
            lp = new LinearLayout.LayoutParams(DrawingUtils.dpToPx(getContext(), 280),
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        view.setLayoutParams(lp);

        int padding = DrawingUtils.dpToPx(getContext(), 16);
        view.setPadding(padding, padding, padding, padding);

        return view;
    }

    private View createColorPanelEditView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int padding = DrawingUtils.dpToPx(getContext(), 16);
        layout.setPadding(padding, padding, padding, padding);

        // Panel showing the current colour.
        m_colorPanel = createColorPanelView();
        m_colorPanel.setColor(m_color);
        layout.addView(m_colorPanel);

        // Text field showing the current color as an ARGB hex value. The value can also be edited directly.
        m_colorText = createColorEditText();
        // Integer.toHexString drops leading zeros. For example, 0x0000ff00 shows as "ff00", while
        // an opaque colour shows all eight digits, as in "ff00ff00".
        m_colorText.setText(Integer.toHexString(m_color));
        // The watcher is added after the first setText, so filling in the field here does not run
        // onTextChanged.
        m_colorText.addTextChangedListener(this);
        m_colorText.setOnFocusChangeListener(this);
        layout.addView(m_colorText);

        return layout;
    }

    private ColorPanelView createColorPanelView() {
        ColorPanelView view = new ColorPanelView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DrawingUtils.dpToPx(getContext(), 50),
                DrawingUtils.dpToPx(getContext(), 30));
        view.setLayoutParams(lp);

        return view;
    }

    private EditText createColorEditText() {
        EditText view = new EditText(getContext());
        view.setTextSize(18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DrawingUtils.dpToPx(getContext(), 120),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        return view;
    }

    private View createOkCancelButtons() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        // A width of 0 with weight 1 splits the row equally between the two buttons. Both buttons
        // share this one params object.
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.weight = 1f;

        Button btn = new Button(getContext());
        btn.setText(android.R.string.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        btn.setLayoutParams(btnLp);
        layout.addView(btn);

        btn = new Button(getContext());
        btn.setText(android.R.string.ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        btn.setLayoutParams(btnLp);
        layout.addView(btn);

        return layout;
    }

    @Override
    public void onColorChanged(int newColor) {
        m_color = newColor;
        // Setting the text fires onTextChanged, which parses the same value back into m_color.
        m_colorPanel.setColor(newColor);
        m_colorText.setText(Integer.toHexString(m_color));
    }

    /**
     * @method Initial color value in the range of 0-255.
     * @param r (Number) - Red color element.
     * @param g (Number) - Green color element.
     * @param b (Number) - Blue color element.
     * @param a (Number) - Alpha color element.
     */
    public void setColor(int r, int g, int b, int a) {
        // Color.argb takes alpha first, whereas this method takes it last. Each part is expected
        // to be in the range 0-255.
        m_color = Color.argb(a,r,g,b);

        // Before onCreate the views do not exist yet. In that case m_color alone is updated and is
        // applied when the views are built.
        if(m_colorPickerView != null) {
            m_colorPickerView.setColor(m_color);
        }

        if(m_colorPanel != null) {
            m_colorPanel.setColor(m_color);
        }

        if(m_colorText != null) {
            m_colorText.setText(Integer.toHexString(m_color));
        }
    }

    /**
     * @method Optional display descriptions.
     * @param options (Array) - (Optional) String containing keywords describing
     *                display options.
     * @descr notitle - hide the dialog title.
     */
    public void setOptions(List<String> options) {
        if (options.indexOf("notitle") != -1) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTitle("");
        }
    }

    /**
     * @method Sets a callback function to handle Ok events.
     * @param callback (Function) - user function to call for Ok events.
     * @descr OK Callback Function:
     *         OkCallback(r, g, b, opacity)
     *         Callback function arguments:
     *         - r (Number): the red colour value in the range 0 - 255.
     *         - g (Number): the green colour value in the range 0 - 255.
     *         - b (Number): the blue colour value in the range 0 - 255.
     *         - opacity (Number): the opacity value in the range 0 - 255.
     */
    public void setOnOkCallback(CallbackHandler callback) {
        m_onOkCallback = callback;
    }

    /**
     * @method Sets a callback function to handle Cancel events.
     * @param callback (Function) - user function to call for Cancel events.
     * @descr CancelCallback()
     */
    public void setOnCancelCallback(CallbackHandler callback) {
        m_onCancelCallback = callback;
    }

    private void onOk() {
        if(m_onOkCallback != null) {
            // The colour is split into channel values in the range 0-255. The dialog closes after
            // Ok whether or not a callback is set.
            m_onOkCallback.call(Color.red(m_color), Color.green(m_color), Color.blue(m_color), Color.alpha(m_color));
        }

        dismiss();
    }

    private void onCancel() {
        if(m_onCancelCallback != null) {
            m_onCancelCallback.call();
        }
        dismiss();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The color text field has been edited directly.
        try {
            // The text is parsed as a long and then cast, so eight-digit values with the top bit
            // set, such as "ff0000ff", become negative int colours instead of failing. Text that
            // does not parse, including partial input, leaves m_color unchanged.
            m_color = (int)Long.parseLong(m_colorText.getText().toString(), 16);
            m_colorPickerView.setColor(m_color);
            m_colorPanel.setColor(m_color);
        }
        catch(NumberFormatException e) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // When the color text looses focus, validate the entered data.
        if(v == m_colorText && !hasFocus) {
            try {
                // On focus loss, text that does not parse is reset to the hex of the last colour
                // that did.
                Long.parseLong(m_colorText.getText().toString(), 16);
            }
            catch(NumberFormatException e) {
                m_colorText.setText(Integer.toHexString(m_color));
            }
        }
    }
}
