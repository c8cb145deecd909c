package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;

/** <p>The possible values of {@link XrayMultipleChoiceQuestionItem#questionState}, each mapped to its JSON string value.
</p>
 */
public enum XrayQuestionItemState implements NamedEnum{
        /**
         * Each constant carries the exact lowercase string used for it in JSON. getValue returns
         * that string for NamedEnum.
         */
        CANCELLED("cancelled"),
        ACTIVE("active"),
        INACTIVE("inactive"),
        RESOLVED("resolved");

        public final String strValue;

        private XrayQuestionItemState(final String enumValue) {
            this.strValue = enumValue;
        }

        @Override
        public String getValue() {
            return this.strValue;
        }

}
