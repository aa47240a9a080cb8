/*
 * Edits one geographic coordinate as a signed float stored in preferences as a string, while the
 * user only types its magnitude. getText hands the dialog the absolute value, and
 * callChangeListener clamps the typed number, restores the sign of the stored value or of the
 * default resource, and persists it itself. onBindViewHolder shows the magnitude as summary and a
 * hemisphere label in the widget frame; when enabled, tapping the label negates the coordinate
 * through onHemisphereViewClicked and applyCoordinate. Each path reads the signed base text
 * through getCoordinate.
 */
package dev.raltelio.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import java.util.Locale;

import com.alrovik.moon.pro.android.R;

import dev.raltelio.Utils;

public class CoordinatePreference extends EditTextPreference
{
    private static final Utils.AppSettings debugFlags = Utils.settings;
    /**
     * Formats with geo.Coordinates.decimals digits after the point; used for the summary, getText
     * and the stored text.
     */
    public static final String coordinateFormat = "%1." + geo.Coordinates.decimals + "f";
    private Resources resources;
    /**
     * 0 selects north/south labels and a maximum of 90, any other value east/west and 180. It
     * stays 0 when no AttributeSet is given.
     */
    public int axis;
    public CoordinatePreference(Context c)
    {
        super(c);
        initAttributes(c, null);
    }
    public CoordinatePreference(Context c, AttributeSet a)
    {
        super(c, a);
        initAttributes(c, a);
    }
    public CoordinatePreference(Context c, AttributeSet a, int d)
    {
        super(c, a, d);
        initAttributes(c, a);
    }
    public CoordinatePreference(Context c, AttributeSet a, int d, int s)
    {
        super(c, a, d, s);
        initAttributes(c, a);
    }

    private void initAttributes(Context c, AttributeSet a)
    {
        resources = c.getResources();

        setDialogMessage(R.string.coordinate_dialog_text);

        if(a != null)
        {
            TypedArray typedar = c.obtainStyledAttributes(a, R.styleable.CoordinatePreference, 0, 0);

            axis = typedar.getInteger(R.styleable.CoordinatePreference_axis, 0);

            typedar.recycle();
        }
        setOnBindEditTextListener(CoordinatePreference::configureEditText);
    }

    /**
     * The input type lacks the signed flag, so no minus sign is offered and the sign comes only
     * from the hemisphere. Selecting all lets the first keystroke replace the old magnitude.
     */
    private static void configureEditText(EditText editText)
    {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL);

        editText.selectAll();
    }

    /**
     * Negates the current coordinate and asks only the base change listener, skipping this class's
     * clamping override; on approval applyCoordinate writes the text and triggers a redraw.
     */
    private void onHemisphereViewClicked(View view)
    {
        if(debugFlags.debug)
            Log.d("CoordinatePreference", "hemisphereView.onClicked");

        float coordinate = -getCoordinate();

        if(super.callChangeListener(Float.toString(coordinate)))
            applyCoordinate(coordinate);
    }

    /**
     * persistCoordinate stores strings, so the base float read throws ClassCastException; the
     * stored string is parsed instead, e.g. "-33.5" gives -33.5f, and the given default is kept if
     * parsing fails.
     */
    @Override
    protected float getPersistedFloat(float defaultReturnValue)
    {
        try
        {
            return super.getPersistedFloat(defaultReturnValue);
        }
        catch (ClassCastException e)
        {
            // The value is stored as a String, so read it as one and parse it.

            String old = getPersistedString(Float.toString(defaultReturnValue));

            try {
                defaultReturnValue = Float.parseFloat(old);

            } catch (Exception ee) {
                // keep default if was unparseable
            }
        }
        return defaultReturnValue;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        if(debugFlags.debug)
            Log.v("CoordinatePreference", "onBindViewHolder");

        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        float coordinate = getCoordinate();
        boolean hasCoordinate = ! Float.isNaN(coordinate);
        boolean animate = false;

        if(hasCoordinate)
        {
            summaryView.setText(String.format(coordinateFormat, Math.abs(coordinate)));
            summaryView.setVisibility(View.VISIBLE);
            // The two-label, clickable form is used only when a coordinate exists and the
            // preference is enabled.
            animate = isEnabled();
        }
        else	// has no summary.
            summaryView.setVisibility(View.GONE);	//...so hide the Preference's allocation of it.


        TextView textView = new TextView(getContext());
        SpannableStringBuilder spanText = new SpannableStringBuilder();

        // Without animate only the label matching the sign is shown, so a zero or NaN coordinate
        // gives an empty label.
        if(coordinate > 0 | animate)
        {
            if(axis == 0)
                spanText.append(resources.getString(R.string.north));
            else
                spanText.append(resources.getString(R.string.east));
        }
        if(animate)
        {
            // At exactly 0 neither label gets the active style, since this needs > 0 and the
            // second needs < 0.
            spanText.setSpan (new TextAppearanceSpan(getContext(), coordinate > 0?
                            R.style.HemisphereActive : R.style.HemisphereInactive),
                    0, spanText.length(), 0);
            spanText.append(" | ");
        }

        // Marks where the second label starts, so its span does not cover the first label or the
        // separator.
        int cursorPos = spanText.length();

        if(animate | coordinate < 0)
        {
            if(axis == 0)
                spanText.append(resources.getString(R.string.south));
            else
                spanText.append(resources.getString(R.string.west));
        }
        if(animate)
        {
            spanText.setSpan(new TextAppearanceSpan(getContext(), coordinate >= 0?
                    R.style.HemisphereInactive : R.style.HemisphereActive), cursorPos, spanText.length(), 0);

            textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            textView.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.hemisphere_bottom_padding));
        }
        else
        {
            spanText.setSpan(new TextAppearanceSpan(getContext(), R.style.HemisphereInactive), 0, spanText.length(), 0);

            textView.setGravity(Gravity.BOTTOM | Gravity.END);

            textView.setPadding(resources.getDimensionPixelSize(R.dimen.hemisphere_side_padding),
                    0, resources.getDimensionPixelSize(R.dimen.hemisphere_side_padding),
                    resources.getDimensionPixelSize(R.dimen.hemisphere_bottom_padding));
        }

        textView.setText(spanText);
        if(animate)
            textView.setOnClickListener(this::onHemisphereViewClicked);
        else
            textView.setOnClickListener(null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.hemisphere_width),
                ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout shapeWidget = (LinearLayout) holder.findViewById(android.R.id.widget_frame);

        // Holders are reused across binds, so the previous label is removed before the new one is
        // added.
        shapeWidget.removeAllViews();

        shapeWidget.addView(textView, layoutParams);
        shapeWidget.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the magnitude typed in the dialog. For axis 0 with -33.5 stored, input "120" is
     * clamped to 90 and, as the stored value is negative, -90.0 is offered. With 0 stored, the
     * sign of the default resource decides. Unparseable input shows a toast and re-persists the
     * stored value.
     */
    @Override
    public boolean callChangeListener(Object NewValue_)
    {
        if(debugFlags.debug)
            Log.d("CoordinatePreference", "callChangeListener " + NewValue_);
        String newValue = (String) NewValue_;
        float coordinate;

        try {
            coordinate = Float.valueOf(newValue);

            if(axis == 0)
                coordinate = Math.min(90, coordinate);
            else
                coordinate = Math.min(180, coordinate);

            // keep the hemisphere of the stored coordinate, or of the default one
            float x = getPersistedFloat(0);

            if(x == 0)
                x = axis == 0 ? resources.getInteger(R.integer.default_latitude) :
                                resources.getInteger(R.integer.default_longitude);
            if(x < 0)
                coordinate *= -1;

            newValue = Float.toString(coordinate);
        }
        catch(Exception ignored)
        {
            coordinate = getPersistedFloat(0);
            Utils.makeToast(getContext(), R.string.invalid_coordinate, Toast.LENGTH_LONG).show();
        }

        // Returning false keeps the base class from storing the unsigned dialog text.
        if(super.callChangeListener(newValue) && isPersistent())
        {
            persistCoordinate(coordinate);
        }

        // the value is persisted here, not by the base class
        return false;
    }

    /**
     * Gives the dialog the unsigned magnitude, or null without a coordinate; the signed value
     * stays in the base text that getCoordinate reads.
     */
    @Override
    public String getText()
    {
        float coordinate = getCoordinate();

        return Float.isNaN(coordinate)?
                null : String.format(coordinateFormat, Math.abs(coordinate));
    }

    /**
     * The supplied default is ignored; Locale.US gives a decimal point that Float.parseFloat in
     * getCoordinate accepts.
     */
    @Override
    public void onSetInitialValue(Object text)
    {
        super.onSetInitialValue(String.format(Locale.US, coordinateFormat, getPersistedFloat(0)));
    }

    public float getCoordinate()
    {
        float coordinate;

        try
        {
            coordinate = Float.parseFloat(super.getText());
        }
        catch (Exception e)
        {
            coordinate = Float.NaN;
        }

        return coordinate;
    }

    protected boolean persistCoordinate(float coordinate)
    {
        return persistString(Float.toString(coordinate));
    }

    public void setCoordinate(double coordinate)
    {
        applyCoordinate((float) coordinate);
    }

    /**
     * Equal values are skipped; NaN never compares equal, so it always writes. notifyChanged
     * rebinds, redrawing summary and label.
     */
    public void applyCoordinate(float coordinate)
    {
        if(coordinate != getCoordinate())
        {
            setText(String.format (Locale.US, coordinateFormat, coordinate));
		    notifyChanged();
        }
    }
}
