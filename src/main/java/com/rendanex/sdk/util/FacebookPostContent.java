/*
 * Holds the message, name, caption, description, picture URL and link URL for one post, all
 * starting as empty strings.
 */
package com.rendanex.sdk.util;

public class FacebookPostContent { 
	public String	postMsg;
	public String	postName;
	public String	postCaption;
	public String	postDescription;
	public String	postPictureUrl;
	public String	postLinkUrl;	
		 
	public FacebookPostContent() {
		postMsg			= "";
		postName		= "";
		postCaption		= "";
		postDescription	= "";
		postPictureUrl	= "";
		postLinkUrl		= "";		
	}	
	
}
