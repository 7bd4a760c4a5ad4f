/*
 * Holds fixed integer sizes for the floating action button: plus-icon size and stroke, shadow
 * offset and radius, mini and normal button sizes, stroke width, label margin, icon size and
 * action spacing.
 */
package com.getbase.floatingactionbutton;

public class Dimens {
    public static final int fab_plus_icon_size = 14;
    public static final int fab_plus_icon_stroke = 2;
    public static final int fab_shadow_offset = 3;
    public static final int fab_shadow_radius = 9;
    public static final int fab_size_mini = 40;
    public static final int fab_size_normal = 56;
    public static final int fab_stroke_width = 1;
    public static final int fab_labels_margin = 8;
    public static final int fab_icon_size = 24;
    public static final int fab_actions_spacing = 16;

}
