package io.github.mivivia.iptvboss.utils.bossauth;

/**
 * What the current licence allows. Only a validation the licence server confirmed makes a Pro
 * member; without one (no licence, a refusal, or no answer) the program runs as free, and the
 * free-tier limits below apply.
 */
public class BossAuthorization {

	private static final int FREE_MAX_USERS = 1;
	private static final int FREE_MAX_SOURCES = 1;
	private static final int FREE_MAX_EPG_SOURCES = 1;
	private static final int FREE_MAX_LAYOUTS = 3;

	private final boolean proMember;

	/**
	 * A null response stands for "not validated".
	 */
	public BossAuthorization(ValidationResponse validationResponse) {
		this.proMember = validationResponse != null && validationResponse.valid();
	}

	public boolean isProMember() {
		return proMember;
	}

	public int getMaxUsers() {
		return FREE_MAX_USERS;
	}

	public int getMaxSources() {
		return FREE_MAX_SOURCES;
	}

	public int getMaxEpgSources() {
		return FREE_MAX_EPG_SOURCES;
	}

	public int getMaxLayouts() {
		return FREE_MAX_LAYOUTS;
	}
}
