/*
 * Gathers gauge values during one collector run and reports them as V1 heartbeats. A root
 * collector, whose root field is null, lists itself first in leafCollectors. Each group() or at()
 * call on the root makes and lists a new leaf that copies its prefix, while the same calls on a
 * leaf return the leaf itself. Every set or setGauge call adds a new gauge to the collector it is
 * made on. logAsV1Heartbeat then walks the root's leaves and sends each non-empty gauge list with
 * the root's subType and category.
 */
package com.miroro.platform.logmonimpl.metrics;

import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.MetricsGauge;
import com.miroro.platform.logmon.MetricsGaugeCollector;

import java.util.ArrayList;

public class MetricsGaugeCollectorImpl implements MetricsGaugeCollector {
	enum ValueType { INT, LONG, DOUBLE, STRING }
	
	String familyName;
	String [] familyNameComponents;
	private String subType = "";
	private String category = "";
	private String prefix = "";
	
	MetricsGaugeCollectorImpl root;
	String groupName;
	
	ArrayList<String[]> dimensions = new ArrayList<String[]>();
	ArrayList<MetricsGaugeImpl> gauges = new ArrayList<MetricsGaugeImpl>();
	ArrayList<MetricsGaugeCollectorImpl> leafCollectors = new ArrayList<MetricsGaugeCollectorImpl>();
	
	class MetricsGaugeImpl extends LogVar<String> implements MetricsGauge {
		/**
		 * Only the field matching vt is reported; setting another type switches vt but leaves the
		 * older field's value in place.
		 */
		ValueType vt;
		int intValue;
		long longValue;
		double dblValue;
		String strValue;
		String leafName;
		
		@Override
		public void set(int value) {
			intValue=value;
			vt = ValueType.INT;
		}

		@Override
		public void set(long value) {
			longValue = value;
			vt = ValueType.LONG;
		}

		@Override
		public void set(double value) {
			dblValue = value;
			vt = ValueType.DOUBLE;
		}

		@Override
		public void set(String value) {
			strValue = value;
			vt = ValueType.STRING;
		}

		@Override		
		public MetricsGauge setGauge(String name, int value) { 
			  // getMetricsGauge belongs to the enclosing collector, so this adds a new gauge to
			  // that collector's list instead of changing this gauge; the gauge it is called on
			  // keeps its own name and value.
			  MetricsGaugeImpl g = getMetricsGauge(); 
			  g.leafName = name;
			  g.set(value);
			  return g; 
			 }
			 @Override
			 public MetricsGauge setGauge(String name, long value) {
			  MetricsGaugeImpl g = getMetricsGauge(); 
			  g.leafName = name;
			  g.set(value);
			  return g;
			 }
			 @Override
			 public MetricsGauge setGauge(String name, double value) {
			  MetricsGaugeImpl g = getMetricsGauge(); 
			  g.leafName = name;
			  g.set(value);
			  return g;
			 }
			 @Override
			 public MetricsGauge setGauge(String name, String value) {
			  MetricsGaugeImpl g = getMetricsGauge(); 
			  g.leafName = name;
			  g.set(value);
			  return g;
			 }

		@Override
		public String getValue() {
			// Renders whichever type was set last; for example set(3L) gives "3".
			switch(vt){
				case INT: return String.valueOf(intValue);
				case LONG: return String.valueOf(longValue);
				case DOUBLE: return String.valueOf(dblValue);
				case STRING: return strValue;
			}
			return null;
		}

		@Override
		public String getName() {
			// For example, prefix "p" and leaf "x" give "p.x". A leaf collector has its root's
			// prefix.
			return MetricsGaugeCollectorImpl.this.prefix+"."+leafName;
		}
	}
	public MetricsGaugeCollectorImpl(String familyName,String [] familyNameComponents, String subtype, String category,String prefix) {
		// The root is its own first leaf, so gauges set directly on it are logged too.
		leafCollectors.add(this);
		this.familyName = familyName;
		this.familyNameComponents = familyNameComponents;
		this.subType = subtype;
		this.category = category;
		this.prefix = prefix;
	}

	/**
	 * Leaf constructor: the prefix comes from the root, the other naming fields keep their ""
	 * defaults, and leafCollectors stays empty.
	 */
	public MetricsGaugeCollectorImpl(MetricsGaugeCollectorImpl rt) {
		// A non-null root makes getLeaf return this collector, so calls chained on a leaf stay on
		// it.
		root = rt;
		prefix = rt.prefix;
	}
	
	private MetricsGaugeImpl getMetricsGauge() {
		MetricsGaugeImpl g = new MetricsGaugeImpl();
		gauges.add(g);
		return g;
	}
	
	@Override
	public String getName() {
		return familyName;
	}

	/** Special interface to support MetricsV1 HeartBeat API.
	 */
	public void logAsV1Heartbeat()
	{
		// On a leaf this list is empty, so only a root logs anything.
		for (MetricsGaugeCollectorImpl leaf: leafCollectors) {
			if (leaf.gauges.size() == 0) {
				// nothing to log
				continue;
			}
			// A leaf without a group name is logged under the category.
			HeartBeatLogger.logHeartBeat(subType, category, leaf.groupName == null ? category : leaf.groupName, leaf.gauges);
		}
	}
	
	@Override
	public void set(int value) {
		getMetricsGauge().set(value);
	}

	@Override
	public void set(long value) {
		getMetricsGauge().set(value);
	}

	@Override
	public void set(double value) {
		getMetricsGauge().set(value);
	}

	@Override
	public void set(String value) {
		getMetricsGauge().set(value);
	}

	@Override
	public MetricsGauge setGauge(String name, int value) {
		// The new gauge is only a handle: its setGauge adds a second gauge to this collector's
		// list, and that second one is returned and later logged.
		return new MetricsGaugeImpl().setGauge(name,value);
	}

	@Override
	public MetricsGauge setGauge(String name, long value) {
		return new MetricsGaugeImpl().setGauge(name,value);
	}

	@Override
	public MetricsGauge setGauge(String name, double value) {
		return new MetricsGaugeImpl().setGauge(name,value);
	}

	@Override
	public MetricsGauge setGauge(String name, String value) {
		return new MetricsGaugeImpl().setGauge(name,value);
	}

	@Override
	public MetricsGaugeCollector group(String groupName) {
		// On the root each call makes a separate leaf, so calling group twice on the root gives
		// two leaves.
		MetricsGaugeCollectorImpl leaf = getLeaf();
		leaf.groupName = groupName;
		return leaf;
	}
	
	@Override
	public MetricsGaugeCollector at(String dimensionName, String dimensionValue) {
		MetricsGaugeCollectorImpl leaf = getLeaf();
		leaf.dimensions.add( new String[] {dimensionName,dimensionValue});
		return leaf;
	}

	@Override
	public MetricsGaugeCollector at(String dimensionName, Number dimensionValue) {
		MetricsGaugeCollectorImpl leaf = getLeaf();
		leaf.dimensions.add( new String[] {dimensionName,dimensionValue.toString()});
		return leaf;
	}

	@Override
	public MetricsGaugeCollector at(LogVar<?> dimension) {
		MetricsGaugeCollectorImpl leaf = getLeaf();
		leaf.dimensions.add( new String[] {dimension.getName(),dimension.getValue().toString()});
		return leaf;
	}

	@Override
	public MetricsGaugeCollector at(Enum<?> e) {
		MetricsGaugeCollectorImpl leaf = getLeaf();
		leaf.dimensions.add( new String[] {e.getClass().getSimpleName(),e.name()});
		return leaf;
	}

	/**
	 * Example: root.at("a","1").at("b","2") makes one leaf L from the first call; the second call
	 * runs on L, which returns itself, so L holds both pairs.
	 */
	private MetricsGaugeCollectorImpl getLeaf() {
		if (root == null) {
			MetricsGaugeCollectorImpl obj = new MetricsGaugeCollectorImpl(this);
			leafCollectors.add(obj);
			return obj;
		}
		return this;
	}


}
