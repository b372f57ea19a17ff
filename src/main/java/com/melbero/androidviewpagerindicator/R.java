package com.melbero.androidviewpagerindicator;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int color=0x7f010001;
        public static final int radius=0x7f010000;
    }
    public static final class styleable {
        public static final int[] ViewPagerIndicator = {
            0x7f010000, 0x7f010001
        };
        public static final int ViewPagerIndicator_color = 1;
        public static final int ViewPagerIndicator_radius = 0;
    }
}
