package com.renbevex.smarttagsample;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02003f;
    }
    public static final class id {
        public static final int backButton=0x7f0b008d;
        public static final int clearButton=0x7f0b008e;
        public static final int helpTextView=0x7f0b0090;
        public static final int linearLayout1=0x7f0b008c;

		public static final int userTextEdit=0x7f0b008f;
        public static final int scrollView1=0x7f0b00ad;
        public static final int textView1=0x7f0b0070;
        public static final int textView2=0x7f0b0074;
        public static final int textView3=0x7f0b00a0;
    }
    public static final class layout {
        public static final int camera=0x7f030003;

		public static final int edittext=0x7f030014;
        public static final int main=0x7f03001d;
    }
    public static final class string {
        public static final int app_name=0x7f070022;
        public static final int backPrompt=0x7f07002a;
        public static final int cameraImagePrompt=0x7f07002e;
        public static final int clearDisplayPrompt=0x7f07003a;
        public static final int clearPrompt=0x7f07002c;
        public static final int drawTextPrompt=0x7f070026;
        public static final int layoutNoPrompt=0x7f070030;

		public static final int layoutSelectionPrompt=0x7f070031;
        public static final int msgCannotStart=0x7f070025;
        public static final int msgCaution1=0x7f070037;
        public static final int msgDone=0x7f070028;
        public static final int msgIoError=0x7f070029;
        public static final int msgLineLimit=0x7f07002b;

		public static final int msgNfcDisabled=0x7f070034;
        public static final int msgProcessing=0x7f070027;
        public static final int msgTapToSnap=0x7f070032;
        public static final int msgTouchToEdit=0x7f07002d;

		public static final int openUrlPrompt=0x7f070036;
        public static final int saveLayoutPrompt=0x7f07002f;
        public static final int savePrompt=0x7f070033;

		public static final int scanTagPrompt=0x7f070023;
        public static final int showStatusPrompt=0x7f070039;
        public static final int showStatusPrompt27=0x7f07003b;
        public static final int showStatusPrompt29=0x7f07003c;
        public static final int showUserImagePrompt=0x7f070024;
        public static final int urlPrompt=0x7f070038;
        public static final int writeDataPrompt=0x7f070035;
    }
}
