/*
 * A mutable holder for one research point's fields, its tags, its follow-up flag and its Resource.
 * The tags list is handed out and taken in as the same object, so edits made through getTags
 * change this point.
 */
package util;

import java.util.ArrayList;

import org.openrdf.model.Resource;

/**
 * A research point on a bill. Point, source and reaction are held encrypted; quality and
 * position are plain text. Equality is by identity, since table rows keep the object while its
 * fields are edited.
 */
public class ResearchPoint {
	private String point = "";
	private String source = "";
	private String reaction = "";
	private String quality = "";
	private String position = "";
	/**
	 * Starts as an empty list, so callers can add tags without a null check until setTags replaces
	 * it.
	 */
	private ArrayList<String> tags = new ArrayList<String>();
	/**
	 * Starts false, as Java boolean fields do, until setNeedsFollowup is called.
	 */
	private boolean needsFollowup;
	/**
	 * Stays null until a Resource is assigned.
	 */
	private Resource pointResource;

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getReaction() {
		return reaction;
	}

	public void setReaction(String reaction) {
		this.reaction = reaction;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	public boolean needsFollowup() {
		return needsFollowup;
	}

	public void setNeedsFollowup(boolean needsFollowup) {
		this.needsFollowup = needsFollowup;
	}

	public Resource getPointResource() {
		return pointResource;
	}

	public void setPointResource(Resource pointResource) {
		this.pointResource = pointResource;
	}

}
