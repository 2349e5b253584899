/*
 * Wraps a JBoss logger so that debug, info and error messages are colored with ANSI escape
 * sequences and reset afterwards. Info and error lines also get a fixed symbol prefix.
 */
package io.olvid.keycloak.utils.logger;

import org.jboss.logging.Logger;

public class ColorLogger {
    protected static final Logger logger = Logger.getLogger(ColorLogger.class);

    public void logDebug(String logging){
            logger.debug("\033[34m" + logging + "\033[0m");
        }

    public void logInfo(String logging){
        String emoticone = "\uD83D\uDE00";
        logger.info(emoticone + "\033[32m" + logging + "\033[0m");
    }

    public void logError(String logging){
        String emoticone = "\uD83D\uDE08";
        logger.error( emoticone + "\033[31m" + logging + "\033[0m");
    }
}
