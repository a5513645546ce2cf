/*
 * File-backed property store rooted at scm/sandbox under the normalized user.home directory, and
 * reported as the SANDBOX store type.
 */
package com.miroro.platform.scm.client.storage;

import com.miroro.platform.scm.client.util.FileUtils;

public class SandboxPropertyStoreImpl extends FilePropertyStoreImpl {

	private static final String SANDBOX_DIR = "/scm/sandbox";

	@Override
	public String getRootDir(){
		return FileUtils.normalizeFilePath(System.getProperty("user.home")) + SANDBOX_DIR;
	}

	@Override
	public PropertyStoreType getStoreType(){
		return PropertyStoreType.SANDBOX;

	}
}
