package com.miroro.platform.scm.client.storage;

import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.impl.BaseContext;
import com.miroro.platform.scm.client.exception.ClientException;
import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.scm.client.impl.PropertyFetchResponse;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base store that resolves a config by walking a context's scope hierarchy and merging each level
 * into the caller's Properties. Subclasses supply the per-scope read and the store type.
 */
public abstract class PropertyStoreImpl implements PropertyStore {

	protected ConfigurationManager configurationManager = null;

	private static final Logger LOG = LoggerFactory.getLogger(PropertyStoreImpl.class);

	@Override
	public ConfigurationManager getConfigurationManager(){
		return configurationManager;
	}

	@Override
	public void setConfigurationManager(ConfigurationManager configurationManager){
		this.configurationManager = configurationManager;
	}

	@Override
	public PropertyFetchStatus fetchProperties(Context context, String configName, Properties aggregator, LookupOrder lookupOrder,
		PropertyFetchResponse fetchResponse){

		// Every path below must assign status; FAILED is what a lookup order with no matching case
		// returns.
		PropertyFetchStatus status = PropertyFetchStatus.FAILED;
		PropertyFetchStatus consumerStatus = PropertyFetchStatus.FAILED;
		PropertyFetchStatus providerStatus = PropertyFetchStatus.FAILED;

		// A null lookup order, or a service asking for its own config, skips the strategies. When
		// lookupOrder is set, context must have a non-null consumer.
		if (lookupOrder == null || context.getConsumer().equals(context.getService())){
			LOG.debug("Parent service asking config {} for itself with context : {}", configName, context);
			status = fetch(context, configName, aggregator, fetchResponse);
			addResolution(status, context, aggregator, fetchResponse);
		} else {

			Context fetchContext = null;

			switch (lookupOrder){

			// fetch from context's service in provider mode
			case PROVIDER:
				LOG.debug("LookUp Strategy : PROVIDER for config : {}", configName);
				status = fetchFromProvider(context, configName, aggregator, fetchResponse);
				break;

			// fetch from context's service in consumer mode
			case CONSUMER:
				LOG.debug("LookUp Strategy : CONSUMER for config : {}", configName);
				LOG.debug("Fetching config : {}, {} ", configName, context);
				status = fetch(context, configName, aggregator, fetchResponse);
				addResolution(status, context, aggregator, fetchResponse);
				break;

			// fetch from provider in both consumer and provider mode
			case PROVIDER_CONSUMER:
				LOG.debug("LookUp Strategy: PROVIDER_CONSUMER for config : {}", configName);
				// Provider first, then consumer, into the same aggregator. The consumer pass runs
				// only if the provider pass did not fail; otherwise consumerStatus stays FAILED
				// and so does the result.
				providerStatus = fetchFromProvider(context, configName, aggregator, fetchResponse);
				if (providerStatus != PropertyFetchStatus.FAILED){
					consumerStatus = fetch(context, configName, aggregator, fetchResponse);
					addResolution(consumerStatus, context, aggregator, fetchResponse);
				}
				status = deduceStatus(providerStatus, consumerStatus);
				break;

			// fetch in consumer mode first, then in provider mode
			case CONSUMER_PROVIDER:
				LOG.debug("LookUp Strategy : CONSUMER_PROVIDER for config : {}", configName);
				LOG.debug("Fetching config : {}, {}", configName, context);
				// The consumer resolution is recorded even when it fails outright; then the
				// provider pass is skipped.
				consumerStatus = fetch(context, configName, aggregator, fetchResponse);
				addResolution(consumerStatus, context, aggregator, fetchResponse);
				if (consumerStatus != PropertyFetchStatus.FAILED){
					providerStatus = fetchFromProvider(context, configName, aggregator, fetchResponse);
				}
				status = deduceStatus(providerStatus, consumerStatus);
				break;

			// fetch from context's service in consumer mode
			case FINAL:
				LOG.debug("LookUp Strategy: FINAL for config : {}", configName);
				fetchContext = getProviderContext(context);
				LOG.debug("Fetching config : {}, {}", configName, fetchContext);
				status = fetch(fetchContext, configName, aggregator, fetchResponse);
				addResolution(status, fetchContext, aggregator, fetchResponse);
				break;

			// fetch from context's service as a client
			case CLIENT:
				LOG.debug("LookUp Strategy : CLIENT for config : {}", configName);
				fetchContext = getClientContext(context);
				LOG.debug("Fetching config : {}, {}", configName, fetchContext);
				status = fetch(fetchContext, configName, aggregator, fetchResponse);
				addResolution(status, fetchContext, aggregator, fetchResponse);
				break;

			case DEFAULT:

				/* 0. check if the context's (consumer, service) is found under configuration persistence
				 */
				LOG.debug("Looking for config : {}, {}", configName, context);
				status = fetch(context, configName, aggregator, fetchResponse);
				addResolution(status, context, aggregator, fetchResponse);

				// Only NO_SUCH_CONFIG falls back to the provider's own scope. FAILED is returned
				// as is, so a store error is not masked by a second lookup.
				switch (status){
				case NO_SUCH_CONFIG: // if not found under the context's scope
					/* try to find the config under the service's scope where it has defined it.
					 **/
					LOG.debug("Config {} not defined by parent app. Look directly under service with context : {}",
						configName, fetchContext);
					fetchContext = getProviderContext(context);
					status = fetch(fetchContext, configName, aggregator, fetchResponse);
					addResolution(status, fetchContext, aggregator, fetchResponse);
					break;
				default:
					break;

				}
				break;

			}
		}

		return status;
	}

	/**
	 * Fetches every level of the scope, root included.
	 */
	public PropertyFetchStatus fetch(Context context, String configName, Properties aggregator, PropertyFetchResponse fetchResponse){
		return fetch(context, configName, aggregator, fetchResponse, false);
	}

	/**
	 * Splits the scope on "/" and fetches each prefix, root first. Scope "/a/b" gives ["", "a",
	 * "b"], so it fetches "/", "/a", "/a/b". With ignoreRoot it starts at "/a". The scope is
	 * expected to start with "/".
	 */
	public PropertyFetchStatus fetch(Context context, String configName, Properties aggregator, PropertyFetchResponse fetchResponse,
		boolean ignoreRoot){

		PropertyFetchStatus finalStatus = null;
		String scope = context.getScope();
		// iterate thru' the scope hierarchy and keep adding properties

		// The root scope "/" splits into no elements, so it stands as the root element alone.
		String[] scopeElements = "/".equals(scope) ? new String[] {""} : scope.split("/");
		StringBuilder partialScope = new StringBuilder("/");
		PropertyFetchStatus currentStatus;

		for (int i = ignoreRoot ? 1 : 0; i < scopeElements.length; i++){

			partialScope.append(scopeElements[i]);

			// fetch properties
			currentStatus = fetchProperties(context.getConsumer(), partialScope.toString(), configName, aggregator);

			LOG.debug("Fetch properties returned fetchStatus : {} for config : {}, scope : {}", currentStatus, configName,
				partialScope);

			// No separator after the root element, since partialScope already holds "/".
			if (i > 0){
				partialScope.append("/");
			}

			// Levels combine by deduceStatus: differing statuses give OKAY if any level was OKAY.
			// So (NO_SUCH_CONFIG, OKAY, FAILED) gives OKAY, while (NO_SUCH_CONFIG, FAILED) gives
			// FAILED.
			finalStatus = finalStatus == null ? currentStatus : deduceStatus(finalStatus, currentStatus);

		}

		return finalStatus == null ? PropertyFetchStatus.FAILED : finalStatus;
	}

	/**
	 * Reads one scope level for one consumer and merges it into aggregator.
	 */
	public abstract PropertyFetchStatus fetchProperties(String serviceName, String scope, String configName, Properties aggregator);

	/**
	 * Loads a properties stream. FileNotFoundException passes through unchanged and any other
	 * failure becomes a ClientException. The given reader is closed through the BufferedReader
	 * wrapper, and close errors are ignored.
	 */
	public Properties fetchProperties(Reader reader) throws FileNotFoundException, ClientException{

		Properties props = new Properties();

		BufferedReader br = null;
		try {

			br = new BufferedReader(reader);
			props.load(br);
			return props;

		} catch (FileNotFoundException ex){
			throw ex;
		} catch (Exception ex){
			throw new ClientException(ex);
		} finally {
			if (br != null){
				try {
					br.close();
				} catch (Exception e){}
			}
		}
	}

	// ////////////////////////////////PRIVATE UTILITY
	// METHODS///////////////////////////////////////////

	private PropertyFetchStatus fetchFromProvider(Context context, String configName, Properties aggregator,
		PropertyFetchResponse fetchResponse){
		// Steps 1 and 2 run only if the provider-context fetch did not fail. Both pass ignoreRoot,
		// so the root scope is not read again.
		PropertyFetchStatus status = PropertyFetchStatus.FAILED;

		/* 0. Search everywhere under the context service in provider mode
		 * ex. If context is (cart, order, pay), search under order, finalorder, paymentorder scopes
		 */
		Context fetchContext = getProviderContext(context);
		PropertyFetchStatus providerContextStatus = fetch(fetchContext, configName, aggregator, fetchResponse);
		addResolution(providerContextStatus, fetchContext, aggregator, fetchResponse);
		status = providerContextStatus;

		// TODO : dropping consumer in the un-managed mode
		if (status != PropertyFetchStatus.FAILED){

			// if this is called from the parent app only
			if (!context.getConsumer().equals(((BaseContext)context).getParentService())){

				/* 1. Search under the service's client consumer context
				 * ex. If context is (void, order, pay), search under order's client consumer context
				 * (order, void, pay)
				 */
				fetchContext = getProvidersClientContext(context);

				PropertyFetchStatus providerClientStatus = fetch(fetchContext, configName, aggregator, fetchResponse, true);
				addResolution(providerClientStatus, fetchContext, aggregator, fetchResponse);
				// TODO: Check if we need to ignore this particular failure
				status = deduceStatus(status, providerClientStatus);
			}

			/* 2. Search under the service's lower level global consumer context
			 * ex. If context is (cart, order, pay), search under order's lower level global context
			 * (order, pay)
			 */
			fetchContext = getProvidersConsumerContext(context);

			PropertyFetchStatus providerConsumerStatus = fetch(fetchContext, configName, aggregator, fetchResponse, true);
			addResolution(providerConsumerStatus, fetchContext, aggregator, fetchResponse);

			status = deduceStatus(status, providerConsumerStatus);

		}
		return status;
	}

	/* get a context for provider consumer
	 * for example, if context is (void, processorder, preorder),
	 * the provider consumer context is (processorder, preorder)
	 */
	private BaseContext getProvidersConsumerContext(Context context){
		BaseContext providersConsumerContext = new BaseContext(context);
		providersConsumerContext.setConsumer(context.getService());
		providersConsumerContext.setServices(((BaseContext)context).getServiceNames());
		return providersConsumerContext;
	}

	/* get a context for provider client consumer
	 * for example, if context is (void, processorder, preorder),
	 * provider consumer context is (processorder, processorder)
	 */
	private BaseContext getProvidersClientContext(Context context){
		// When the consumer is the parent service, the provider context serves instead.
		if (!context.getConsumer().equals(((BaseContext)context).getParentService())){
			BaseContext providersClientContext = new BaseContext(context);

			String provider = context.getService();
			String parent = ((BaseContext)context).getParentService();

			providersClientContext.setConsumer(provider);
			providersClientContext.setService(parent);
			providersClientContext.setService(provider);

			return providersClientContext;
		} else {
			return getProviderContext(context);
		}
	}

	/**
	 * Copy of the context with the consumer replaced by the service itself.
	 */
	private BaseContext getProviderContext(Context context){
		BaseContext providerContext = new BaseContext(context);
		providerContext.setConsumer(context.getService());
		return providerContext;
	}

	/**
	 * Copy of the context with the consumer replaced by the parent service.
	 */
	private BaseContext getClientContext(Context context){
		BaseContext clientContext = new BaseContext(context);
		clientContext.setConsumer(((BaseContext)context).getParentService());
		clientContext.setService(context.getService());
		return clientContext;
	}

	/**
	 * Equal statuses return that status. Different ones return OKAY if either is OKAY, else
	 * FAILED. For example, (OKAY, NO_SUCH_CONFIG) gives OKAY and (NO_SUCH_CONFIG, FAILED) gives
	 * FAILED.
	 */
	private PropertyFetchStatus deduceStatus(PropertyFetchStatus first, PropertyFetchStatus second){
		Set<PropertyFetchStatus> statusSet = new HashSet<PropertyFetchStatus>(2);
		statusSet.add(first);
		statusSet.add(second);

		if (statusSet.size() == 1){
			return statusSet.iterator().next();
		} else {
			if (statusSet.contains(PropertyFetchStatus.OKAY)){
				return PropertyFetchStatus.OKAY;
			}
		}
		return PropertyFetchStatus.FAILED;
	}

	private void addResolution(PropertyFetchStatus status, Context ctx, Properties properties,
		PropertyFetchResponse fetchResponse){
		// Records only successful levels, and only once a configuration manager is attached.
		if (configurationManager != null && status == PropertyFetchStatus.OKAY){
			fetchResponse.addResolution(ctx.getConsumer(), ctx.getScope(), getStoreType());
		}
	}

	@Override
	public Map<String, Object> getTelemetryData(){
		return null;
	}
}
