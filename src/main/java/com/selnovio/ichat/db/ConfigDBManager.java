package com.selnovio.ichat.db;

import com.selnovio.ichat.bean.Config;

import java.util.HashMap;

/**
 * The signed-in user's settings, as key and value.
 */
public class ConfigDBManager extends BaseDBManager<Config> {

    static ConfigDBManager manager;

    private ConfigDBManager() {
        super(Config.class);
    }

    public static ConfigDBManager getManager() {
        if (manager == null) {
            manager = new ConfigDBManager();
        }
        return manager;
    }

    /**
     * Every stored setting; a key never saved is absent.
     */
    public HashMap<String, String> queryConfigs() {
        HashMap<String, String> configs = new HashMap<String, String>();
        for (Config config : mBeanDao.queryList(null)) {
            configs.put(config.key, config.value);
        }
        return configs;
    }

    public void saveConfig(String key, String value) {
        Config config = new Config();
        config.key = key;
        config.value = value;
        mBeanDao.insert(config);
    }

    /**
     * Closes the database, so the next getManager opens the file of the account current then.
     */
    public static void destory() {
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }
}
