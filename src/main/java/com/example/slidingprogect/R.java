package com.example.slidingprogect;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int pull_in_left=0x7f040000;
        public static final int pull_in_right=0x7f040001;
        public static final int push_down_in=0x7f040002;
        public static final int push_down_out=0x7f040003;
        public static final int push_out_left=0x7f040004;
        public static final int push_out_right=0x7f040005;
        public static final int push_up_in=0x7f040006;
        public static final int push_up_out=0x7f040007;
    }
    public static final class dimen {
        /** Default screen margins, per the Android Design guidelines.
    
    	Example customization of dimensions originally defined in res/values/dimens.xml
    	(such as screen margins) for screens with more than 820dp of available width. This
    	would include 7" and 10" devices in landscape (~960dp and ~1280dp respectively).
    */
        public static final int activity_horizontal_margin=0x7f0a0013;
        public static final int activity_vertical_margin=0x7f0a0014;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02003f;
    }
    public static final class string {
        public static final int action_settings=0x7f0700b4;
        public static final int app_name=0x7f070022;
        public static final int hello_world=0x7f0700b5;
    }
    public static final class style {
        /**
        Base application theme, dependent on API level. This theme is replaced
        by AppBaseTheme from res/values-vXX/styles.xml on newer devices.
    	
        	Theme customizations available in newer API levels can go in
        	res/values-vXX/styles.xml, while customizations related to
        	backward-compatibility can go here.
    	
        	Base application theme for API 11+. This theme completely replaces
        	AppBaseTheme from res/values/styles.xml on API 11+ devices.
    
        	API 14 theme customizations can go here.
        */
        public static final int AppBaseTheme=0x7f080015;
        public static final int AppTheme=0x7f080016;
    }
}
