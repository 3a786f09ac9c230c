package com.m2x.avatarview;

public final class R {
    public static final class string {
        public static final int app_name = 2131623986;
    }

    public static final class styleable {
        public static final int AvatarView_avtv_border_color = 0;
        public static final int AvatarView_avtv_border_overlay = 1;
        public static final int AvatarView_avtv_border_width = 2;
        public static final int AvatarView_avtv_fill_color = 3;
        public static final int AvatarView_avtv_fit_text_length = 4;
        public static final int AvatarView_avtv_random_fill_color = 5;
        public static final int AvatarView_avtv_text = 6;
        public static final int AvatarView_avtv_text_color = 7;
        public static final int AvatarView_avtv_text_size = 8;
        public static final int[] AvatarView = {R.attr.avtv_border_color, R.attr.avtv_border_overlay, R.attr.avtv_border_width, R.attr.avtv_fill_color, R.attr.avtv_fit_text_length,
                R.attr.avtv_random_fill_color, R.attr.avtv_text, R.attr.avtv_text_color, R.attr.avtv_text_size};
    }

    public static final class attr {
        public static final int avtv_border_color = 2130968632;
        public static final int avtv_border_overlay = 2130968633;
        public static final int avtv_border_width = 2130968634;
        public static final int avtv_fill_color = 2130968635;
        public static final int avtv_fit_text_length = 2130968636;
        public static final int avtv_random_fill_color = 2130968637;
        public static final int avtv_text = 2130968638;
        public static final int avtv_text_color = 2130968639;
        public static final int avtv_text_size = 2130968640;
    }
}
