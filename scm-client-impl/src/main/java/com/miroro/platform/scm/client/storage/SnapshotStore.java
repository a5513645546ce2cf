/*
 * Property store that can also save and remove property snapshots keyed by context, config name
 * and lookup order, with a settable minimum snapshot age.
 */
package com.miroro.platform.scm.client.storage;

import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;

import java.util.Properties;

public interface SnapshotStore extends PropertyStore {

	public void store(Context context, String configName, LookupOrder lookupOrder, Properties properties);

	public void remove(Context context, String configName, LookupOrder lookupOrder);

	public void setMinSnapshotAge(int minSnapshotAge);
}
