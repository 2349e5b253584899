/*
 * Loads email-templates-defaults.json from the classpath once and keeps the parsed tree in a
 * static field. It serves lookups by template type, then language code, then field, and also lists
 * every type and language pair. A missing or unreadable file is replaced by an empty object, so
 * lookups then give null and the pair list is empty.
 */
package io.olvid.keycloak.utils.mail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

public class EmailTemplateDefaults {
    private static final Logger logger = Logger.getLogger(EmailTemplateDefaults.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Object LOCK = new Object();
    /**
     * volatile plus the second null check under LOCK let threads read the cached tree without
     * locking, while only one thread parses the file. The class loader of whichever call loads
     * first is the one used; later loaders are ignored.
     */
    private static volatile JsonNode DEFAULTS = null;

    /* get the default templates from the classpath resources */
    private static JsonNode getDefaults(ClassLoader classLoader) {
        if (DEFAULTS == null) {
            synchronized (LOCK) {
                if (DEFAULTS == null) {
                    try(InputStream is = classLoader.getResourceAsStream("email-templates-defaults.json")) {
                        DEFAULTS = (is != null) ? MAPPER.readTree(is) : MAPPER.createObjectNode();
                    } catch (Exception e) {
                        logger.error("Failed to load email-templates-defaults.json", e);
                        DEFAULTS = MAPPER.createObjectNode();
                    }
                }
            }
        }
        return DEFAULTS;
    }

    // returns the template field (subject, bodyHtml or bodyText)
    // returns null if missing
    public static String get(ClassLoader classLoader, String templateType, String isoCode, String field) {
        JsonNode node = getDefaults(classLoader)
                .path(templateType)
                .path(isoCode)
                .path(field);

        // path() yields a missing node instead of null for absent keys, so the chain never throws.
        // An explicit JSON null also returns null, and a non-text value is converted by asText, so
        // 5 becomes "5".
        return (!node.isMissingNode() && !node.isNull()) ? node.asText() : null;
    }

    /* get all (template type, iso code) pairs */
    public static List<String[]> getAllKeys(ClassLoader classLoader) {
        List<String[]> keys = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> typeIt = getDefaults(classLoader).fields();
        while (typeIt.hasNext()) {
            Map.Entry<String, JsonNode> typeEntry = typeIt.next();
            Iterator<String> isoIt = typeEntry.getValue().fieldNames();
            while (isoIt.hasNext()) {
                // Each entry is {templateType, isoCode}, for example {"createUser", "fr"}.
                keys.add(new String[]{typeEntry.getKey(), isoIt.next()});
            }
        }
        return keys;
    }
}
