// Stand-in for Singular's SingularAdData (com.singular.sdk): one ad impression's revenue and its details.
package com.singular.sdk;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the ad platform, currency, revenue and optional ad details in a key-sorted map, each
 * setter returning the same object for chaining.
 */
public class SingularAdData {
	final Map<String, Object> fields = new TreeMap<>();

	public SingularAdData(String adPlatform, String currency, double revenue) {
		fields.put("ad_platform", adPlatform);
		fields.put("ad_currency", currency);
		fields.put("ad_revenue", revenue);
	}

	private SingularAdData with(String field, String value) {
		fields.put(field, value);
		return this;
	}

	public SingularAdData withAdUnitId(String id) {
		return with("ad_unit_id", id);
	}

	public SingularAdData withAdUnitName(String name) {
		return with("ad_unit_name", name);
	}

	public SingularAdData withImpressionId(String id) {
		return with("impression_id", id);
	}

	public SingularAdData withNetworkName(String name) {
		return with("ad_mediation_platform", name);
	}

	public SingularAdData withAdPlacementName(String name) {
		return with("ad_placement_name", name);
	}

	public SingularAdData withAdType(String type) {
		return with("ad_type", type);
	}

	public SingularAdData withAdGroupPriority(String priority) {
		return with("ad_group_priority", priority);
	}
}
