package com.amazon.identity.auth.device.MAPClientLib;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int delay_fade_anim = 2130771998;

        private anim() {
        }
    }

    public static final class id {
        public static final int apimageview = 2131361919;
        public static final int apparentlayout = 2131361920;
        public static final int approgressbar = 2131361921;
        public static final int apspinner_progressbar = 2131361922;
        public static final int apwebview = 2131361923;
        public static final int authchallengehandleactivitywebview = 2131361930;
        public static final int enrollwebview = 2131362050;
        public static final int signupandenrollwebview = 2131362337;
        public static final int updatephonenumberwebview = 2131362436;
        public static final int updatepinpreferencewebview = 2131362437;
        public static final int updatepinwebview = 2131362438;

        private id() {
        }
    }

    public static final class integer {
        public static final int config_maskLocaleOrientationKeyboardKeyboardHiddenLayoutDirectionScreenSize = 2131427333;

        private integer() {
        }
    }

    public static final class layout {
        public static final int apwebviewlayout = 2131558430;
        public static final int authchallengehandleactivitylayout = 2131558431;
        public static final int enrollwebviewlayout = 2131558453;
        public static final int getauthenticatorresultsactivitylayout = 2131558458;
        public static final int signupandenrollwebviewlayout = 2131558536;
        public static final int updatephonenumberwebviewlayout = 2131558553;
        public static final int updatepinpreferencewebviewlayout = 2131558554;
        public static final int updatepinwebviewlayout = 2131558555;

        private layout() {
        }
    }

    public static final class style {
        public static final int TransparentActivityTheme = 2131886662;

        private style() {
        }
    }
}
