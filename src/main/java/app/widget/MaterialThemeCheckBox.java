package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.f_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.i_2;

import colors.ThemeColors;
import overlay.ThemeOverlayWrapper;
import styling.StyledResources;
import theme.AttrIds;
import theme.StyleIds;
import theme.StyleableIds;

public class MaterialThemeCheckBox extends f_2 {
    private static final int defStyleRes;
    private static final int[][] tintStates;
    private ColorStateList materialTintList;
    private boolean useThemeColors;

    static {
        // Default style used when neither the XML attributes nor the theme attribute supply one.
        defStyleRes = StyleIds.checkBoxStyle;
        // Row i pairs with colors[i] in getMaterialThemeColorsTintList, so states and colors must
        // change together.
        tintStates = new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, AttrIds.checkBoxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The theme overlay is wrapped in before the superclass sees the context, so everything
        // below resolves against the overlaid theme.
        super(ThemeOverlayWrapper.wrap(context, attributeSet, defStyleAttr, defStyleRes), attributeSet, defStyleAttr);
        // Re-read from the view so the styled attributes come from the wrapped context, not the
        // caller's one.
        context = this.getContext();
        TypedArray styledAttributes = i_2.h(context, attributeSet, StyleableIds.checkBox, defStyleAttr, defStyleRes);
        if (styledAttributes.hasValue(StyleableIds.checkBoxButtonTint)) {
            c_2.c(this, StyledResources.getColorStateList(context, styledAttributes, StyleableIds.checkBoxButtonTint));
        }
        // Defaults to false, and the flag only takes effect on attach, not here.
        this.useThemeColors = styledAttributes.getBoolean(StyleableIds.checkBoxUseMaterialThemeColors, false);
        styledAttributes.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so a later theme change isn't reflected until materialTintList is
        // cleared.
        if (this.materialTintList == null) {
            int[][] states = tintStates;
            int[] colors = new int[states.length];
            int activatedColor = ThemeColors.resolveColor(this, AttrIds.activatedColor);
            int surfaceColor = ThemeColors.resolveColor(this, AttrIds.surfaceColor);
            int onSurfaceColor = ThemeColors.resolveColor(this, AttrIds.onSurfaceColor);
            // Checked and enabled is the full activated color; enabled and unchecked is on-surface
            // at 0.54 over surface; both disabled states use 0.38.
            colors[0] = ThemeColors.layer(surfaceColor, activatedColor, 1.0f);
            colors[1] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.54f);
            colors[2] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            colors[3] = ThemeColors.layer(surfaceColor, onSurfaceColor, 0.38f);
            this.materialTintList = new ColorStateList(states, colors);
        }
        return this.materialTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Theme colors are applied here only when the flag is set and c_2.b(this) returns null;
        // otherwise the current state is kept.
        if (this.useThemeColors && c_2.b(this) == null) {
            this.setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useThemeColors = useThemeColors;
        // Passing false hands null to c_2.c, the same call that applied the buttonTint attribute.
        ColorStateList colorStateList = useThemeColors ? this.getMaterialThemeColorsTintList() : null;
        c_2.c(this, colorStateList);
    }
}
