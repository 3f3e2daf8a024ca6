package com.sydelix.lcm.sdk.user;

/**
 * The logged-in user: the platform user id and the user's name.
 */
public class User {

	private final long mUserId;
	private final String mNickname;

	public User(long userId, String nickname) {
		mUserId = userId;
		mNickname = nickname == null ? "" : nickname;
	}

	/**
	 * The user id as the platform knows it (Platform.getUserId); 0 when it is no number.
	 */
	public static User fromPlatformId(String userId, String nickname) {
		long id = 0;
		if (userId != null) {
			try {
				id = Long.parseLong(userId.trim());
			} catch (NumberFormatException e) {
				id = 0;
			}
		}
		return new User(id, nickname);
	}

	/** The platform user id. */
	public long getUserId() {
		return mUserId;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof User) && ((User) o).mUserId == mUserId;
	}

	@Override
	public int hashCode() {
		return (int) (mUserId ^ (mUserId >>> 32));
	}

	@Override
	public String toString() {
		return "User{userId=" + mUserId + ", nickname=" + mNickname + "}";
	}
}
