package com.amazon.firecard.utility.weblab;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Abstraction of a Weblab
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface Weblab {

    /**
     * Describes in which treatment bucket the Weblab customer gets classified.
     */
    enum Treatment {
        /**
         * Constant names must match config text exactly, because ConfigurableWeblab parses them
         * with valueOf. Renaming one breaks configs that use the old name.
         */
        C,
        T1,
        T2,
        T3,
        T4,
        T5,
        treatment
    }

    /**
     * @return the default Weblab bucket in which to classify qualified customers if Weblab
     *         initialization failed
     */
    Treatment getDefaultTreatment();

    /**
     * @return the description of what is being tested
     */
    String getDescription();

    /**
     * @return the Weblab gate that must be specified when launching associated content URL
     */
    String getGate();

    /**
     * @return the name of the Weblab by which this test is identified
     */
    String getName();

    /**
     * @return the total number of treatment buckets in this Weblab
     */
    int getTreatmentCount();
}
