/*
 * Holds one vote on a bill: descriptive strings, the bill and vote RDF resources, and
 * per-legislator votes kept in two forms. One form is lists of legislators keyed by vote string;
 * the other maps each legislator to an ActualVote or IntendedVote. The distribution helpers count
 * list sizes into new maps. getVoteTally counts a supplied map and stores the result in the
 * distribution field, which isPassed reads, so it must run, or setDistribution must be called,
 * before isPassed means anything. Sorting groups votes by bill letter and number, with committee
 * motions first within a bill.
 */
package util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.openrdf.model.Resource;

/**
 * Summary of a single vote on a bill.
 * 
 */
public class VoteSummary implements Comparable
{
	private String motion = "";

	private String chamber = "";

	private String type = "";

	/**
	 * RDF resource for the vote itself; billResource below holds the resource for the bill it
	 * belongs to.
	 */
	private Resource voteResource;

	private String billNum = "";

	private Resource billResource;

	private String finalAction = "";

	private String voteMotion = "";

	/**
	 * Vote string mapped to the legislators who cast it; the legislator maps below are kept
	 * separately and this class does not sync them with these lists.
	 */
	private HashMap<String, ArrayList<Legislator>> castedVotes = new HashMap<String, ArrayList<Legislator>>();

	private HashMap<String, ArrayList<Legislator>> intendedVotes = new HashMap<String, ArrayList<Legislator>>();

	private HashMap<Legislator, ActualVote> legActualVotesMap = new HashMap<Legislator, ActualVote>();

	private HashMap<Legislator, IntendedVote> legIntendedVotesMap = new HashMap<Legislator, IntendedVote>();
	
	private String rollCallVoteDocURL = "";

	/**
	 * Tally from the last getVoteTally or setDistribution call; starts empty, which makes isPassed
	 * return false.
	 */
	private HashMap<String, Integer> distribution = new HashMap<String, Integer>();

	private String seqNum = "";

	private String session = "";

	private Date date = null;

	private String title = "";

	/**
	 * Plain counts set from outside; nothing in this class derives them from the vote maps or
	 * lists.
	 */
	private int yeas, nays, present, absent;
	
	/**
	 * Part of equals and hashCode, as are billNum, seqNum, chamber and motion, so changing any of
	 * them while the object sits in a hash set or map key leaves it under the wrong hash.
	 */
	private boolean needsProcessing;

	/**
	 * Case-sensitive prefix test, checked in this order: "HB" gives House and "S" gives Senate,
	 * but lowercase "house" matches nothing and is returned unchanged.
	 */
	public String getBody()
	{
		if (chamber.equals("lower") || chamber.startsWith("H"))
			return "House";
		else if (chamber.equals("upper") || chamber.startsWith("S"))
			return "Senate";
		else if(chamber.equals("conference"))
			return "Conference";
		else
			return chamber;
	}

	@Override
	public String toString()
	{
		return "VoteSummary [motion=" + motion + ", chamber=" + chamber + ", type=" + type + ", voteResource="
				+ voteResource + ", billNum=" + billNum + ", billResource=" + billResource + ", finalAction="
				+ finalAction + ", voteMotion=" + voteMotion + ", castedVotes=" + castedVotes + ", intendedVotes="
				+ intendedVotes + ", legActualVotesMap=" + legActualVotesMap + ", legIntendedVotesMap="
				+ legIntendedVotesMap + ", rollCallVoteDocURL=" + rollCallVoteDocURL + ", distribution=" + distribution
				+ ", seqNum=" + seqNum + ", session=" + session + ", date=" + date + ", title=" + title + ", yeas="
				+ yeas + ", nays=" + nays + ", present=" + present + ", absent=" + absent + ", needsProcessing="
				+ needsProcessing + "]";
	}

	/**
	 * Hashes billNum, chamber, motion, needsProcessing and seqNum with the usual 31 multiplier.
	 * 1231 and 1237 are the values Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((billNum == null) ? 0 : billNum.hashCode());

		result = prime * result + ((chamber == null) ? 0 : chamber.hashCode());
		result = prime * result + ((motion == null) ? 0 : motion.hashCode());
		result = prime * result + (needsProcessing ? 1231 : 1237);
		result = prime * result + ((seqNum == null) ? 0 : seqNum.hashCode());
		return result;
	}

	/**
	 * Compares the same five fields that hashCode uses, null-safely, so equal objects hash
	 * equally; dates, titles and vote maps play no part.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VoteSummary other = (VoteSummary) obj;

		if (billNum == null)
		{
			if (other.billNum != null)
				return false;
		}
		else if (!billNum.equals(other.billNum))
			return false;

		if (seqNum == null)
		{
			if (other.seqNum != null)
				return false;
		}
		else if (!seqNum.equals(other.seqNum))
			return false;

		if (chamber == null)
		{
			if (other.chamber != null)
				return false;
		}
		else if (!chamber.equals(other.chamber))
			return false;

		if (motion == null)
		{
			if (other.motion != null)
				return false;
		}
		else if (!motion.equals(other.motion))
			return false;

		if (needsProcessing != other.needsProcessing)
			return false;

		return true;
	}

	public Resource getVoteResource()
	{
		return voteResource;
	}

	public void setVoteResource(Resource voteResource)
	{
		this.voteResource = voteResource;
	}

	/**
	 * Both bill numbers must be non-null and non-empty, since they are compared and their first
	 * characters read; different letters order by character code, so "H5" sorts before "S5".
	 */
	public int compareTo(Object o)
	{
		if (o instanceof VoteSummary)
		{
			VoteSummary otherVote = (VoteSummary) o;

			if (billNum.equals(otherVote.billNum))
			{
				// committee votes sort ahead of other votes on the same bill
				if (motion.contains("Comm.") && otherVote.motion.contains("Comm."))
				{
					// When both motions are committee motions on the same bill, they fall back to
					// plain text order of the motion.
					return getMotion().compareTo(otherVote.getMotion());
				}
				else if (motion.contains("Comm."))
				{
					return -1;
				}
				else if (otherVote.motion.contains("Comm."))
				{
					return 1;
				}
				else
					return hashCode() - o.hashCode();
			}

			else if (getBillNum().charAt(0) == otherVote.getBillNum().charAt(0))
			{
				// Numeric rather than text order within a letter: "H12" against "H3" gives 12 - 3
				// = 9, so H3 sorts first.
				return getJustBillNum(getBillNum()) - getJustBillNum(otherVote.getBillNum());
			}
			else
				return getBillNum().charAt(0) - otherVote.getBillNum().charAt(0);

		}
		else
			return hashCode() - o.hashCode();
	}

	/**
	 * Keyed by legislator, so a second call for the same legislator replaces the earlier vote.
	 */
	public void addActualLegVote(Legislator leg, ActualVote vote)
	{
		legActualVotesMap.put(leg, vote);
	}

	/**
	 * Removes whatever entry the legislator has, whichever vote it holds.
	 */
	public void removeActualLegVote(Legislator leg, ActualVote vote)
	{
		legActualVotesMap.remove(leg);
	}

	public void addIntendedLegVote(Legislator leg, IntendedVote vote)
	{
		legIntendedVotesMap.put(leg, vote);
	}

	public void removeIntendedLegVote(Legislator leg, IntendedVote vote)
	{
		legIntendedVotesMap.remove(leg);
	}

	public HashMap<String, ArrayList<Legislator>> getCastedVotes()
	{
		return castedVotes;
	}

	public void setCastedVotes(HashMap<String, ArrayList<Legislator>> castedVotes)
	{
		this.castedVotes = castedVotes;
	}

	/**
	 * Creates the list on first use of a vote string; the same legislator added twice appears
	 * twice and counts twice in getActualVoteDistribution.
	 */
	public void addCastedVote(String voteCast, Legislator leg)
	{
		if (!castedVotes.containsKey(voteCast))
		{
			castedVotes.put(voteCast, new ArrayList<Legislator>());
		}
		ArrayList<Legislator> legs = castedVotes.get(voteCast);
		legs.add(leg);
		castedVotes.put(voteCast, legs);
	}

	/**
	 * An absent vote string is still given an empty list, so it then shows up in the distribution
	 * with a count of 0; ArrayList.remove drops only the first equal legislator.
	 */
	public void removeCastedVote(String voteCast, Legislator leg)
	{
		if (!castedVotes.containsKey(voteCast))
		{
			castedVotes.put(voteCast, new ArrayList<Legislator>());
		}
		ArrayList<Legislator> legs = castedVotes.get(voteCast);
		legs.remove(leg);
		castedVotes.put(voteCast, legs);
	}

	public String getRollCallVoteDocURL()
	{
		return rollCallVoteDocURL;
	}

	public void setRollCallVoteDocURL(String rollCallVoteDocURL)
	{
		this.rollCallVoteDocURL = rollCallVoteDocURL;
	}

	/**
	 * Returns the number that follows the first digit in the bill number, or -1 if it has none.
	 */
	public static int getJustBillNum(String billNum)
	{
		// Scans for the first digit and parses from there to the end: "HB 123" finds the digit at
		// index 3 and returns 123.
		for (int i = 0; i < billNum.length(); i++)
		{
			Character c = billNum.charAt(i);

			if (Character.isDigit(c))
			{
				String num = billNum.trim().substring(i);
				// Integer.valueOf throws NumberFormatException if anything but digits follows, as
				// in "HB12A".
				return Integer.valueOf(num);
			}
		}
		// No digit at all, as in "HR"; in compareTo such a bill sorts ahead of any numbered bill
		// with the same first letter.
		return -1;
	}

	public String getMotion()
	{
		return motion;
	}

	public void setMotion(String motion)
	{
		this.motion = motion;
	}

	public String getChamber()
	{
		return chamber;
	}

	public void setChamber(String chamber)
	{
		this.chamber = chamber;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getBillNum()
	{
		return billNum;
	}

	public void setBillNum(String billNum)
	{
		this.billNum = billNum;
	}

	public Resource getBillResource()
	{
		return billResource;
	}

	public void setBillResource(Resource billResource)
	{
		this.billResource = billResource;
	}

	public HashMap<String, ArrayList<Legislator>> getIntendedVotes()
	{
		return intendedVotes;
	}

	public void setIntendedVotes(HashMap<String, ArrayList<Legislator>> intendedVotes)
	{
		this.intendedVotes = intendedVotes;
	}

	public HashMap<Legislator, ActualVote> getLegActualVotesMap()
	{
		return legActualVotesMap;
	}

	public void setLegActualVotesMap(HashMap<Legislator, ActualVote> legActualVotesMap)
	{
		this.legActualVotesMap = legActualVotesMap;
	}

	public HashMap<Legislator, IntendedVote> getLegIntendedVotesMap()
	{
		return legIntendedVotesMap;
	}

	public void setLegIntendedVotesMap(HashMap<Legislator, IntendedVote> legIntendedVotesMap)
	{
		this.legIntendedVotesMap = legIntendedVotesMap;
	}

	/**
	 * Builds a fresh map of list sizes, leaving the distribution field alone: lists Yea=[a,b] and
	 * Nay=[c] give Yea=2, Nay=1.
	 */
	public HashMap<String, Integer> getActualVoteDistribution()
	{
		HashMap<String, Integer> distribution = new HashMap<String, Integer>();

		for (String key : castedVotes.keySet())
		{
			ArrayList<Legislator> legs = castedVotes.get(key);
			distribution.put(key, legs.size());
		}

		return distribution;
	}

	public HashMap<String, Integer> getIntendedVoteDistribution()
	{
		HashMap<String, Integer> distribution = new HashMap<String, Integer>();

		for (String key : intendedVotes.keySet())
		{
			ArrayList<Legislator> legs = intendedVotes.get(key);
			distribution.put(key, legs.size());
		}

		return distribution;
	}

	/**
	 * Only the values of voteMap are counted; its keys are ignored. Yea and Nay start at 0, so the
	 * result always has both numbers: three "Yea" and one "Excused" return "3-0" and store Yea=3,
	 * Nay=0, Excused=1.
	 */
	public String getVoteTally(HashMap<String, ActualVote> voteMap)
	{
		HashMap<String, Integer> distribution = new HashMap<String, Integer>();
		
		distribution.put("Yea", 0);
		distribution.put("Nay", 0);
		
		for (String key : voteMap.keySet())
		{
			ActualVote vote = voteMap.get(key);
			
			if (!distribution.containsKey(vote.getVote()))
			{
				distribution.put(vote.getVote(), 0);
			}

			int count = distribution.get(vote.getVote());
			count++;
			distribution.put(vote.getVote(), count);
		}
		// Overwrites the stored tally that isPassed and getDistribution read.
		this.distribution = distribution;

		return distribution.get("Yea") + "-" + distribution.get("Nay");
	}

	public boolean isPassed()
	{
		// After getVoteTally the map has at least Yea and Nay, so this reduces to a strict Yea >
		// Nay test, and a tie counts as not passed.
		if (distribution.size() > 1)
		{
			if (distribution.get("Yea") > distribution.get("Nay"))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public String getFinalAction()
	{
		// Normalizes again on read; for values stored through the setter this changes nothing.
		return finalAction.toUpperCase().trim();
	}

	public void setFinalAction(String finalAction)
	{
		// Stored uppercased and trimmed, so " passed " becomes "PASSED"; setVoteMotion does the
		// same.
		this.finalAction = finalAction.toUpperCase().trim();
	}

	public String getVoteMotion()
	{
		return voteMotion.toUpperCase().trim();
	}

	public void setVoteMotion(String voteMotion)
	{
		this.voteMotion = voteMotion.toUpperCase().trim();
	}

	public HashMap<String, Integer> getDistribution()
	{
		return distribution;
	}

	public void setDistribution(HashMap<String, Integer> distribution)
	{
		this.distribution = distribution;
	}

	public String getSeqNum()
	{
		return seqNum;
	}

	public void setSeqNum(String seqNum)
	{
		this.seqNum = seqNum;
	}

	public String getSession()
	{
		return session;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public int getYeas()
	{
		return yeas;
	}

	public void setYeas(int yeas)
	{
		this.yeas = yeas;
	}

	public int getNays()
	{
		return nays;
	}

	public void setNays(int nays)
	{
		this.nays = nays;
	}

	public int getPresent()
	{
		return present;
	}

	public void setPresent(int present)
	{
		this.present = present;
	}

	public int getAbsent()
	{
		return absent;
	}

	public void setAbsent(int absent)
	{
		this.absent = absent;
	}

	public boolean isNeedsProcessing()
	{
		return needsProcessing;
	}

	public void setNeedsProcessing(boolean needsProcessing)
	{
		this.needsProcessing = needsProcessing;
	}

}
