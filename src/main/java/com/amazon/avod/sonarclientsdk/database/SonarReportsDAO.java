/*
 * Stores analyze requests as reports, reads them back as SonarReportRecord values, and deletes
 * them either by id list or all at once.
 */
package com.amazon.avod.sonarclientsdk.database;

import com.amazon.pvsonaractionservice.AnalyzeRequest;

import java.util.List;

public interface SonarReportsDAO {

    int removeReports(List<String> reportIdList);

    List<SonarReportRecord> readReports();

    boolean insertReport(final AnalyzeRequest request);

    int clear();
}
