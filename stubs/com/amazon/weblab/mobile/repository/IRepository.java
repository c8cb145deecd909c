// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.util.Map;

/** The treatments in memory, restored from and saved to storage. */
public interface IRepository {
    void pushAll(Map<String, TreatmentAssignment> treatments, CustomerInfo customerInfo);

    void restore() throws MobileWeblabException;

    void save() throws MobileWeblabException;
}
