package io.olvid.keycloak.rest.api.users;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.olvid.keycloak.jpa.OlvidConfigurationDao;
import io.olvid.keycloak.rest.api.apiModels.users.ImportConfigHistoryEntryModel;
import io.olvid.keycloak.rest.api.apiModels.users.ImportConfigResponseModel;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Keeps per-manager import configs for a realm as one JSON map stored under
 * "configFileManagement", so every save rewrites the whole map.
 */
public class ImportConfigManagementHelper {
    protected static final Logger logger = Logger.getLogger(ImportConfigManagementHelper.class);

    /**
     * Maximum number of historical entries kept per manager, beyond the
     * current config. When saving a new config, only the prior current config is
     * pushed onto history; older entries past this size are dropped.
     */
    private static final int MAX_HISTORY_ENTRIES = 1;

    /**
     * Reads the full map of ImportConfigResponseModel keyed by managerUserId. A stored map that
     * cannot be parsed throws IllegalStateException, so that no save writes over it.
     */
    private static Map<String, ImportConfigResponseModel> readAllConfigs(EntityManager em, ObjectMapper objectMapper, String realmId) {
        String json = OlvidConfigurationDao.getStringConfiguration(em, realmId, "configFileManagement");
        // No stored value means that no manager has saved a config yet.
        if (json == null) {
            return new LinkedHashMap<>();
        }
        try {
            // A LinkedHashMap keeps the stored key order when the map is written back.
            return objectMapper.readValue(json, new TypeReference<LinkedHashMap<String, ImportConfigResponseModel>>() {});
        } catch (Exception e) {
            logger.warn("ImportConfigManagementHelper: failed to parse stored configFileManagement JSON", e);
            throw new IllegalStateException("stored configFileManagement cannot be parsed", e);
        }
    }

    /**
     * Returns the saved import config for managerUserId, or null if none or if the stored map
     * cannot be parsed.
     */
    public static ImportConfigResponseModel getImportConfig(EntityManager em, ObjectMapper objectMapper, String realmId, String managerUserId) {
        try {
            return readAllConfigs(em, objectMapper, realmId).get(managerUserId);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Replaces the saved import config for managerUserId. The previous current
     * config (if any) is prepended to history (capped to MAX_HISTORY_ENTRIES).
     * createdAt is preserved when the entry already exists; otherwise it is
     * initialized to "now".
     */
    public static ImportConfigResponseModel saveImportConfig(EntityManager em, ObjectMapper objectMapper, String realmId, Object newConfig, String managerUserId) throws Exception {
        Map<String, ImportConfigResponseModel> allConfigs = readAllConfigs(em, objectMapper, realmId);
        ImportConfigResponseModel existing = allConfigs.get(managerUserId);

        // One millisecond timestamp is used for updatedAt and, on a first save, for createdAt.
        long now = System.currentTimeMillis();

        ImportConfigResponseModel envelope = new ImportConfigResponseModel();
        envelope.setConfig(newConfig);
        envelope.setUpdatedAt(now);
        envelope.setUpdatedBy(managerUserId);

        List<ImportConfigHistoryEntryModel> history;
        if (existing != null) {
            envelope.setCreatedAt(existing.getCreatedAt());
            // Copied into a new list, so the insert and trims below work on a list owned here.
            history = existing.getHistory() != null ? new ArrayList<>(existing.getHistory()) : new ArrayList<>();
            ImportConfigHistoryEntryModel previous = new ImportConfigHistoryEntryModel();
            previous.setConfig(existing.getConfig());
            previous.setSavedAt(existing.getUpdatedAt());
            previous.setSavedBy(existing.getUpdatedBy());
            // History is kept newest first. With a cap of 1, only the config just replaced
            // survives: after a third save the history holds the second config, and the first is
            // gone.
            history.add(0, previous);
            while (history.size() > MAX_HISTORY_ENTRIES) {
                history.remove(history.size() - 1);
            }
        } else {
            envelope.setCreatedAt(now);
            history = new ArrayList<>();
        }
        envelope.setHistory(history);

        allConfigs.put(managerUserId, envelope);

        // The full map is written back, and the other managers' entries are carried over unchanged
        // from readAllConfigs.
        OlvidConfigurationDao.setConfiguration(em, realmId, "configFileManagement", objectMapper.writeValueAsString(allConfigs));
        return envelope;
    }
}
