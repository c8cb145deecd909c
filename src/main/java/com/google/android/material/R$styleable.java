/*
 * Holds integer arrays of attribute resource ids, one array per styleable name, for Android's
 * styled-attribute lookup. A view passes one array and reads each returned value by its position
 * in that array, so every index belongs to the id at that position. The class only holds these
 * constant tables and runs no logic.
 */
package com.google.android.material;

/**
 * Several arrays share ids. Both values in MaterialShape also appear in Chip, MaterialButton,
 * BottomSheetBehavior_Layout and TextInputLayout, and MaterialRadioButton's single id is also the
 * last entry of MaterialCheckBox.
 */
public final class R$styleable
{
    /**
     * Every array is in ascending numeric order. An edit must keep that order, and because values
     * are found by position, inserting an entry shifts the index of each later one.
     */
    public static final int[] AppBarLayout = {16842964, 16843919, 16844096, 2130968901, 2130968925, 2130969149,
            2130969150, 2130969456};
    public static final int[] AppBarLayout_Layout = {2130969147, 2130969148};
    public static final int[] Badge = {2130968649, 2130968660, 2130968662, 2130969029, 2130969194, 2130969268,
            2130969610};
    public static final int[] BottomSheetBehavior_Layout = {16843840, 2130968658, 2130968670, 2130968671, 2130968672,
            2130968673, 2130968675, 2130968676, 2130968677, 2130969410, 2130969413};
    public static final int[] Chip = {16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968724,
            2130968725, 2130968727, 2130968729, 2130968730, 2130968731, 2130968733, 2130968734, 2130968735, 2130968736,
            2130968737, 2130968738, 2130968739, 2130968744, 2130968745, 2130968746, 2130968748, 2130968752, 2130968753,
            2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968914, 2130969019, 2130969032, 2130969037,
            2130969361, 2130969410, 2130969413, 2130969419, 2130969539, 2130969542};
    public static final int[] ChipGroup = {2130968723, 2130968740, 2130968741, 2130968742, 2130969407, 2130969427,
            2130969429};
    /**
     * Both behavior layouts read the same first attribute; the extended button's array adds one
     * more id after it.
     */
    public static final int[] ExtendedFloatingActionButton_Behavior_Layout = {2130968668, 2130968669};
    public static final int[] FloatingActionButton_Behavior_Layout = {2130968668};
    public static final int[] FlowLayout = {2130969071, 2130969153};
    public static final int[] ForegroundLinearLayout = {16843017, 16843264, 2130969006};
    public static final int[] MaterialButton = {16843191, 16843192, 16843193, 16843194, 16843237, 2130968658,
            2130968659, 2130968821, 2130968901, 2130969031, 2130969033, 2130969034, 2130969035, 2130969038, 2130969039,
            2130969361, 2130969410, 2130969413, 2130969458, 2130969459};
    public static final int[] MaterialCalendar = {16843277, 2130968847, 2130968848, 2130968849, 2130968850, 2130969346,
            2130969632, 2130969633, 2130969634};
    public static final int[] MaterialCalendarItem = {16843191, 16843192, 16843193, 16843194, 2130969055, 2130969064,
            2130969065, 2130969072, 2130969073, 2130969077};
    public static final int[] MaterialCheckBox = {2130968709, 2130969603};
    public static final int[] MaterialRadioButton = {2130969603};
    public static final int[] MaterialShape = {2130969410, 2130969413};
    public static final int[] MaterialTextAppearance = {16844159, 2130969152};
    /**
     * This is MaterialTextAppearance with one id added at the front, so the same attribute sits at
     * index 0 there and at index 1 here.
     */
    public static final int[] MaterialTextView = {16842804, 16844159, 2130969152};
    public static final int[] ScrollingViewBehavior_Layout = {2130968674};
    public static final int[] ShapeAppearance = {2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968822,
            2130968823, 2130968824, 2130968825, 2130968826};
    public static final int[] SnackbarLayout = {16843039, 2130968611, 2130968633, 2130968655, 2130968658, 2130968659,
            2130968901, 2130969192};
    public static final int[] TabLayout = {2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488,
            2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969496, 2130969497, 2130969498,
            2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969507, 2130969508,
            2130969509};
    public static final int[] TextAppearance = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130968995, 2130969004, 2130969514, 2130969541};
    public static final int[] TextInputLayout = {16842766, 16842906, 16843088, 2130968684, 2130968685, 2130968686,
            2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968829,
            2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968906, 2130968907, 2130968908, 2130968909,
            2130968910, 2130968911, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968923,
            2130969015, 2130969016, 2130969017, 2130969018, 2130969023, 2130969024, 2130969025, 2130969026, 2130969293,
            2130969294, 2130969295, 2130969296, 2130969297, 2130969310, 2130969311, 2130969312, 2130969331, 2130969332,
            2130969333, 2130969410, 2130969413, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969467,
            2130969468, 2130969469};
    public static final int[] ThemeEnforcement = {16842804, 2130968912, 2130968913};


    /**
     * The private constructor keeps the class from being instantiated, so the arrays are reached
     * only through the class name.
     */
    private R$styleable() {}
}
