package net.i2p.android.ext.floatingactionbutton;

/**
 * Resource wrapper class
 *
 */

public final class R {

    public static final class anim {
        public static final int floating_action_button_hide = 2131034141;
        public static final int floating_action_button_show = 2131034142;
        public static final int floating_action_left_right_anim = 2131034143;
        public static final int floating_action_right_left_anim = 2131034144;
        public static final int floating_action_scale_down_anim = 2131034145;
        public static final int floating_action_scale_up_anim = 2131034146;
        public static final int hide_fab_icon_transition_step = 2131034148;
    }

    public static final class attr {
        public static final int fab_addButtonColorNormal = 2130772282;
        public static final int fab_addButtonColorPressed = 2130772281;
        public static final int fab_addButtonPlusIconColor = 2130772284;
        public static final int fab_addButtonSize = 2130772283;
        public static final int fab_addButtonStrokeVisible = 2130772285;
        public static final int fab_colorDisabled = 2130772274;
        public static final int fab_colorNormal = 2130772275;
        public static final int fab_colorPressed = 2130772273;
        public static final int fab_custom_icon = 2130772286;
        public static final int fab_expandDirection = 2130772289;
        public static final int fab_hideAnimationType = 2130772291;
        public static final int fab_icon = 2130772276;
        public static final int fab_labelStyle = 2130772287;
        public static final int fab_labelsPosition = 2130772288;
        public static final int fab_plusIconColor = 2130772048;
        public static final int fab_showAnimationType = 2130772290;
        public static final int fab_size = 2130772277;
        public static final int fab_stroke_visible = 2130772279;
        public static final int fab_title = 2130772278;
    }

    public static final class color {
        public static final int default_disabled = 2131623936;
        public static final int default_normal = 2131623937;
        public static final int default_pressed = 2131623938;
    }

    public static final class dimen {
        public static final int fab_actions_spacing = 2131427685;
        public static final int fab_icon_size = 2131427686;
        public static final int fab_labels_margin = 2131427687;
        public static final int fab_plus_icon_size = 2131427688;
        public static final int fab_plus_icon_stroke = 2131427689;
        public static final int fab_shadow_offset = 2131427690;
        public static final int fab_shadow_radius = 2131427691;
        public static final int fab_size_mini = 2131427692;
        public static final int fab_size_normal = 2131427693;
        public static final int fab_stroke_width = 2131427694;
    }

    public static final class drawable {
        public static final int btn_sort_test = 2130837634;
        public static final int fab_bg_mini = 2130837747;
        public static final int fab_bg_normal = 2130837748;
    }

    public static final class id {
        public static final int bottomDown = 2131755092;
        public static final int bottomUp = 2131755088;
        public static final int down = 2131755087;
        public static final int fab_expand_menu_button = 2131755023;
        public static final int fab_label = 2131755024;
        public static final int left = 2131755067;
        public static final int leftToRight = 2131755089;
        public static final int mini = 2131755086;
        public static final int normal = 2131755043;
        public static final int right = 2131755068;
        public static final int rightToLeft = 2131755090;
        public static final int scaleDown = 2131755093;
        public static final int scaleUp = 2131755091;
        public static final int up = 2131755040;
    }

    public static final class styleable {
        public static final int[] AddFloatingActionButton = { 2130772048 };
        public static final int AddFloatingActionButton_fab_plusIconColor = 0;
        public static final int[] FloatingActionButton = { 2130772043, 
            2130772268, 2130772269, 2130772270, 
            2130772271, 2130772272, 2130772273, 
            2130772274, 2130772275, 2130772276, 
            2130772277, 2130772278, 2130772279, 
            2130772490, 2130772491 };
        public static final int FloatingActionButton_fab_colorDisabled = 7;
        public static final int FloatingActionButton_fab_colorNormal = 8;
        public static final int FloatingActionButton_fab_colorPressed = 6;
        public static final int FloatingActionButton_fab_icon = 9;
        public static final int FloatingActionButton_fab_size = 10;
        public static final int FloatingActionButton_fab_stroke_visible = 12;
        public static final int FloatingActionButton_fab_title = 11;
        public static final int[] FloatingActionsMenu = { 2130772281, 
            2130772282, 2130772283, 2130772284, 
            2130772285, 2130772286, 2130772287, 
            2130772288, 2130772289, 2130772290, 
            2130772291 };
        public static final int FloatingActionsMenu_fab_addButtonColorNormal = 1;
        public static final int FloatingActionsMenu_fab_addButtonColorPressed = 0;
        public static final int FloatingActionsMenu_fab_addButtonPlusIconColor = 3;
        public static final int FloatingActionsMenu_fab_addButtonSize = 2;
        public static final int FloatingActionsMenu_fab_addButtonStrokeVisible = 4;
        public static final int FloatingActionsMenu_fab_custom_icon = 5;
        public static final int FloatingActionsMenu_fab_expandDirection = 8;
        public static final int FloatingActionsMenu_fab_hideAnimationType = 10;
        public static final int FloatingActionsMenu_fab_labelStyle = 6;
        public static final int FloatingActionsMenu_fab_labelsPosition = 7;
        public static final int FloatingActionsMenu_fab_showAnimationType = 9;
    }

}
