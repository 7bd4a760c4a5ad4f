package org.melravio.plugins.control;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.widget.LinearLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.List;

import org.melravio.plugins.CallbackHandler;

/**
 * Floating actions menu whose main button can show a FontAwesome icon. Its open and close events
 * are forwarded to callbacks.
 */
public class UIXFloatingActionsMenu extends FloatingActionsMenu
	implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener
{
	private static final String TAG = "UIXFloatingActionsMenu";

	private static final float COLLAPSED_ROTATION = 0f;
	/**
	 * The main icon is rotated 135 degrees when expanded and 0 when collapsed.
	 */
	private static final float EXPANDED_ROTATION = 135f;

	private FloatingActionsMenu.RotatingDrawable m_rotatingDrawable;
	private UIXFloatingActionButton m_mainButton;

	private CallbackHandler m_onOpenedCallback;
	private CallbackHandler m_onClosedCallback;

	public UIXFloatingActionsMenu(Context context)
	{
		super(context);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		setLayoutParams(lp);

		setOnFloatingActionsMenuUpdateListener(this);
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		if (state instanceof SavedState)
		{
			super.onRestoreInstanceState(state);

			// Once the super state has restored the expanded flag, the icon rotation is set to
			// match it.
			if (m_rotatingDrawable != null)
			{
				m_rotatingDrawable.setRotation(isExpanded() ? EXPANDED_ROTATION : COLLAPSED_ROTATION);
			}
		}
		else
		{
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Sets addition options that modify the behaviour of this instance.
	 *
	 * @param options Array of possible options <code>up</code>, <code>down</code>, <code>left</code>, <code>right</code>.
	 */
	public void setOptions(final List<String> options)
	{
		// Several directions may be given and the last matching check wins, giving right over left
		// over down over up. For labels, right beats left. "autoclose" can only enable auto-close,
		// never disable it.
		if (options.indexOf("up") != -1)
		{
			setExpandDirection(EXPAND_UP);
		}

		if (options.indexOf("down") != -1)
		{
			setExpandDirection(EXPAND_DOWN);
		}

		if (options.indexOf("left") != -1)
		{
			setExpandDirection(EXPAND_LEFT);
		}

		if (options.indexOf("right") != -1)
		{
			setExpandDirection(EXPAND_RIGHT);
		}

		if (options.indexOf("labelsleft") != -1)
		{
			setLabelPosition(LABELS_ON_LEFT_SIDE);
		}

		if (options.indexOf("labelsright") != -1)
		{
			setLabelPosition(LABELS_ON_RIGHT_SIDE);
		}

		if (options.indexOf("autoclose") != -1)
		{
			setAutoClose(true);
		}
	}

	/**
	 * Set the icon to display within the button.
	 *
	 * @param icon Icon text, may contain FontAwesome codes such as <code>[fa-name]</code>.
	 */
	public void setIcon(final String icon)
	{
		Log.d(TAG, "seIcon " + icon);

		// Each call builds a new main button and replaces the old one, so colours set earlier are
		// lost. Call setIcon before setIconColor or setButtonColors.
		m_mainButton = new UIXFloatingActionButton(getContext());
		m_mainButton.setIcon(icon);

		setMainButton(m_mainButton);
	}

	@Override
	public void addButton(final FloatingActionButton button)
	{
		// Every added button gets the menu's default layout params, replacing any it already had,
		// such as the LinearLayout params set in its constructor.
		final LayoutParams layout = generateDefaultLayoutParams();
		button.setLayoutParams(layout);

		super.addButton(button);
	}

	public void setIconColor(final int col)
	{
		// Before setIcon there is no main button, so this call does nothing.
		if (m_mainButton != null)
		{
			m_mainButton.setIconColor(col);
		}
	}

	/**
	 * Sets the colours of the main menu button.
	 */
	public void setButtonColors(final int normal, final int pressed, final int disabled)
	{
		if (m_mainButton != null)
		{
			m_mainButton.setColorNormal(normal);
			m_mainButton.setColorPressed(pressed);
			m_mainButton.setColorDisabled(disabled);
		}
	}

	/**
	 * Sets function to be called when menu is opened.
	 *
	 * @param callback A function to call when this menu opened.
	 */
	public void setOnOpenedCallback(final CallbackHandler callback)
	{
		m_onOpenedCallback = callback;
	}

	/**
	 * Sets function to be called when menu is closed.
	 *
	 * @param callback A function to call when this menu is closed.
	 */
	public void setOnClosedCallback(final CallbackHandler callback)
	{
		m_onClosedCallback = callback;
	}

	/* OnFloatingActionsMenuUpdateListener implementation */

	@Override
	public void onMenuExpanded()
	{
		if (m_onOpenedCallback != null)
		{
			m_onOpenedCallback.call();
		}
	}

	@Override
	public void onMenuCollapsed()
	{
		if (m_onClosedCallback != null)
		{
			m_onClosedCallback.call();
		}
	}

}
