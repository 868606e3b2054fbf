/*
 * AppCompat checkbox with Material theming. Its context is wrapped in the Material theme overlay,
 * an explicit buttonTint attribute is applied at construction, and the useMaterialThemeColors
 * attribute sets a flag. When the view is attached with that flag on and no tint set, it builds a
 * tint list from the theme's activated, surface and on-surface colors for the four enabled/checked
 * combinations, caches it and applies it. setUseMaterialThemeColors switches between that list and
 * no tint.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {
    /**
     * Used both for the theme overlay and for reading attributes, so both draw on the same
     * Material checkbox style.
     */
    private static final int defStyleRes;
    /**
     * Four state sets, matched in order against the view's state. A minus sign means the state
     * must be absent, so index 0 is enabled and checked and index 3 is disabled and unchecked.
     */
    private static final int[][] tintStates;
    /**
     * Built lazily on first use and then reused; nothing rebuilds it later.
     */
    private ColorStateList materialTintList;
    private boolean useThemeColors;

    static {
        defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
        tintStates = new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.checkboxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The overlay wraps the context before super runs, so the view is built with it. The
        // context is then re-read from getContext so the attribute lookups below see the wrapped
        // theme.
        super(MaterialThemeOverlay.wrap(context, attributeSet, defStyleAttr, defStyleRes), attributeSet, defStyleAttr);
        context = this.getContext();
        TypedArray styledAttributes = ThemeEnforcement.obtainStyledAttributes(context, attributeSet, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
        // An explicit buttonTint takes priority: once set, onAttachedToWindow sees a non-null tint
        // and leaves it in place.
        if (styledAttributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, styledAttributes, R.styleable.MaterialCheckBox_buttonTint));
        }
        // Only recorded here; the theme tint itself is applied later, in onAttachedToWindow.
        this.useThemeColors = styledAttributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        // TypedArrays are pooled and must be recycled once they have been read.
        styledAttributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.materialTintList == null) {
            int[][] states = tintStates;
            int[] colors = new int[states.length];
            int activatedColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int surfaceColor = MaterialColors.getColor(this, R.attr.colorSurface);
            int onSurfaceColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
            // Enabled and checked uses the activated color at full opacity over surface. Enabled
            // and unchecked blends on-surface at 54% over surface, and both disabled states use
            // 38%.
            colors[0] = MaterialColors.layer(surfaceColor, activatedColor, 1.0f);
            colors[1] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.54f);
            colors[2] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            colors[3] = MaterialColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            this.materialTintList = new ColorStateList(states, colors);
        }
        return this.materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied here only when the flag is set and no button tint is set;
        // otherwise the current state is kept.
        if (this.useThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            this.setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useThemeColors = useThemeColors;
        // Passing false hands null to setButtonTintList, which also set the buttonTint attribute.
        ColorStateList colorStateList = useThemeColors ? this.getMaterialThemeColorsTintList() : null;
        CompoundButtonCompat.setButtonTintList(this, colorStateList);
    }
}
