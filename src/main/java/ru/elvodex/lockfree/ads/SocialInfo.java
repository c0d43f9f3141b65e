/*
 * Holds package-visible fields for one social post: picture, IDs, likes and comments.
 */
package ru.elvodex.lockfree.ads;

public class SocialInfo {
	int social;
	String userPicture;
	int postID;
	int likes;
	int comments;
	int userID;

	public SocialInfo() {
	};
}
