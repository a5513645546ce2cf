package com.miroro.platform.logging.client.data;

/**
 * {@link LogLevel} provides severity levels for the log messages
 */
@Deprecated
public enum LogLevel
{
    FINE(1), INFO(2), WARNING(3), ERROR(4);

    private int level = 0;

    private LogLevel(int level)
    {
        this.level = level;
    }

    /**
     * @param level the numeric severity to look up
     * @return the matching level, or null if none matches
     */
    public static LogLevel getLogLevelEnum(int level)
    {
        // Linear scan over the four constants; any number outside 1 to 4, such as 0 or 5, returns
        // null.
        LogLevel logLevel = null;
        for (LogLevel tmpLevel : LogLevel.values())
        {
            if (tmpLevel.level == level)
            {
                logLevel = tmpLevel;
                break;
            }
        }
        return logLevel;
    }
}
