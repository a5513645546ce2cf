/*
 * Keeps a process-wide list of gauge sources found by reflection and runs them on demand. add()
 * registers each public method marked with MetricsGaugeFamily that takes exactly one
 * MetricsGaugeCollector, bound to an object or, for static methods, to its class. runCollectors()
 * gives each source a fresh root collector built from its naming parts, runs it, logs it as a V1
 * heartbeat and returns the collectors in registration order. A source whose method throws removes
 * the registrations of its owner, and the copy-on-write list lets that removal happen while
 * runCollectors iterates.
 */
package com.miroro.platform.logmonimpl.metrics;

import com.miroro.platform.logmon.MetricsGaugeCollector;
import com.miroro.platform.logmon.MetricsGaugeFamily;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MetricsRegistry {
	static final MetricsRegistry INSTANCE = new MetricsRegistry();
	static final CopyOnWriteArrayList<GaugeCollectorInvoker> gauges = new CopyOnWriteArrayList<GaugeCollectorInvoker>();

	public static MetricsRegistry getInstance() {
		return INSTANCE;
	}

	public void add(Object obj) {
		if (obj == null) {
			return;
		}
		if (obj instanceof Class) {
			// A Class picks up its static methods only; an object picks up its instance methods
			// bound to it, then its class's static methods. Nothing checks earlier registrations,
			// so adding the same object twice makes its methods run twice.
			this.getAnnotatedCollectors(null, (Class<?>) obj);
		} else {
			this.getAnnotatedCollectors(obj, obj.getClass());
			this.getAnnotatedCollectors(null, obj.getClass());
		}
	}

	public void remove(Object obj) {
		ArrayList<GaugeCollectorInvoker> toRemove = new ArrayList<GaugeCollectorInvoker>();
		for (GaugeCollectorInvoker coll : gauges) {
			// For an object this matches invokers bound to it and every invoker whose class is
			// exactly its class. Removing one instance therefore also removes other instances of
			// the same class and the static ones.
			if (coll.isOwnedBy(obj)) {
				toRemove.add(coll);
			}
		}
		gauges.removeAll(toRemove);
	}
	
	public void removeAll() {
		gauges.clear();
	}

	public List<MetricsGaugeCollector> runCollectors() {
		List<MetricsGaugeCollector> list = new ArrayList<MetricsGaugeCollector>();
		for (GaugeCollectorInvoker ci : gauges) {
			MetricsGaugeCollectorImpl collector = new MetricsGaugeCollectorImpl(ci.getFamilyName(), ci.getFamilyNameComponents(), ci.getSubType(), ci.getCategory(), ci.getPrefix());
			list.add(collector);
			// The collector is listed and logged even if the method throws, with whatever gauges
			// it set before that.
			ci.runCollector(collector);
			collector.logAsV1Heartbeat();
		}
		return list;
	}

	private void getAnnotatedCollectors(Object obj, Class<?> clz) {
		for (Method m : clz.getMethods()) {
			
			// Static methods are taken only when obj is null, instance methods only when it is
			// not.
			if ((m.getModifiers() & Modifier.STATIC) != 0 ? obj == null : obj != null) {
				for (Annotation a : m.getAnnotations()) {
					if (a.annotationType().equals(MetricsGaugeFamily.class)) {
						Class<?>[] params = m.getParameterTypes();
						if (params.length == 1 && params[0].equals(MetricsGaugeCollector.class)) {
							String familyName = ((MetricsGaugeFamily) a).value();
							gauges.add(new ReflectionGaugeCollectorInvoker(familyName, obj, clz, m));
						}
					}
				}
			}
		}
	}
	private static final class ReflectionGaugeCollectorInvoker implements GaugeCollectorInvoker {
		private final Method mtd;
		private final Object obj;
		private final Class<?> clazz;
		private final String familyName;
		private final String [] familyNameComponents;
		private String subType = "";
		private String category = "";
		private String prefix = "";

		public ReflectionGaugeCollectorInvoker(String fn,Object o, Class<?> clz, Method m) {
			mtd = m;
			obj = o;
			clazz = clz;
			this.familyName = fn;
			// Splits on a literal dot. "a.b.c" gives a, b, c. "a.b" gives a, b and an empty
			// prefix. "a" gives a as both subType and category. "a.b.c.d" gives a.b, c, d. A name
			// made only of dots gives no parts, so all three stay empty.
			this.familyNameComponents = familyName.split("\\.");
			if(familyNameComponents.length == 3)
			{
				subType = familyNameComponents[0];
				category = familyNameComponents[1];
				prefix = familyNameComponents[2];
			}
			else if(familyNameComponents.length == 2)
			{
				subType = familyNameComponents[0];
				category = familyNameComponents[1];
			}
			else if(familyNameComponents.length == 1)
			{
				subType = familyNameComponents[0];
				category = familyNameComponents[0];
			}
			else if(familyNameComponents.length > 3)
			{
				StringBuilder sb = new StringBuilder();
				for(int i = 0 ; i<=familyNameComponents.length-3 ; i++)
				{
				  if(sb.length()>0)
				    sb.append('.');
				  sb.append(familyNameComponents[i]);
				}
				subType = sb.toString();
				category = familyNameComponents[familyNameComponents.length-2];
				prefix = familyNameComponents[familyNameComponents.length-1];
			}
		}

		public void runCollector(MetricsGaugeCollector collector) {
			try {
				// A throw from the method arrives wrapped in InvocationTargetException and lands
				// here too; for an instance, remove(obj) also drops every source registered under
				// its class.
				mtd.invoke(obj, collector);
			} catch (Exception e) {
				// never register again if exception thrown
				if (obj == null) {
					MetricsRegistry.getInstance().remove(clazz);
				} else {
					MetricsRegistry.getInstance().remove(obj);
				}
			}
		}

		public boolean isOwnedBy(Object o) {
			if (o instanceof Class) {
				if (clazz.equals(o)) {
					return true;
				}
				return false;
			}
			if (obj == o) {
				return true;
			}
			// Not the same object: fall back to comparing this invoker's class with o's exact
			// class.
			return isOwnedBy(o.getClass());
		}

		public String getFamilyName() {
			return familyName;
		}
		public String[] getFamilyNameComponents() {
			return this.familyNameComponents;
		}
		public String getPrefix() {
			return prefix;
		}
		public String getSubType() {
			return subType;
		}
		public String getCategory() {
			return category;
		}
	}

}
