/*
 * Each constant names one Sonar component and builds counter metrics for it. The constructor fixes
 * a name template from the component string with two slots, a Separator and then a MetricParameter
 * such as a ComponentMethod. format fills that template from the name parameters, builds the value
 * part with the default value template, and tags the result with the constant itself as its
 * source.
 */
package com.amazon.avod.sonarclientsdk.platform.metrics;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.MetricSource;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.google.common.collect.ImmutableList;

/**
 * Base names of MetricEvents for each SonarComponent; a counter is named by the base name, a
 * separator and the {@link ComponentMethod}.
 */
public enum MetricComponents implements EnumeratedCounterMetricTemplate, MetricSource {

	SONAR_CONTROLLER("Sonar:SonarController"),
	BOOTSTRAP("Sonar:BootstrapController"),
	BOOTSTRAP_SYNCHRONIZE("Sonar:BootstrapSynchronize"),
	MONITOR_CONTROLLER("Sonar:MonitorController"),
	EVALUATOR("Sonar:EvaluatorController"),
	REBUFFER_EVALUATOR("Sonar:ReBufferEvaluator"),
	NETWORK_OUTAGE_EVALUATOR("Sonar:NetworkOutageEvaluator"),
	LOAD_TEST_CONTROLLER("Sonar:LoadTestController"),
	ACTION_PROCESSOR("Sonar:ActionProcessor"),
	HTTP_ACTIVE_MONITOR("Sonar:HttpActiveMonitor"),
	REPORTER("Sonar:Reporter"),
	FEEDBACK_REPORTER("Sonar:FeedbackReporter"),
	OFFLINE_STORAGE("Sonar:OfflineStorage"),
	CPU_INFO("Sonar:CpuInfo");
	private final String componentName;
	private final MetricNameTemplate mNameTemplate;

	private MetricComponents(final String componentName) {
		this.componentName = componentName;
		// The slot classes set the kinds and order of the name parameters that format expects: a
		// Separator first, then the parameter.
		mNameTemplate = new MetricNameTemplate(componentName, ImmutableList.of(Separator.class, MetricParameter.class));
	}

	@Override
	public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
			final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
		// Each call builds a fresh default value template; passing this records the constant as
		// the metric's source, which is why the enum also implements MetricSource.
		return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
				MetricValueTemplates.defaultBuilder().build().format(valueParameters), this);
	}

	public final String getComponentName() {
		return componentName;
	}


}
