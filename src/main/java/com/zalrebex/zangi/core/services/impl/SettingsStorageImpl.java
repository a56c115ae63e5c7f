/*
 * Wraps one private SharedPreferences file with an in-memory map that mirrors it. The constructor
 * loads every stored entry into the map and seeds CURRENT_COUNTRY_ISO when it is absent. Each put
 * updates the map first and then the shared editor, committing only when asked, while each get
 * reads the map alone and falls back to the default. With no Context the editor stays null, so
 * every put returns false and every get returns its default.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsStorageImpl extends BaseService implements PreferencesService {

	private static final String TAG = SettingsStorageImpl.class.getCanonicalName();

	private SharedPreferences preferences;
	/**
	 * One editor is shared by every put, so uncommitted writes stay pending until a later commit,
	 * for any key, writes them all.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Holds the values the getters return; the file is read only once, in the constructor.
	 */
	private static Map<String, Object> cache;

	public static SettingsStorageImpl getInstance() {
		return SettingsStorageHolder.instance;
	}

	private SettingsStorageImpl() {
		Context context = ZangiApplication.getContext();
		cache = new HashMap<String, Object>();
		if (context != null) {
			preferences = context.getSharedPreferences(
					"com.zalrebex.zangi.core.c.b", Context.MODE_PRIVATE);
			editor = preferences.edit();
			// Copies every stored entry so that later gets never read the file.
			Map<String, Object> fullCache = (Map<String, Object>) preferences.getAll();
			cache = new HashMap<String, Object>();
			for (Map.Entry<String, Object> entry : fullCache.entrySet()) {
				cache.put(entry.getKey(), entry.getValue());
			}
			// When CURRENT_COUNTRY_ISO is absent but Constants.currentCountryExtra holds an ISO,
			// the country found for it fills the key; a failed lookup leaves it to the fallback
			// below.
			if (!cache.containsKey("CURRENT_COUNTRY_ISO") && cache.containsKey(Constants.currentCountryExtra)) {
				String iso = (String) cache.get(Constants.currentCountryExtra);
				Country country = ZangiApplication.getInstance().getZangiCommonStorageService().findConversation(iso);
				if(country != null) {
					this.putCache("CURRENT_COUNTRY_ISO", country.getIso());
				}
			}
			// The fallback takes the first country from getAllConversations, so that list must not
			// be empty. The value goes into the map only, not the editor, so it is not saved to
			// the file.
			if(!cache.containsKey("CURRENT_COUNTRY_ISO")) {
				List<Country> countries = ZangiApplication.getInstance().getZangiCommonStorageService().getAllConversations();
				this.putCache("CURRENT_COUNTRY_ISO", countries.get(0).getIso());
			}
		}
	}

	@Override
	public boolean isActive() {
		Logger.info(TAG, "starting...");
		return true;
	}

	@Override
	public boolean isConnected() {
		Logger.info(TAG, "stopping...");
		return true;
	}

	@Override
	public boolean putStringAndCommit(String code, String value, boolean isCommit) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return false;
		} else {
			// The map is updated before the editor, so with isCommit false a read right after
			// already sees the new value; putString("a","x") then getString("a",null) gives "x"
			// before the file holds it.
			this.putCache(code, value);
			editor.putString(code, value);
			if (isCommit) {
				// Returns commit's success flag; without commit the method returns true.
				return editor.commit();
			}
			return true;
		}
	}

	@Override
	public boolean putString(String code, String value) {
		return putStringAndCommit(code, value, false);
	}

	@Override
	public boolean putLongAndCommit(String code, long value, boolean isCommit) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return false;
		} else {
			this.putCache(code, value);
			editor.putLong(code, value);
			if (isCommit) {
				return editor.commit();
			}
			return true;
		}
	}

	@Override
	public boolean putLong(String code, long value) {
		return putLongAndCommit(code, value, false);
	}

	@Override
	public boolean putIntAndCommit(String code, int value, boolean isCommit) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return false;
		} else {
			this.putCache(code, value);
			editor.putInt(code, value);
			if (isCommit) {
				return editor.commit();
			}
			return true;
		}
	}

	@Override
	public boolean putInt(String code, int value) {
		return putIntAndCommit(code, value, false);
	}

	@Override
	public boolean putFloatAndCommit(String code, float value, boolean isCommit) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return false;
		} else {
			this.putCache(code, value);
			editor.putFloat(code, value);
			if (isCommit) {
				return editor.commit();
			}
			return true;
		}
	}

	@Override
	public boolean putBooleanAndCommit(String code, boolean value,
			boolean isCommit) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return false;
		} else {
			this.putCache(code, value);
			editor.putBoolean(code, value);
			if (isCommit) {
				return editor.commit();
			}
			return true;
		}
	}

	@Override
	public boolean putBoolean(String code, boolean value) {
		return putBooleanAndCommit(code, value, false);
	}

	@Override
	public String getString(String code, String def) {
		
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return def;
		}
		// Reads the map only; a key written as another type throws ClassCastException at the cast
		// below.
		Object obj = cache.get(code);
		if(obj == null) {
			return def;
		}
		
		return (String)obj;
	}

	@Override
	public long getLong(String code, long def) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return def;
		}
		Object obj = cache.get(code);
		if(obj == null) {
			return def;
		}
		
		return (Long)obj;
	}

	@Override
	public int getInt(String code, int def) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return def;
		}
		
		Object obj = cache.get(code);
		if(obj == null) {
			return def;
		}
		
		// A value stored by putLong under this key fails here, since a Long is not an Integer.
		return (Integer)obj;
	}

	@Override
	public float getFloat(String code, float def) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return def;
		}
		
		Object obj = cache.get(code);
		if(obj == null) {
			return def;
		}
		
		return (Float)obj;
	}

	@Override
	public boolean getBoolean(String code, boolean def) {
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return def;
		}
		
		Object obj = cache.get(code);
		if(obj == null) {
			return def;
		}
		
		return (Boolean)obj;
	}

	@Override
	public boolean clearAll() {
		// The map is cleared before the editor check; the editor path clears and commits in one
		// step.
		cache.clear();
		if (editor == null) {
			Logger.error(TAG, "Settings are null");
			return false;
		} else {
			return editor.clear().commit();
		}
	}

	public synchronized void putCache(String key, Object value) {
		// The net effect is a plain put: a new key is inserted, and the loop then sets the same
		// value on the matching entry, so an existing key gets the new value.
		if(!cache.containsKey(key)) {
			cache.put(key, value);
		}
		
		for (Map.Entry<String, Object> entry : cache.entrySet()) {
			if(entry.getKey().equals(key)) {
				entry.setValue(value);
			}
		}
	}

	private static class SettingsStorageHolder {
		private static final SettingsStorageImpl instance = new SettingsStorageImpl();
	}
}
