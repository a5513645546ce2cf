/*
 * Records at class load whether a fixed configuration file exists, and keeps static settings for
 * the matching log channel: the channel object, a target log file path and an enabled flag. The
 * flag defaults to whether the file exists, and setOneOpsChannelEnabled can override it. The
 * fields marked ShowParam are the ones the debug servlet reports.
 */
package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logmonimpl.channels.OneOpsChannel;
import com.miroro.platform.logmonimpl.util.FileUtils;
import com.miroro.platform.logmonimpl.util.ShowParam;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class OneOpsAvatar {
	private static final String ONEOPS_CONF_FILE_PATH = "/etc/profile.d/oneops.conf";
	/**
	 * Checked once when the class loads, so a file created later does not change the result.
	 */
	private static final boolean inOneOpsEnvironment = new File(ONEOPS_CONF_FILE_PATH).exists();
	
	private static OneOpsChannel channel = new OneOpsChannel();
	
	@ShowParam
	private static String oneOpsFolderName = null;
	@ShowParam
	private static String oneOpsFilename = null;
	@ShowParam
	private static boolean oneOpsChannelEnabled = inOneOpsEnvironment;

	public static boolean inOneOpsEnvironment() {
		return inOneOpsEnvironment;
	}

	public static OneOpsChannel getChannel() {
		return channel;
	}

	public static String getOneOpsFilename() {
		return oneOpsFilename;
	}

	@Deprecated
	public static void setOneOpsFolderName(String folderName) {
		setOneOpsFilename(folderName, GlobalLogMonContext.INSTANCE.getAppId());
	}
	
	/**
	 * If the app name fails the filename check, the folder is still stored, but the filename keeps
	 * its earlier value (null unless set before) and only an error is logged. Example: folder
	 * "/var/log" and app "shop" give "/var/log/oo-shop.log" where the separator is '/'.
	 */
	static void setOneOpsFilename(String folderName, String appName) {
		oneOpsFolderName = folderName;
		if(FileUtils.isValidFilename(appName)){
			oneOpsFilename = folderName + File.separator + "oo-" + appName + ".log";
		} else {
			InternalLogger.error(InternalLogger.POST_INIT_ERROR, "App name {0} is not a valid filename.  OneOps log file is disabled for this app.", appName);
		}
	}

	/**
	 * Any failure while opening or parsing the file is logged and returns the Properties as they
	 * stand, which is empty if opening failed. The reader is closed in every case, and errors from
	 * closing it are ignored.
	 */
	public static Properties fetchOneOpsConfig() {
		Properties props = new Properties();
		FileReader rdr = null;

		try {
			rdr = new FileReader(new File(ONEOPS_CONF_FILE_PATH));
			props.load(rdr);
		} catch(Exception e) {
			InternalLogger.error(InternalLogger.PRE_INIT_ERROR, String.format("Could not read file '%s'", ONEOPS_CONF_FILE_PATH), e);
            return props;
		}
		finally {
			if(rdr != null) {
				try {
					rdr.close();
				} catch (IOException e) {}
			}
		}
		
		return props;
	}
	
	public static boolean isChannelEnabled() {
		return oneOpsChannelEnabled;
	}

	@Deprecated
	public static void setOneOpsChannelEnabled(String flag) {
		// "AUTO" restores the environment default and "ON" in any letter case enables the channel;
		// any other value, null included, disables it.
		if("AUTO".equalsIgnoreCase(flag)){
			oneOpsChannelEnabled = inOneOpsEnvironment;
		} else {
			oneOpsChannelEnabled = "ON".equalsIgnoreCase(flag);
		}
	}
}
