/*
 * Extends log4j's EnhancedPatternLayout with extra conversion letters. Its parser maps g, G, h, s,
 * e, a, v and m to a CustomPatternConverter tagged with a type code, and passes every other letter
 * to log4j's own parser. At format time most converters read their value from TransactionLogger or
 * GlobalLogMonContext. The m converter instead prints the event's rendered message.
 */
package com.miroro.platform.logging.log.util;

import com.miroro.platform.logging.client.type.TransactionLogger;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class CustomPatternLayout extends EnhancedPatternLayout {

    /**
     * Type codes that tell CustomPatternConverter which value to produce; they only need to differ
     * from one another.
     */
    static final int GUID_CONVERTER = 5000;
    static final int CHILD_TX_CONVERTER = 5001;
    static final int SERVER_NAME_CONVERTER = 5002;
    static final int SESSION_ID_CONVERTER = 5003;
    static final int TX_LEVEL_CONVERTER = 5004;
    static final int HEADER_CONVERTER = 5005;
    static final int MESSAGE_VERSION_CONVERTER = 5006;
    static final int MESSAGE_CONVERTER = 5007;

    public CustomPatternLayout() {
        super();
    }

    public CustomPatternLayout(final String pattern) {
        super(pattern);
    }

    @Override
    protected PatternParser createPatternParser(final String pattern) {
        return new CustomPatternParser(pattern);
    }
    
    private static class CustomPatternParser extends PatternParser {

        public CustomPatternParser(final String pattern) {
            super(pattern);
        }

        /**
         * Called by the base parser once a conversion letter is read; formattingInfo holds that
         * specifier's width and alignment, so padding applies to the custom values too.
         */
        protected void finalizeConverter(final char c) {
            PatternConverter pc = null;

            switch (c) {
                case 'g':
                    pc = new CustomPatternConverter(formattingInfo, GUID_CONVERTER);
                    // Clears the buffered specifier text before adding the converter, as the base
                    // parser does for its own letters, so that text is not written out as a
                    // literal.
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                case 'G':
                    pc = new CustomPatternConverter(formattingInfo, CHILD_TX_CONVERTER);
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                case 'h':
                    pc = new CustomPatternConverter(formattingInfo, SERVER_NAME_CONVERTER);
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                case 's':
                    pc = new CustomPatternConverter(formattingInfo, SESSION_ID_CONVERTER);
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                case 'e':
                    pc = new CustomPatternConverter(formattingInfo, TX_LEVEL_CONVERTER);
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                case 'a':
                    pc = new CustomPatternConverter(formattingInfo, HEADER_CONVERTER);
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                case 'v':
                    pc = new CustomPatternConverter(formattingInfo, MESSAGE_VERSION_CONVERTER);
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                // Replaces log4j's own m, so the message comes from getRenderedMessage in
                // convert(LoggingEvent).
                case 'm':
                    pc = new CustomPatternConverter(formattingInfo, MESSAGE_CONVERTER);
                    currentLiteral.setLength(0);
                    addConverter(pc);
                    break;

                default:
                    // Any other letter, such as d or p, keeps log4j's standard meaning.
                    super.finalizeConverter(c);
                    break;
            }
        }

    }

    private static class CustomPatternConverter extends PatternConverter {
        
        /**
         * Which value this converter emits; one of the type codes above.
         */
        private final int type;
        /**
         * Tab-separated context header, built on first use and then kept for the life of this
         * converter.
         */
        private String header;

        CustomPatternConverter(final FormattingInfo formattingInfo, final int type) {
            super(formattingInfo);
            this.type = type;
        }

        protected String convert(final LoggingEvent event) {
            try {
                // A RuntimeException while producing the value becomes the output itself, as its
                // message, instead of failing the log call.
                return (type == MESSAGE_CONVERTER) ? event.getRenderedMessage() : convert(type);
            } catch (RuntimeException x) {
                return x.getMessage();
            }
        }

        public String convert(final int type) {
            // Built on the first call whatever the type, so later changes in GlobalLogMonContext
            // do not show. With tenant t1, app a, data center dc, environment prod and version 2,
            // it is those five values joined by tab characters.
            if (header == null) {
                StringBuilder sb = new StringBuilder();
                sb.append(GlobalLogMonContext.INSTANCE.getTenant()).append('\t');
                sb.append(GlobalLogMonContext.INSTANCE.getAppId()).append('\t');
                sb.append(GlobalLogMonContext.INSTANCE.getDataCenter()).append('\t');
                sb.append(GlobalLogMonContext.INSTANCE.getEnvironment()).append('\t');
                sb.append(GlobalLogMonContext.INSTANCE.getAppVersion());
                header = sb.toString();
            }

            switch (type) {
                case GUID_CONVERTER:
                    // g prints the current transaction ID.
                    return TransactionLogger.getGUID().getCurrentTransactionID();

                case CHILD_TX_CONVERTER:
                    // G prints the top transaction ID.
                    return TransactionLogger.getGUID().getTopTransactionID();

                case SERVER_NAME_CONVERTER:
                    return GlobalLogMonContext.INSTANCE.getHostName();

                case SESSION_ID_CONVERTER:
                    return TransactionLogger.getSessionId();

                case TX_LEVEL_CONVERTER:
                    return String.valueOf(TransactionLogger.getLevel());

                case HEADER_CONVERTER:
                    return header;

                case MESSAGE_VERSION_CONVERTER:
                    return GlobalLogMonContext.INSTANCE.getLogMessageVersion();

                // Unknown codes give null, and so does MESSAGE_CONVERTER; convert(LoggingEvent)
                // handles the message before reaching this method.
                default:
                    return null;
            }
        }

    }
    
}
