package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.layouts.Layout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user of the layouts' outputs and of the XC server. The M3U links are kept per layout id. The
 * activity fields are read from their own columns and are not part of the constructor.
 */
public class User {

	/**
	 * One source the user may stream from: enabled flag, expiry (epoch seconds, 0 for none) and an
	 * optional alternate provider URL. Stored as JSON, so it keeps a no-argument constructor and
	 * bean accessors.
	 */
	public static class Credential {
		private int sourceId;
		private boolean enabled;
		private long expiry;
		private String alturl;

		public Credential() {
		}

		public int getSourceId() {
			return sourceId;
		}

		public void setSourceId(int sourceId) {
			this.sourceId = sourceId;
		}

		public boolean getEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public long getExpiry() {
			return expiry;
		}

		public void setExpiry(long expiry) {
			this.expiry = expiry;
		}

		public String getAlturl() {
			return alturl;
		}

		public void setAlturl(String alturl) {
			this.alturl = alturl;
		}
	}

	private final int userNumber;
	private String userName;
	private String password;
	private ArrayList<Credential> credentials;
	private HashMap<Integer, String> m3uLinks;
	private HashMap<Integer, String> tinyM3uLinks;
	private boolean enabled;
	private String emailAddress;
	private long lastSyncAt;
	private long lastPlayedAt;
	private String lastPlayedType;
	private String lastPlayedName;
	private String lastPlayedStreamId;

	public User(int userNumber, String userName, String password, ArrayList<Credential> credentials,
			HashMap<Integer, String> m3uLinks, HashMap<Integer, String> tinyM3uLinks, boolean enabled, String emailAddress) {
		this.userNumber = userNumber;
		this.userName = userName;
		this.password = password;
		this.credentials = credentials == null ? new ArrayList<>() : credentials;
		this.m3uLinks = m3uLinks == null ? new HashMap<>() : m3uLinks;
		this.tinyM3uLinks = tinyM3uLinks == null ? new HashMap<>() : tinyM3uLinks;
		this.enabled = enabled;
		this.emailAddress = emailAddress;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public ArrayList<Credential> getCredentials() {
		return credentials;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public HashMap<Integer, String> getM3uLinks() {
		return m3uLinks;
	}

	public HashMap<Integer, String> getTinyM3uLinks() {
		return tinyM3uLinks;
	}

	/**
	 * The user's link to the layout's playlist, or "" when none was published yet.
	 */
	public String getM3uLink(Layout layout) {
		String link = m3uLinks.get(layout.getLayoutId());
		return link == null ? "" : link;
	}

	public void setM3uLink(Layout layout, String link) {
		m3uLinks.put(layout.getLayoutId(), link);
	}

	/**
	 * The shortened form of the layout link, or "" when none was made yet.
	 */
	public String getTinyM3uLink(Layout layout) {
		String link = tinyM3uLinks.get(layout.getLayoutId());
		return link == null ? "" : link;
	}

	public void setTinyM3uLink(Layout layout, String link) {
		tinyM3uLinks.put(layout.getLayoutId(), link);
	}

	/**
	 * Forgets every published link and shortened link, for all layouts.
	 */
	public void clearGeneratedLinks() {
		m3uLinks.clear();
		tinyM3uLinks.clear();
	}

	public long getLastSyncAt() {
		return lastSyncAt;
	}

	public void setLastSyncAt(long lastSyncAt) {
		this.lastSyncAt = lastSyncAt;
	}

	public long getLastPlayedAt() {
		return lastPlayedAt;
	}

	public void setLastPlayedAt(long lastPlayedAt) {
		this.lastPlayedAt = lastPlayedAt;
	}

	public String getLastPlayedType() {
		return lastPlayedType;
	}

	public void setLastPlayedType(String lastPlayedType) {
		this.lastPlayedType = lastPlayedType;
	}

	public String getLastPlayedName() {
		return lastPlayedName;
	}

	public void setLastPlayedName(String lastPlayedName) {
		this.lastPlayedName = lastPlayedName;
	}

	public String getLastPlayedStreamId() {
		return lastPlayedStreamId;
	}

	public void setLastPlayedStreamId(String lastPlayedStreamId) {
		this.lastPlayedStreamId = lastPlayedStreamId;
	}

	/**
	 * The user name, as the user pickers show it.
	 */
	@Override
	public String toString() {
		return userName;
	}
}
