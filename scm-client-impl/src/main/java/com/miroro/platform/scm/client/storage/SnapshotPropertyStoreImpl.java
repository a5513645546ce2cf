/*
 * Keeps a local on-disk backup of the configuration properties an application uses, split into two
 * JSON files: one for plain property configs and one for configs whose context carries context
 * properties. Each file is mirrored by an in-memory map keyed by a snapshot key. fetchProperties
 * answers from that map; store replaces an entry when the MD5 checksum of its properties changes
 * and rewrites the whole file; remove deletes the entry and rewrites the file.
 * setConfigurationManager must run first: it resolves the snapshot directory, checks access,
 * migrates older-format files once and loads both files into memory.
 */
package com.miroro.platform.scm.client.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.impl.CacheKey;
import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.scm.client.impl.PropertyFetchResponse;
import com.miroro.platform.scm.client.util.FileUtils;
import com.miroro.platform.services.scm.enums.ClientContext;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Snapshot(or backup) of all the configurations used by the application. These
 * configuration used by the application can be field override values, or SCM
 * default values or user provided default values.
 * 
 * Latest snapshot is saved in the snapshot file, from which the client can
 * pick the configuration values.
 */
public class SnapshotPropertyStoreImpl extends FilePropertyStoreImpl implements SnapshotStore {

	private static final Logger LOG = LoggerFactory.getLogger(SnapshotPropertyStoreImpl.class);
	/**
	 * Volume files of the oldest format; migration reads the newest readable one only when neither
	 * unsuffixed properties file is present.
	 */
	private static final String[] OLD_VOLUME_FILE_NAMES = { "volume0.json", "volume1.json", "volume2.json" };
	/**
	 * Matches any character other than letters, digits, underscore and hyphen, so replaceAll
	 * strips them from the app name.
	 */
	private static final String REGEX_SPECIAL_CHAR = "[^\\w\\-_]";
	private static final String FILE_NAME_SEPARATOR = "_";

	private static final String OLD_SNAPSHOT_FILE = "snapshot.json";
	private static final String PCONFIG_SNAPSHOT_FILE = "snapshot_properties";
	private static final String TCONFIG_SNAPSHOT_FILE = "snapshot_typedconfig";
	private static final String FILE_EXT = ".json";
	private static final String DIGEST_ALGORITHM = "MD5";
	/**
	 * Each digest byte becomes two lowercase hex digits; masking with 0xFF turns a negative byte
	 * such as -1 into 255, printed as ff.
	 */
	private static final String FMT_HEX = "%02x";
	private static final int MAX_BYTE = 0xFF;
	private static final String SNAPSHOT_DIR = "snapshot/";
	/**
	 * In seconds: 24 * 60 * 60 = 86400, one day, the same unit Snapshot.getSnapshotAge returns.
	 */
	private static final long DEFAULT_MIN_SNAPSHOT_AGE = 24 * 60 * 60;

	private long minSnapshotAge = DEFAULT_MIN_SNAPSHOT_AGE;

	/**
	 * Set only in setConfigurationManager, so it is null before that; Snapshot.initialize appends
	 * file names to it directly.
	 */
	private String snapshotBaseDir;
	private Snapshot snapshotPConfig;
	private Snapshot snapshotTConfig;
	/**
	 * True only after initializeSnapshot has found the directory usable; Snapshot.load and flush
	 * refuse to run while it is false.
	 */
	private boolean snapshotInitialized = false;
	/**
	 * Guards the update and insertion of a config in store; the Snapshot methods lock on the
	 * Snapshot instance instead.
	 */
	private Object lock = new Object();
	/**
	 * Used by getOldSnapshotKey to replace the discovered node in scopes; stays null if neither
	 * the system property nor the profile file supplies it.
	 */
	private String ciName;
	private static final String SNAPSHOT_INIT_KEY = "snapshot.initialized";

	/**
	 * Only names the two snapshot files; no file is located or read until setConfigurationManager
	 * supplies the directory.
	 */
	public SnapshotPropertyStoreImpl(String appName) {

		ensureCIName();
		// Suffix the snapshot file names with the sanitized application name
		String appNameSuffix = "";
		if (StringUtils.isNotBlank(appName)) {
			// For example "My App.v2" is trimmed and lowercased to "my app.v2", stripped to
			// "myappv2", giving the suffix "_myappv2" and the file
			// snapshot_properties_myappv2.json.
			appNameSuffix = FILE_NAME_SEPARATOR
					+ appName.trim().toLowerCase().replaceAll(REGEX_SPECIAL_CHAR, StringUtils.EMPTY);
		} else {
			// With a blank name the suffix stays empty, so the files are snapshot_properties.json
			// and snapshot_typedconfig.json.
			LOG.error("ArtifactId found null/empty while initializing Snapshot : {}", appName);
		}

		String pConfigFileName = PCONFIG_SNAPSHOT_FILE + appNameSuffix;
		LOG.info("Using properties snapshot file name as : {}, appName : {}", pConfigFileName, appName);
		snapshotPConfig = new Snapshot(pConfigFileName + FILE_EXT);

		String tConfigFileName = TCONFIG_SNAPSHOT_FILE + appNameSuffix;
		LOG.info("Using typed config snapshot file name as : {}, appName : {}", tConfigFileName, appName);
		snapshotTConfig = new Snapshot(tConfigFileName + FILE_EXT);
	}

	@Override
	public String getRootDir() {
		return this.snapshotBaseDir;
	}

	@Override
	public PropertyStoreType getStoreType() {
		return PropertyStoreType.SNAPSHOT;
	}

	/**
	 * The directory must be fixed before initializeSnapshot, which checks it, creates the Snapshot
	 * files, migrates and loads them in that order.
	 */
	@Override
	public void setConfigurationManager(ConfigurationManager configManager) {
		super.setConfigurationManager(configManager);
		this.snapshotBaseDir = FileUtils.getLocalDataPath(
				configManager.getClientConfig().getRootDirectory(), SNAPSHOT_DIR);
		initializeSnapshot();
	}

	@Override
	public void setMinSnapshotAge(int minAge) {
		// Zero and negative values are ignored and the current age kept; the value is read as
		// seconds.
		if (minAge > 0)
			this.minSnapshotAge = minAge;
	}

	public long getMinSnapshotAge() {
		return this.minSnapshotAge;
	}

	/**
	 * Copies a stored config into the aggregator, trying the current key first and, for property
	 * configs only, the older key format.
	 */
	@Override
	public PropertyFetchStatus fetchProperties(Context context, String configName, Properties aggregator,
			LookupOrder lookupOrder, PropertyFetchResponse fetchResponse) {

		// A context with context properties goes to the typed-config snapshot, every other context
		// to the properties snapshot.
		Snapshot snapshot = isTypedConfig(context) ? snapshotTConfig : snapshotPConfig;
		String configPK = getSnapshotKey(context, configName, lookupOrder);

		if (snapshot.containsKey(configPK)) {
			SnapshotConfig config = snapshot.get(configPK);
			// Marking the entry accessed makes the next flush write the current time as its last
			// access time.
			config.setAccessed(true);
			// putAll overwrites any value the aggregator already holds under the same key.
			aggregator.putAll(config.getProperties());
			return PropertyFetchStatus.OKAY;
		}

		// Only the properties snapshot is searched under old keys; typed configs have no older key
		// format here.
		if (snapshot.equals(snapshotPConfig)) {
			// Try to get the snapshot from old key if not found from new
			configPK = getOldSnapshotKey(context, configName);
			if (snapshot.containsKey(configPK)) {
				SnapshotConfig config = snapshot.get(configPK);
				config.setAccessed(true);
				aggregator.putAll(config.getProperties());
				return PropertyFetchStatus.OKAY;
			}
		}

		// Returned when neither key is in memory, which includes the case where no file was loaded
		// and nothing has been stored yet.
		return PropertyFetchStatus.FAILED;

	}

	/**
	 * Puts the properties under the snapshot key and writes the file when they changed or the
	 * in-memory data has grown old.
	 */
	@Override
	public void store(Context context, String configName, LookupOrder lookupOrder, Properties properties) {
		Snapshot snapshot = isTypedConfig(context) ? snapshotTConfig : snapshotPConfig;
		String configPK = getSnapshotKey(context, configName, lookupOrder);
		String oldChecksum = null;
		// Null when the properties are null or the digest fails; a null checksum always counts as
		// a change below.
		String newChecksum = generateChecksum(properties);

		SnapshotConfig config = snapshot.get(configPK);
		if (config == null) {
			config = new SnapshotConfig();
		} else {
			oldChecksum = config.getChecksum();
			config.setAccessed(true); // Mark as accessed
		}

		boolean needsFlush = false;
		// No checksum or checksum changed, then update
		if (oldChecksum == null || newChecksum == null || !newChecksum.equals(oldChecksum)) {
			synchronized (this.lock) {
				config.updateConfig(properties, newChecksum);
				snapshot.put(configPK, config);
				needsFlush = true;
			}
		}

		// An unchanged config still causes a flush once the last load or flush is older than
		// minSnapshotAge; for example 90000 seconds against the default 86400 flushes, refreshing
		// the sync time and persisting access times.
		if (needsFlush || snapshot.getSnapshotAge() > minSnapshotAge) {
			LOG.info("Flusing the snapshot as config added/udpated for snapshot : {}, config : {}", snapshot, configPK);
			snapshot.flush();
		}
	}

	@Override
	public void remove(Context context, String configName, LookupOrder lookupOrder) {
		// For property configs the old key is tried when the new key has no entry, mirroring
		// fetchProperties.
		String configPK = getSnapshotKey(context, configName, lookupOrder);

		SnapshotConfig config = null;
		if (isTypedConfig(context)) {
			config = snapshotTConfig.remove(configPK);
		} else {
			config = snapshotPConfig.remove(configPK);
			if (config == null) {
				// Try to get the snapshot from old key if not found from new
				configPK = getOldSnapshotKey(context, configName);
				config = snapshotPConfig.remove(configPK);
			}
		}

		// Only the snapshot that actually lost an entry is rewritten; a missing key changes
		// nothing on disk.
		if (config != null) {
			(isTypedConfig(context) ? snapshotTConfig : snapshotPConfig).flush();
			LOG.info("Successfully removed the configuration from snapshot for config : {}", configName);
		}
	}

	private void initializeSnapshot() {
		File snapshotDir = new File(getRootDir());
		// On failure the store stays uninitialized, so every later load and flush returns false
		// and the in-memory maps are the only storage.
		if (!FileUtils.ensureDirExists(snapshotDir) || !FileUtils.canReadWrite(snapshotDir)) {
			LOG.error(
					"Can't create snapshot directory or read and write to it. SnapshotStore is DISABLED and will not work until it is fixed : {}",
					snapshotDir.getPath());
			LOG.warn(
					"Make sure snapshot directory is either already created or app user has privileges to create this directory and can read and write files to this directory : {}",
					snapshotDir.getPath());
			this.snapshotInitialized = false;
			return;
		}

		this.snapshotInitialized = true;

		// initialize must come first because migrateSnapshot uses exists, which needs the File
		// that initialize creates.
		snapshotPConfig.initialize();
		snapshotTConfig.initialize();
		migrateSnapshot();
		// Loading after migration merges the file with entries migration already put in memory,
		// with the in-memory ones winning.
		snapshotPConfig.load();
		snapshotTConfig.load();
	}

	private void migrateSnapshot() {

		// Each kind migrates only when its own new file is absent, so a present file is never
		// overwritten from older data.
		if (!snapshotPConfig.exists())
			migratePropertiesConfigs();

		if (!snapshotTConfig.exists())
			migrateTypedConfigs();

	}

	private void migrateTypedConfigs() {
		// The empty object creates the new file at once, so later starts see it as existing and
		// skip migration even when the steps below return early.
		snapshotTConfig.write(new JsonObject()); // creates an empty snapshot
		boolean needsMigration = false;
		String oldFileName = "snapshot_typedconfig.json";
		File file = new File(getRootDir() + oldFileName);

		// Check for the old snapshot file without the application suffix
		if (file.exists() && file.isFile() && file.canRead())
			needsMigration = true;

		if (!needsMigration)
			return;

		Snapshot oldSnapshot = new Snapshot(oldFileName);
		oldSnapshot.initialize();
		// snapshotInitialized is already true when reached from initializeSnapshot; null means an
		// empty or missing file.
		JsonObject oldSnapshotJson = (snapshotInitialized) ? oldSnapshot.read() : null;

		// A parse failure sets corrupted inside read; either way nothing is copied and the empty
		// new file stays.
		if (oldSnapshot.corrupted || oldSnapshotJson == null) {
			LOG.error("Migration of old snapshot file is NOT completed (unable to read) : {}", oldSnapshot);
			return;
		}

		// Each old entry keeps its key, checksum, timestamps and properties unchanged.
		for (Map.Entry<String, JsonElement> entry : oldSnapshotJson.entrySet()) {
			String configPK = entry.getKey();
			JsonObject jsonObj = entry.getValue().getAsJsonObject();
			SnapshotConfig config = new SnapshotConfig();
			config.checksum = getAsString(jsonObj, SnapshotConfig.CHECKSUM);
			config.properties = convertToProperties(getAsJsonObject(jsonObj, SnapshotConfig.PROPERTIES));
			config.lastUpdateTime = Long.parseLong(getAsString(jsonObj, SnapshotConfig.LAST_UPDATE_TIME));
			config.lastAccessedTime = Long.parseLong(getAsString(jsonObj, SnapshotConfig.LAST_ACCESSED_TIME));
			snapshotTConfig.put(configPK, config);
		}

		// flush rewrites the new file from the merged in-memory map, replacing the empty object
		// written above.
		if (snapshotTConfig.flush()) {
			LOG.info("Old snapshot file '{}' successfully migrated to new file : {}", oldSnapshot, snapshotTConfig);
		} else {
			LOG.error("Migration of old snapshot file is NOT completed (unable to persist) : {}", oldSnapshot);
		}
	}

	private void migratePropertiesConfigs() {

		snapshotPConfig.write(new JsonObject()); // creates an empty snapshot
		boolean needsV2OrV3Migration = false;
		// The unsuffixed properties file is preferred; snapshot.json is checked only when that one
		// is missing or unreadable.
		String oldV2OrV3FileName = "snapshot_properties.json";
		File file = new File(getRootDir() + oldV2OrV3FileName);

		// Check for the old snapshot files without the application suffix
		if (file.exists() && file.isFile() && file.canRead())
			needsV2OrV3Migration = true;
		else {
			oldV2OrV3FileName = "snapshot.json";
			file = new File(getRootDir() + oldV2OrV3FileName);
			if (file.exists() && file.isFile() && file.canRead())
				needsV2OrV3Migration = true;
		}

		if (needsV2OrV3Migration) {
			Snapshot oldSnapshot = new Snapshot(oldV2OrV3FileName);
			oldSnapshot.initialize();
			JsonObject oldSnapshotJson = (snapshotInitialized) ? oldSnapshot.read() : null;

			if (oldSnapshot.corrupted || oldSnapshotJson == null) {
				LOG.error("Migration of old snapshot file is NOT completed (unable to read) : {}", oldSnapshot);
				return;
			}

			for (Map.Entry<String, JsonElement> entry : oldSnapshotJson.entrySet()) {
				String configPK = entry.getKey();
				JsonObject jsonObj = entry.getValue().getAsJsonObject();
				SnapshotConfig config = new SnapshotConfig();
				config.checksum = getAsString(jsonObj, SnapshotConfig.CHECKSUM);
				config.lastUpdateTime = Long.parseLong(getAsString(jsonObj, SnapshotConfig.LAST_UPDATE_TIME));
				config.properties = convertToProperties(getAsJsonObject(jsonObj, SnapshotConfig.PROPERTIES));
				// Old format has no access time, use the update time instead
				config.lastAccessedTime = config.lastUpdateTime;
				snapshotPConfig.put(configPK, config);
			}

			if (snapshotPConfig.flush()) {
				LOG.info("Old snapshot file '{}' successfully migrated to new file : {}", oldSnapshot, snapshotPConfig);
			} else {
				LOG.error("Migration of old snapshot file is NOT completed (unable to persist) : {}", oldSnapshot);
			}

			// Returning here keeps the volume files from being considered once either newer-format
			// file was found.
			return;

		}

		// Find v1 snapshot file
		List<Snapshot> oldSnapshots = new ArrayList<>(OLD_VOLUME_FILE_NAMES.length);
		// Only volumes whose file exists are kept; initialize records each file's modification
		// time for sorting.
		for (String fileName : OLD_VOLUME_FILE_NAMES) {
			Snapshot oldSnapshot = new Snapshot(fileName);
			oldSnapshot.initialize();
			if (oldSnapshot.exists())
				oldSnapshots.add(oldSnapshot);
		}

		// Sort the volumes by latest last modified
		if (oldSnapshots.isEmpty())
			return;

		// Sorts nulls last, zero modification times first and the rest ascending; for volumes
		// modified at 100, 0 and 300 the order is 0, 100, 300, so the loop below tries the 300 one
		// first.
		Collections.sort(oldSnapshots, new Comparator<Snapshot>() {
			@Override
			public int compare(Snapshot s1, Snapshot s2) {
				if (s1 == null)
					return (s2 == null) ? 0 : 1;
				if (s2 == null)
					return -1;

				if (s1.lastModified == 0)
					return (s2.lastModified == 0) ? 0 : -1;

				return (s2.lastModified == 0) ? 1 : Long.compare(s1.lastModified, s2.lastModified);
			}
		});

		Snapshot youngest = null;
		// Walks from the newest volume backwards and stops at the first one that canRead accepts.
		for (int i = oldSnapshots.size() - 1; i >= 0; i--) {
			youngest = oldSnapshots.get(i);
			if (youngest.canRead())
				break;
			LOG.warn("Old snapshot file is not readable ignoring it during migration : {}", youngest);
			youngest = null;
		}

		if (youngest == null) {
			LOG.warn("None of the old existing file is readable, ignoring the migration.");
			return;
		}

		LOG.info("Performing migration of old snapshot file : {}", youngest);
		JsonObject oldSnapshotJson = (snapshotInitialized) ? youngest.read() : null;

		if (youngest.corrupted || oldSnapshotJson == null) {
			LOG.error("Migration of old snapshot file is NOT completed (unable to read) : {}", youngest);
			return;
		}

		// In volume files each key maps straight to the property object, so the checksum is
		// recomputed and both timestamps are set to now by updateConfig.
		for (Map.Entry<String, JsonElement> entry : oldSnapshotJson.entrySet()) {
			String configPK = entry.getKey();
			Properties props = convertToProperties(getAsJsonObject(oldSnapshotJson, configPK));
			SnapshotConfig config = new SnapshotConfig();
			config.updateConfig(props, generateChecksum(props));
			snapshotPConfig.put(configPK, config);
		}

		if (snapshotPConfig.flush()) {
			LOG.info("Old snapshot file '{}' successfully migrated to new file : {}", youngest, snapshotPConfig);
		} else {
			LOG.error("Migration of old snapshot file is NOT completed (unable to persist) : {}", youngest);
		}
	}

	private boolean isTypedConfig(Context context) {
		// Routing rule shared by fetchProperties, store and remove, so all three pick the same
		// file for a given context.
		return CommonUtil.hasData(context.getContextProperties());
	}

	private String getSnapshotKey(Context context, String configName, LookupOrder lookupOrder) {
		// The current key format comes entirely from CacheKey; changing it orphans entries stored
		// under earlier keys.
		return new CacheKey(context, configName, lookupOrder).getSnapshotKey();
	}

	/*
	 * Builds the snapshot key in the format used by older snapshots.
	 */
	private String getOldSnapshotKey(Context context, String configName) {
		// For example service "orders", scope "/dev/host-a" and config "db" give
		// "/orders/dev/host-a/db"; the scope "/dev/host-a/" gives the same key.
		String scope = context.getScope();
		String serviceName = context.getService();

		ContextDiscovery contextDiscovery = this.configurationManager.getContextDiscovery();
		String node = contextDiscovery.getNode();
		// Replace the discovered node in the scope with the configured CI name
		if (node != null && ciName != null && !node.equals(ciName)) {
			// For example node "host-a" and CI name "ci-7" turn scope "/dev/host-a" into
			// "/dev/ci-7"; every occurrence of the node text is replaced.
			scope = scope.replace(node, ciName);
		}
		String oldKey = null; // cache key based on context and config name
		if (scope != null && scope.endsWith("/")) {
			oldKey = "/" + serviceName + scope + configName;
		} else {
			oldKey = "/" + serviceName + scope + "/" + configName;
		}
		LOG.debug("Constructed old Snapshot Key as : {}", oldKey);
		return oldKey;
	}

	private JsonObject convertToJsonForFlush(SnapshotConfig config) {
		JsonObject jsonObj = new JsonObject();
		// Entries read since the last update are stamped with the flush time; others keep their
		// stored access time.
		long accessedTime = (config.isAccessed()) ? System.currentTimeMillis() : config.getLastAccessedTime();
		jsonObj.addProperty(SnapshotConfig.CHECKSUM, config.getChecksum());
		jsonObj.addProperty(SnapshotConfig.LAST_UPDATE_TIME, config.getLastUpdateTime());
		jsonObj.addProperty(SnapshotConfig.LAST_ACCESSED_TIME, accessedTime);
		jsonObj.add(SnapshotConfig.PROPERTIES, toJsonObject(config.getProperties()));
		return jsonObj;
	}

	/**
	 * Null input gives null properties; every value is converted with JsonElement.getAsString.
	 */
	private Properties convertToProperties(JsonObject rawProps) {
		if (rawProps == null)
			return null;

		Properties props = new Properties();
		for (Map.Entry<String, JsonElement> entry : rawProps.entrySet()) {
			props.put(entry.getKey(), toString(entry.getValue()));
		}

		return props;
	}

	/**
	 * A missing timestamp field yields null, and Long.parseLong then throws NumberFormatException
	 * to the caller.
	 */
	private SnapshotConfig convertToSnapshotConfig(JsonObject rawProps) {
		SnapshotConfig config = new SnapshotConfig();
		config.checksum = getAsString(rawProps, SnapshotConfig.CHECKSUM);
		config.lastUpdateTime = Long.parseLong(getAsString(rawProps, SnapshotConfig.LAST_UPDATE_TIME));
		config.lastAccessedTime = Long.parseLong(getAsString(rawProps, SnapshotConfig.LAST_ACCESSED_TIME));
		config.properties = convertToProperties(getAsJsonObject(rawProps, SnapshotConfig.PROPERTIES));
		return config;
	}

	private String getAsString(JsonObject jsonObj, String paramName) {
		JsonElement e = jsonObj.get(paramName);
		// Both an absent field and an explicit JSON null give null.
		return (e == null || e.isJsonNull()) ? null : e.getAsString();
	}

	private JsonObject getAsJsonObject(JsonObject jsonObj, String paramName) {
		JsonElement e = jsonObj.get(paramName);
		return (e == null || e.isJsonNull()) ? null : e.getAsJsonObject();
	}

	private String toString(JsonElement element) {
		if (element == null)
			return null;
		return element.getAsString();
	}

	private JsonObject toJsonObject(Properties properties) {
		JsonObject jsonObj = new JsonObject();
		// Null or empty properties give an empty object rather than null, so flush always writes a
		// properties field.
		if (properties == null || properties.isEmpty())
			return jsonObj;
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			// Entries with null keys are logged and skipped; null values are written as JSON null.
			if (entry.getKey() == null) {
				LOG.error("Key can't be null for snapshot property value : {} ", entry.getValue());
				continue;
			}
			jsonObj.addProperty(entry.getKey().toString(), (entry.getValue() == null) ? null : entry.getValue()
					.toString());
		}
		return jsonObj;
	}

	/**
	 * Generates MD5 checksum for the properties, or null if it can't be
	 * calculated.
	 */
	private String generateChecksum(Properties props) {
		// The digest covers key then value of each entry in the map's iteration order, with null
		// parts as empty strings; any exception yields null.
		if (props == null)
			return null;

		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance(DIGEST_ALGORITHM);
			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				StringBuilder sb = new StringBuilder();
				sb.append((entry.getKey() == null) ? "" : entry.getKey());
				sb.append((entry.getValue() == null) ? "" : entry.getValue());
				md5.update(sb.toString().getBytes("UTF-8"));
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md5.digest()) {
				// A 16-byte MD5 digest therefore gives a 32-character string.
				sb.append(String.format(FMT_HEX, b & MAX_BYTE));
			}
			return sb.toString();
		} catch (Exception ex) {
			LOG.warn("Unable to find the checksum of the config : {}", ex.getMessage());
			LOG.debug(ex, "Exeption while calculating checksum");
		}

		return null;
	}

	private void ensureCIName() {
		// The system property wins; the profile file is read only when that property is blank.
		String ciPropName = ClientContext.CONSUMER_NODE.getOneOpsProperty();
		this.ciName = System.getProperty(ciPropName);

		// Lets check the /etc/profile.d/oneops.conf

		if (StringUtils.isBlank(this.ciName)) {
			String oneOpsFileName = "/etc/profile.d/oneops.conf";
			// A failed read of the profile file is logged at debug level only and leaves ciName as
			// it was.
			if (FileUtils.exists(oneOpsFileName)) {
				try {
					Properties props = FileUtils.readProperties(oneOpsFileName);
					this.ciName = props.getProperty(ciPropName);
				} catch (Exception ex) {
					LOG.debug("Unable to find the ONEOPS_CI_NAME from OneOps file : {} : ", ex.getMessage());
					LOG.trace(ex, ex.getMessage());
				}
			}
		}
	}

	// A single snapshot file together with its in-memory configs
	private final class Snapshot {
		private String fileName;
		private File file;
		/**
		 * File.lastModified gives 0 for a missing file; write sets it to the write time, and
		 * migration sorts volumes by it.
		 */
		private long lastModified;
		/**
		 * Set by read: true after a parse or read error, false after a successful read, unchanged
		 * when the file is missing.
		 */
		private boolean corrupted;

		/**
		 * Milliseconds of the last successful load or flush; zero until one happens.
		 */
		private long bucketSyncTime;
		/**
		 * In-memory entries by snapshot key; it is the source of truth, and flush writes all of
		 * it.
		 */
		private Map<String, SnapshotConfig> bucket = new HashMap<>();

		private Snapshot(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * canRead, canWrite, read and write dereference file, so this must run before any of them.
		 */
		public void initialize() {
			this.file = new File(getRootDir() + this.fileName);
			this.lastModified = this.file.lastModified();
		}

		public synchronized boolean containsKey(String configPK) {
			return bucket.containsKey(configPK);
		}

		public synchronized SnapshotConfig get(String configPK) {
			return bucket.get(configPK);
		}

		public void put(String configPK, SnapshotConfig config) {
			synchronized (this) {
				bucket.put(configPK, config);
			}
		}

		/**
		 * Returns the removed config, or null when the key was absent, which callers use to decide
		 * whether to flush.
		 */
		public SnapshotConfig remove(String configPK) {

			synchronized (this) {
				if (bucket.containsKey(configPK)) {
					return bucket.remove(configPK);
				} else {
					return null;
				}
			}
		}

		/** Returns the seconds since the last load or flush */
		public long getSnapshotAge() {

			// Zero means the data was never synced, so store's age check never fires before the
			// first load or flush.
			if (bucketSyncTime <= 0)
				return 0;

			// Milliseconds to whole seconds; for example a sync 90 000 000 ms ago gives 90000.
			return Math.max(0L, (System.currentTimeMillis() - bucketSyncTime) / 1000);
		}

		/**
		 * Reads the file into a fresh map, then overlays the current in-memory entries so unsaved
		 * changes survive the reload.
		 */
		public synchronized boolean load() {
			if (!snapshotInitialized) {
				LOG.warn("Snapshot is not yet fully initialized, can't continue with load : {}", this.file);
				return false;
			}
			Map<String, SnapshotConfig> localBucket = new HashMap<>();
			JsonObject snapshotData = (snapshotInitialized) ? read() : null;

			// A missing, empty or unreadable file leaves the current map and sync time unchanged.
			if (snapshotData == null)
				return false;

			for (Map.Entry<String, JsonElement> entry : snapshotData.entrySet()) {
				String configPK = entry.getKey();
				JsonObject props = getAsJsonObject(snapshotData, configPK);
				localBucket.put(configPK, convertToSnapshotConfig(props));
			}

			// In-memory entries take precedence over the ones read from disk
			localBucket.putAll(bucket);
			bucket = localBucket;
			LOG.info("Successfully loaded Snapshot data from disk : {}, noOfEntries : {}", this.file, bucket.size());
			bucketSyncTime = System.currentTimeMillis();
			return true;
		}

		/**
		 * Writes the whole map as one JSON object keyed by snapshot key; false means nothing was
		 * written.
		 */
		public synchronized boolean flush() {
			if (!snapshotInitialized) {
				LOG.error("Snapshot is not yet fully initialized, can't continue with flush : {}", this.file);
				return false;
			}

			try {
				// An empty bucket counts as flushed without creating a file; an existing file is
				// rewritten, so removed configs do not come back.
				if (bucket.isEmpty() && !exists())
					return true;

				JsonObject snapshotData = new JsonObject();
				for (Map.Entry<String, SnapshotConfig> entry : bucket.entrySet()) {
					snapshotData.add(entry.getKey(), convertToJsonForFlush(entry.getValue()));
				}

				// On failure bucketSyncTime is not refreshed, so the age keeps growing and the
				// next store call tries again.
				if (canWrite() && write(snapshotData)) {
					bucketSyncTime = System.currentTimeMillis();
					LOG.info("Successfully persisted Snapshot data to disk : {}, noOfEntries : {}", this.file,
							snapshotData.entrySet().size());
					return true;
				}

				LOG.warn("Unable to persist Snapshot data to disk : {}, noOfEntries : {}", this.file,
						snapshotData.entrySet().size());

			} catch (Exception ex) {
				LOG.warn("There was some error while saving Snapshot data to disk : {}", this.file);
				LOG.debug(ex, "Exception while saving snapshot to disk");
			}
			return false;
		}

		/** Returns true if the snapshot file already exists */
		public boolean exists() {
			// False before initialize, since no File exists yet.
			return (this.file != null) ? this.file.exists() : false;
		}

		/** Returns true if the snapshot file can be read */

		public boolean canRead() {
			// A file that failed to parse is refused even if the file system allows reading it.
			return this.file.exists() && this.file.canRead() && !this.corrupted;
		}

		/** Returns true if the snapshot file can be written to. */
		public boolean canWrite() {

			// For a new file the parent directory is created if needed and must be writable.
			if (this.file.exists())
				return this.file.canWrite();

			return FileUtils.ensureDirExists(this.file.getParent()) && this.file.getParentFile().canWrite();
		}

		private JsonObject read() {
			JsonObject snapshotData = null;
			BufferedReader reader = null;
			try {
				LOG.debug("Reading snapshot {}", this.toString());
				// Lines are joined without separators, so the JSON must parse with its line breaks
				// removed.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				// An empty file gives null without marking the snapshot corrupted.
				if (sb.length() > 0) {
					snapshotData = new JsonParser().parse(sb.toString()).getAsJsonObject();
				}
				corrupted = false;
			} catch (FileNotFoundException e) {
				LOG.warn("Snapshot does not exists : {}", this);
			} catch (Exception e) {
				corrupted = true;
				LOG.error("Exception ({}) while reading snapshot : {}", e.getMessage(), this);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ignore) {
						LOG.trace("Error while closing the vlolume during read : {}", this);
					}
				}
			}

			return snapshotData;
		}

		/**
		 * Replaces the whole file; on success lastModified is set to the current time rather than
		 * read back from the file.
		 */
		private boolean write(JsonObject snapshot) {
			Writer writer = null;
			// Ensure the directory exists
			FileUtils.ensureDirExists(this.file.getParent());
			try {
				LOG.debug("Writing snapshot : {}", this);
				String text = snapshot.toString();
				writer = new OutputStreamWriter(new FileOutputStream(this.file), "UTF-8");
				writer.write(text, 0, text.length());
				lastModified = System.currentTimeMillis();
				return true;
			} catch (Exception e) {
				LOG.error("Exception ({}) while writing snapshot : {}", e.getMessage(), this);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
						LOG.warn("Erorr while closing the vlolume during write : {}", this);
					}
				}
			}

			return false;
		}

		@Override
		public String toString() {
			// Shows the full path once initialized, otherwise only the file name.
			return (this.file != null) ? this.file.getPath() : this.fileName;
		}

	}

	private static class SnapshotConfig {
		/**
		 * JSON field names of one stored entry, shared by flush, load and migration.
		 */
		private static final String PROPERTIES = "properties";
		private static final String CHECKSUM = "checksum";
		private static final String LAST_UPDATE_TIME = "lastUpdateTime";
		private static final String LAST_ACCESSED_TIME = "lastAccessedTime";

		private Properties properties;
		private String checksum;
		private long lastUpdateTime;
		private long lastAccessedTime;
		/**
		 * In-memory only and never persisted; tells convertToJsonForFlush to stamp the entry with
		 * the flush time.
		 */
		private boolean accessed;

		/**
		 * Both timestamps become the same current time and the accessed flag is cleared, so a
		 * fresh update counts as not yet read.
		 */
		private void updateConfig(Properties props, String checksum) {
			this.properties = props;
			this.checksum = checksum;
			this.lastUpdateTime = System.currentTimeMillis();
			this.lastAccessedTime = this.lastUpdateTime;
			this.accessed = false;
		}

		private Properties getProperties() {
			return this.properties;
		}

		private long getLastUpdateTime() {
			return this.lastUpdateTime;
		}

		private String getChecksum() {
			return this.checksum;
		}

		private boolean isAccessed() {
			return this.accessed;
		}

		private void setAccessed(boolean accessed) {
			this.accessed = accessed;
		}

		private long getLastAccessedTime() {
			return this.lastAccessedTime;
		}
	}

	/**
	 * Reports only whether the snapshot directory passed initialization, as the string "true" or
	 * "false".
	 */
	@Override
	public Map<String, Object> getTelemetryData() {
		Map<String, Object> map = new HashMap<>(1);
		map.put(SNAPSHOT_INIT_KEY, String.valueOf(this.snapshotInitialized));
		return map;
	}

}
