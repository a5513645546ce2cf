package com.miroro.platform.helix.cache;

import java.io.Serializable;

/**
 * The interface for a local cache such as EhCache
 *
 */
public interface LocalCache<K, V extends Serializable> extends Cache<K, V> {

}
