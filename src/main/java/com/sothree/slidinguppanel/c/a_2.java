/*
 * Holds int constants named after drawable items and has a private constructor, so it is never
 * instantiated. Fields given a constant at declaration are constant variables, which Java copies
 * into each place that reads them. The two shadow fields are assigned in the static initializer
 * instead, so other classes read them at run time, and that read initializes this class.
 */
package com.sothree.slidinguppanel.c;

public final class a_2
{                            
    public static final int above_shadow;
    public static final int below_shadow;
	public static final int notification_action_background = 0x7f0700ae;
	public static final int notification_bg = 0x7f0700af;
	public static final int notification_bg_low = 0x7f0700b0;
	public static final int notification_bg_low_normal = 0x7f0700b1;
	public static final int notification_bg_low_pressed = 0x7f0700b2;
	public static final int notification_bg_normal = 0x7f0700b3;
	public static final int notification_bg_normal_pressed = 0x7f0700b4;
	public static final int notification_icon_background = 0x7f0700b5;
	public static final int notification_template_icon_bg = 0x7f0700b6;
	public static final int notification_template_icon_low_bg = 0x7f0700b7;
	public static final int notification_tile_bg = 0x7f0700b8;
	public static final int notify_panel_notification_icon_bg = 0x7f0700b9;

	static {
		// Values set here are read at run time, so changing them reaches reading classes without
		// rebuilding those classes.
		above_shadow = 0x7f07005d;
		below_shadow = 0x7f070064;
	}

	// Suppresses default constructor, ensuring non-instantiability
    private a_2() {}          
}
