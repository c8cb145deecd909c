package com.amazon.firecard.template;

/**
 * Template ID list
 */
public final class TemplateIds {

    /**
     * Holds only static constants, so the private constructor keeps anyone from creating an
     * instance.
     */
    private TemplateIds() { }

    /**
     * Template code to identify the Template1 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_1 = 1;

    /**
     * Template code to identify the Template2 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_2 = 2;

    /**
     * Template code to identify the Template3 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_3 = 3;

    /**
     * Template code to identify the Template4 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_4 = 4;

    /**
     * Template code to identify the Template5 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_5 = 5;

    /**
     * Template code to identify the Template6 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_6 = 6;

    /**
     * Template code to identify the Template7 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_7 = 7;

    /**
     * Template code to identify the Template8 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_8 = 8;

    /**
     * Template code to identify the Template9 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_9 = 9;

    /**
     * Template code to identify the Template10 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_10 = 10;

    /**
     * Template code to identify the Template11 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_11 = 11;

    /**
     * Template code to identify the Template12 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_12 = 12;

    /**
     * Template code to identify the Template13 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_13 = 13;

    /**
     * Template code to identify the Template14 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_14 = 14;

    /**
     * Template code to identify the Template15 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_15 = 15;

    /**
     * Template code to identify the Template16 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_16 = 16;

    /**
     * Template code to identify the Template17 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_17 = 17;

    /**
     * Template code to identify the Template18 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_18 = 18;

    /**
     * Template code to identify the Template19 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_19 = 19;

    /**
     * Template code to identify the Template20 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_20 = 20;

    /**
     * Template code to identify the Template21 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_21 = 21;

    /**
     * Template code to identify the Template22 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_22 = 22;

    /**
     * Template code to identify the Template23 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_23 = 23;

    /**
     * Template code to identify the Template24 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_24 = 24;

    /**
     * Template code to identify the Template25 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_25 = 25;

    /**
     * Template code to identify the Template26 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_26 = 26;

    /**
     * Template code to identify the Template27 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_27 = 27;

    /**
     * Template code to identify the Template28 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_28 = 28;

    /**
     * Template code to identify the Template29 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_29 = 29;

    /**
     * Template code to identify the Template30 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_30 = 30;

    /**
     * Template code to identify the Template31 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_31 = 31;

    /**
     * Template code to identify the Template32 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_32 = 32;

    /**
     * Template code to identify the Template33 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_33 = 33;

    /**
     * Template code to identify the Template34 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_34 = 34;

    /**
     * Template code to identify the Template35 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_35 = 35;

    /**
     * Template code to identify the Template36 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_36 = 36;

    /**
     * Template code to identify the Template37 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_37 = 37;

    /**
     * Template code to identify the Template38 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_38 = 38;

    /**
     * Template code to identify the Template39 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_39 = 39;

    /**
     * Template code to identify the Template40 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_40 = 40;

    /**
     * Template code to identify the Template41 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_41 = 41;

    /**
     * Template code to identify the Template42 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_42 = 42;

    /**
     * Template code to identify the Template43 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_43 = 43;

    /**
     * Template code to identify the Template44 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_44 = 44;

    /**
     * Template code to identify the Template45 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_45 = 45;

    /**
     * Template code to identify the Template46 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_46 = 46;

    /**
     * Template code to identify the Template47 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_47 = 47;

    /**
     * Template code to identify the Template48 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_48 = 48;

    /**
     * Template code to identify the Template49 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_49 = 49;

    /**
     * Template code to identify the Template50 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_50_RECT = 50;

    /**
     * Template code to identify the Template50 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_50_SQUARE = 71;

    /**
     * Template code to identify the Template51 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_51 = 51;

    /**
     * Template code to identify the Template52 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_52 = 52;

    /**
     * Template code to identify the Template53 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_53 = 53;

    /**
     * Template code to identify the Template54 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_54 = 54;

    /**
     * Template code to identify the Template55 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_55 = 55;

    /**
     * Template code to identify the Template56 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_56 = 56;

    /**
     * Template code to identify the Template57 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_57 = 57;

    /**
     * Template code to identify the Template58 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_58 = 58;

    /**
     * Template code to identify the Template59 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_59 = 59;

    /**
     * Template code to identify the Template60 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_60 = 60;

    /**
     * Template code to identify the Template61 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_61 = 61;

    /**
     * Template code to identify the Template62 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_62 = 62;

    /**
     * Template code to identify the Template63 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_63 = 63;

    /**
     * Template code to identify the Template64 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_64 = 64;

    /**
     * Template code to identify the Template65 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_65 = 65;

    /**
     * Template code to identify the Template66 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_66 = 66;

    /**
     * Template code to identify the Template67 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_67 = 67;

    /**
     * Template code to identify the Template68 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_68 = 68;

    /**
     * Template code to identify the Template69 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_69 = 69;

    /**
     * Template code to identify the Template70 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_70 = 70;

    /**
     * Template code to identify the Template71 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_71 = 771;

    /**
     * Template code to identify the Template72 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_72 = 72;

    /**
     * Template code to identify the Template73 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_73 = 73;

    /**
     * Template code to identify the Template74 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_74 = 74;

    /**
     * Template code to identify the Template75 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_75 = 75;

    /**
     * Template code to identify the Template76 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_76 = 76;

    /**
     * Template code to identify the Template77 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_77 = 77;

    /**
     * Template code to identify the Template78 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_78 = 78;

    /**
     * Template code to identify the Template79 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_79 = 79;

    /**
     * Template code to identify the Template80 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_80 = 80;

    /**
     * Template code to identify the Template81 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_81 = 81;

    /**
     * Template code to identify the Template82 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_82 = 82;

    /**
     * Template code to identify the Template83 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_83 = 83;

    /**
     * Template code to identify the Template84 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_84 = 84;

    /**
     * Template code to identify the Template85 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_85 = 85;

    /**
     * Template code to identify the Template86 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_86 = 86;

    /**
     * Template code to identify the Template87 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_87 = 87;

    /**
     * Template code to identify the Template88 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_88 = 88;

    /**
     * Template code to identify the Template89 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_89 = 89;

    /**
     * Template code to identify the Template90 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_90 = 90;

    /**
     * Template code to identify the Template91 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_91 = 91;

    /**
     * Template code to identify the Template92 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_92 = 92;

    /**
     * Template code to identify the Template93 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_93 = 93;

    /**
     * Template code to identify the Template94 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_94 = 94;

    /**
     * Template code to identify the Template95 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_95 = 95;

    /**
     * Template code to identify the Template96 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_96 = 96;

    /**
     * Template code to identify the Template97 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_97 = 97;

    /**
     * Template code to identify the Template98 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_98 = 98;

    /**
     * Template code to identify the Template99 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_99 = 99;

    /**
     * Template code to identify the Template101 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_101 = 101;

    /**
     * Template code to identify the Template102 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_102 = 102;

    /**
     * Template code to identify the Template103 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_103 = 103;

    /**
     * Template code to identify the Template104 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_104 = 104;

    /**
     * Template code to identify the Template105 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_105 = 105;

    /**
     * Template code to identify the Template106 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_106 = 106;

    /**
     * Template code to identify the Template107 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_107 = 107;

    /**
     * Template code to identify the Template108 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_108 = 108;

    /**
     * Template code to identify the Template109 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_109 = 109;

    /**
     * Template code to identify the Template110 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_110 = 110;

    /**
     * Template code to identify the Template111 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_111 = 111;

    /**
     * Template code to identify the Template112 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_112 = 112;

    /**
     * Template code to identify the Template113 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_113 = 113;

    /**
     * Template code to identify the Template114 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_114 = 114;

    /**
     * Template code to identify the Template115 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_115 = 115;

    /**
     * Template code to identify the Template116 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_116 = 116;

    /**
     * Template code to identify the TemplateG objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_G = -7;

    /**
     * Template code to identify the TemplateG1 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_G1 = -701;

    /**
     * Compatibility template code to identify the TemplateG objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_G_COMPAT = 700;

    /**
     * Compatibility template code to identify the TemplateG1 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_G1_COMPAT = 701;

    /**
     * Template code to identify the expandable template objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_EXPANDABLE_1 = 699;

    /**
     * Template code to identify the Drawer objects in a "Template" object. 
     */
    public static final int DRAWER_1 = 1001;

    /**
     * Template code to identify the UpNext objects in a "Template" object.
     */
    public static final int TEMPLATE_UP_NEXT = 777;

    /**
     * Template code to identify the Template117 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_117 = 117;

    /**
     * Template code to identify the Template118 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_118 = 118;

    /**
     * Template code to identify the Template119 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_119 = 119;

    /**
     * Template code to identify the Template120 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_120 = 120;

    /**
     * Template code to identify the Template121 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_121 = 121;

    /**
     * Template code to identify the Template122 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_122 = 122;

    /**
     * Template code to identify the Template123 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_123 = 123;

    /**
     * Template code to identify the Template124 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_124 = 124;

    /**
     * Template code to identify the Template125 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_125 = 125;

    /**
     * Template code to identify the Template126 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_126 = 126;

    /**
     * Template code to identify the Template127 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_127 = 127;
    /**
     * Template code to identify the Template128 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_128 = 128;

    /**
     * Template code to identify the Template129 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_129 = 129;

    /**
     * Template code to identify the Template130 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_130 = 130;

    /**
     * Template code to identify the Template131 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_131 = 131;

    /**
     * Template code to identify the Template132 objects in a "Template" object. Used by {@link Template}.
     */
    public static final int TEMPLATE_132 = 132;
}
