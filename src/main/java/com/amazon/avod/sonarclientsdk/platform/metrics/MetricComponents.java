package com.amazon.avod.sonarclientsdk.platform.metrics;

/**
 * Base names of MetricEvents for each SonarComponent
 */
public enum MetricComponents {

	/**
	 * Every base name carries the "Sonar:" prefix, so all components group under one namespace. A
	 * new entry should keep that prefix.
	 */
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

	private MetricComponents(final String componentName) {
		this.componentName = componentName;
	}

	public final String getComponentName() {
		return componentName;
	}


}
