/*
 * Holds one legislator's engagement task on a bill: the ontology resources for the legislator, the
 * task and the bill, engagement and completion flags, a note, a vote intention and the accounts
 * assigned to the task. The legislator name and bill description are kept only for display. The
 * getters and setters store and return fields as given, and getEmailText assembles a plain-text
 * summary from the display fields, the decrypted note and the assigned people's full names.
 */
package util;

import java.util.ArrayList;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

public class LegislatorTask{
    private boolean shouldEngage;
    private boolean isCompleted = false;
    private Resource  legResource;
    private Resource  legTaskResource;
    private Resource  billResource;
    /**
     * getEmailText passes this value through AES.decrypt, so it holds the encoded form of the note
     * rather than the readable text.
     */
    private String note = "";
    private String voteIntention = "";
    private ArrayList<Account> assignedPeople = new ArrayList<Account>();
    private String legName = "";//for display
    private String billDesc = "";//for display

    public boolean isShouldEngage(){
        return shouldEngage;
    }

    public void setShouldEngage(boolean shouldEngage){
        this.shouldEngage = shouldEngage;
    }

    public boolean isCompleted(){
        return isCompleted;
    }

    public void setCompleted(boolean isCompleted){
        this.isCompleted = isCompleted;
    }

    public Resource getLegResource(){
        return legResource;
    }

    public void setLegResource(Resource legResource){
        this.legResource = legResource;
    }

    public Resource getLegTaskResource(){
        return legTaskResource;
    }

    public void setLegTaskResource(Resource legTaskResource){
        this.legTaskResource = legTaskResource;
    }

    /**
     * The literal four-character string "null" is reported as a real null, while an empty note is
     * returned unchanged as "".
     */
    public String getNote(){
        if(note != null && note.equals("null"))
            return null;
        return note;
    }

    public void setNote(String note){
        this.note = note;
    }

    @Override
    public String toString(){
        return "LegislatorTask [shouldEngage=" + shouldEngage + ", isCompleted=" + isCompleted + ", legResource="
                + legResource + ", legTaskResource=" + legTaskResource + ", billResource=" + billResource + ", note="
                + note + ", voteIntention=" + voteIntention + ", assignedPeople=" + assignedPeople + "]";
    }

    public String getVoteIntention(){
        return voteIntention;
    }

    public void setVoteIntention(String voteIntention){
        this.voteIntention = voteIntention;
    }

    public ArrayList<Account> getAssignedPeople(){
        return assignedPeople;
    }

    public void setAssignedPeople(ArrayList<Account> assignedPeople){
        this.assignedPeople = assignedPeople;
    }

    public Resource getBillResource(){
        return billResource;
    }

    public void setBillResource(Resource billResource){
        this.billResource = billResource;
    }

    public String getLegName(){
        return legName;
    }

    public void setLegName(String legName){
        this.legName = legName;
    }
    
    public String getBillDesc(){
        return billDesc;
    }

    public void setBillDesc(String billDesc){
        this.billDesc = billDesc;
    }

    /**
     * Lines are added in a fixed order: the bill description followed by a blank line, the
     * legislator, the status, then the note, the intention and the people. Each optional line is
     * left out when its value is null or empty, but the legislator and status lines always appear,
     * so a new task with no other data yields "Legislator: \nStatus: Incomplete\n".
     */
    public String getEmailText(){
        String text = "";
        if(billDesc != null && billDesc.length() > 0){
            text += billDesc+"\n\n";
        }
        text += "Legislator: "+legName+"\n";
        text += "Status: "+(isCompleted? "DONE":"Incomplete")+"\n";
        // The note is decrypted twice, once to test whether it is empty and once to print it, so a
        // note that decrypts to "" adds no line.
        if(note != null && AES.decrypt(note).length() > 0)
            text += "Note: "+AES.decrypt(note)+"\n";
        if(voteIntention != null && voteIntention.length() > 0)
            text += "Intention: "+voteIntention+"\n";
        if(assignedPeople != null && assignedPeople.size() > 0){
          ArrayList<String> names = new ArrayList<String>();
          for(Account acct : assignedPeople)
              names.add(acct.getFullName());
            // The joined names follow "People:" directly, and no newline is appended after them.
            text += "People:"+NHOntologyClientInterface.makeListIntoString(names);
        }
        return text;
    }
}
