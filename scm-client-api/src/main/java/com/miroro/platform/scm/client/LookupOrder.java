package com.miroro.platform.scm.client;

/** Order of resolution when aggregating to final value to use in app. The final
  * value might be surfaced to client in other more or less aggregation means.
  * This does NOT affect any override value list and current set value 
  * such as in Configuration.set.
 * This might not make sense depending on context of use.
 * 
 *
 */
public enum LookupOrder {
	
	/** Uses provider value first.
	 * 
	 */
	PROVIDER, // means provider is first and then the consumer overrides
	/** Uses the consumer value first
	 * 
	 */
	CONSUMER, // means consumer first then provider is used if no consumer value
	/** Uses the provider value first followed by the consumer value.  If provider
	 * and consumer are the same, it will still be computed
	 * 
	 */
	PROVIDER_CONSUMER, // both get computed even when the same property
	/** Uses the consumer value first followed by the provider value.  If provider
	 * and consumer are the same, it will still be computed.
	 * 
	 */
	CONSUMER_PROVIDER, // both get computed even when the same property
	/** Let's library decide
	 * 
	 */
	FINAL,
	/** Client will make a final decision on what you should use. This is usually
	 * applicable to complex types.
	 * 
	 */
	CLIENT,
	/** Let's library decide
	 * 
	 */
	DEFAULT
}
