/*
 * Holds one legislative action on a bill (its description text, chamber, bill number, state,
 * session, two dates and an order number) and turns the raw description into display text.
 * getSimpleDescription rewrites vote and effective-date fragments into short 'Passed' or 'Killed'
 * sentences, reading Driver.groupName and Driver.currentSession. hasHearingInfo and
 * getDateInDescription read hearing markers and dates out of the same text. setDescription cleans
 * the text as it is stored, so every reader sees the cleaned form. Actions sort against each other
 * by order number or calendar date, and against committee meetings by a date from
 * NHOntologyClientInterface.
 */
package util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import main.Driver;

import ont.NHOntologyClientInterface;

import org.openrdf.model.Resource;

/**
 * Equality and hashing use only bill number, chamber, description and the two dates, so types,
 * state, session and order number never affect them.
 */
public class BillAction implements Comparable, CalendarItem
{
    private String description = "";
    /**
     * setTypes stores the caller's list itself rather than a copy, so later changes the caller
     * makes to that list show here.
     */
    private ArrayList<String> types = new ArrayList<String>();
    private String chamber = "";
    private String billNum = "";
    private String state = "";
    private String session = "";
    /**
     * Stays null until setActionResource is called.
     */
    private Resource actionResource;
    /**
     * Both dates start as the time the object was built and keep that value until a setter
     * replaces them.
     */
    private Date calendarDate = new Date();
    private Date legislativeDate = new Date();
    /**
     * Sort key for compareTo when compareByDate is false; defaults to 0.
     */
    private int orderNumber;
    /**
     * Only the receiving object's flag is read in compareTo: order number when false, calendar
     * date when true.
     */
    private boolean compareByDate = false;
    
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Works on a copy of the description. It drops markers, records any effective-date tail,
     * normalizes a roll-call span, cuts at ' HC' or ' HJ', then rewrites vote results as 'Passed
     * <body>: <vote>' or 'Killed in <body>: <vote>'. The OT3rdg case returns right after its
     * rewrite. The other cases fall through to a final trim at the last semicolon, which
     * re-appends the effective date. Any description containing 'Please Note:' yields an empty
     * string, because every later check fails on empty text.
     */
    public String getSimpleDescription()
    {
        String text = description;
        
        if( Driver.groupName.equals("OR") ) {
            text = text.replace( "==TIME CHANGE==", "" ).trim();
        }
        
        text = text.replace( " 20Y-4N", "" );
        if( text.contains( "Please Note:" ) ) {
            text = "";
        }
        
        // When several markers appear, the later checks win, so 'eff.' beats 'Effective ' and
        // 'Eff.'. The tail runs from the marker to the end of the text.
        String effDate = "";
        if( text.contains( "Eff." ) ) {
            effDate = text.substring( text.indexOf( "Eff." ) ).trim();
        }
        if( text.contains( "Effective " ) ) {
            effDate = text.substring( text.indexOf( "Effective" ) ).trim();
        }
        if( text.contains( "eff." ) ) {
            effDate = text.substring( text.indexOf( "eff." ) ).trim();
        }
        
        String temp = "";
        if( text.contains( "Y-" ) && text.contains( ", RC " ) && text.indexOf( "N,", text.indexOf( ", RC " ) ) >= 0 ) {
            // The span runs from ", RC " through two characters past the first "N," after it. An
            // "N," that comes only before ", RC " does not start this step.
            temp = text.substring( text.indexOf( ", RC " ), text.indexOf( "N,", text.indexOf( ", RC " ) ) + 3 );
            // For text 'Pass, RC 200Y-150N, MA; 01/05/2021', temp is ', RC 200Y-150N, ' and this
            // replace gives 'Pass, RC MA; 01/05/2021'. The next replace restores 'Pass, RC
            // 200Y-150N, MA; 01/05/2021' with single spacing. temp is kept for the 'RC, MA' branch
            // below.
            text = text.replace( temp, ", RC " );
            
            System.out.println( "now:" + text + "|" + temp + "|" );
            text = text.replace( ", RC MA", temp.trim() + " MA" );
        }
        
        // Everything from the first ' HC', and then the first ' HJ', onward is dropped, along with
        // any date or note after it.
        if( text.contains( " HC" ) ) {
            text = text.substring( 0, text.indexOf( " HC" ) ).trim();
        }
        if( text.contains( " HJ" ) ) {
            text = text.substring( 0, text.indexOf( " HJ" ) ).trim();
        }
        
        // Here the vote is taken from the stored description, not the cleaned text. The exception
        // is a text holding 'MA,': then the vote is rebuilt from the text, from 'MA,' up to its
        // last semicolon. This branch returns at once, so it skips the semicolon trim and the
        // effective date below.
        if( text.contains("OT3rdg" ) ) 
        {
            String vote = "";
            if( description.contains( "; RC" ) ) {
                // Takes everything after the first ')' in the description.
                vote = description.substring( description.indexOf( ")" ) + 1 );
                vote = vote.replace( "OT3rdg;", "" );
                vote = vote.replace( "  ", " " );
            }
            else if( description.contains( "RC" ) ) {
                vote = description.substring( description.indexOf( "RC" ) );
                vote = vote.replace( "OT3rdg;", "" );
                vote = vote.replace( "  ", " " );
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ";" ) );
                }
            }
            
            if( text.contains(  "Amendment"  ) ) {
                vote += "with Amendment";
            }
            if( text.contains(  "MA,"  ) ) {
                vote = text.substring( text.indexOf( "MA," ) );
                vote = vote.replace( "OT3rdg;", "" );
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ";" ) );
                }
            }
            
            if( text.contains( "Pass" ) ) {
                if( text.contains( "Amendment" ) && text.contains( "MA" ) ) {
                    text = "Passed " + getBody() + " with Amendment: " + vote;
                }
                else {
                    text = "Passed " + getBody() + ": " + vote;
                }
            }
            if( text.contains( "Inex" ) ) {
                text = "Killed in " + getBody() + ": " + vote;
            }
            
            // Removes 'with Amendment' where it sits directly after the current session value, as
            // happens when the vote ends with that value and the suffix was appended above.
            text = text.replace( Driver.currentSession + "with Amendment", Driver.currentSession );
            return text;
        }
        
        // Example: take text 'Ought to Pass: MA VV; 01/05/2021', chamber 'lower' and no 'RC' in
        // the description. The vote becomes 'MA VV; 01/05/2021', is cut at its last semicolon to
        // 'MA VV', and the result is 'Passed House: MA VV'.
        if( text.contains( "MA VV" ) ||  text.contains( "MA, VV" ) ||
            text.contains( "MA DV" ) ||  text.contains( "MA, DV" ) ) {
            String vote = "";
            if( description.contains( "RC" ) ) {
                vote = description.substring( description.indexOf( "RC" ) );
                vote = vote.replace( "OT3rdg;", "" );
                vote = vote.replace( "  ", " " );
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ";" ) );
                }
            }
            if( text.contains(  "Amendment"  ) ) {
                vote += "with Amendment";
            }
            // Any 'MA' in the text replaces the vote built from the description just above.
            if( text.contains(  "MA"  ) ) {
                vote = text.substring( text.indexOf( "MA" ) );
                vote = vote.replace( "OT3rdg;", "" );
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ";" ) );
                }
            }
              
            if( text.contains( "Pass" ) ) {
                if( text.contains( "Amendment" ) && text.contains( "MA" ) ) {
                    text = "Passed " + getBody() + " with Amendment: " + vote;
                }
                else {
                    text = "Passed " + getBody() + ": " + vote;
                }
            }
            if( text.contains( "Inex" ) ) {
                text = "Killed in " + getBody() + ": " + vote;
            }
            
            text = text.replace( Driver.currentSession + "with Amendment", Driver.currentSession );
        }
        else if( text.contains( "MA RC" ) ) { 
            String vote = "";
            if( description.contains( "RC)" ) ) {
                vote = description.substring( 0, description.indexOf( "RC" ) );
                vote = vote.replace( "OT3rdg;", "" );
                vote = vote.replace( "  ", " " );
                
                if( vote.contains(  ")"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ")" )+1 );
                }
            }
            else if( description.contains( "RC" ) ) {
                vote = description.substring( description.indexOf( "RC" ) );
                vote = vote.replace( "OT3rdg;", "" );
                vote = vote.replace( "  ", " " );
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ";" ) );
                }
            }
            if( text.contains(  "Amendment"  ) ) {
                vote += "with Amendment";
            }
            if( text.contains(  "MA"  ) ) {
                vote = text.substring( text.indexOf( "MA" ) );
                vote = vote.replace( "OT3rdg;", "" );
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ";" ) );
                }
            }
              
            if( text.contains( "Pass" ) ) {
                if( text.contains( "Amendment" ) && text.contains( "MA" ) ) {
                    text = "Passed " + getBody() + " with Amendment: " + vote;
                }
                else {
                    text = "Passed " + getBody() + ": " + vote;
                }
            }
            if( text.contains( "Inex" ) ) {
                text = "Killed in " + getBody() + ": " + vote;
            }
            
            text = text.replace( Driver.currentSession + "with Amendment", Driver.currentSession );
        }
        else if( text.contains( "RC, MA" ) ||  text.contains( "RC MA" ) ) 
        {
            String vote = "";
            
            if( Driver.testMode ) {
                System.out.println( "desc part:" + description );
            }
            if( description.contains( "RC)" ) ) {
                vote = description.substring( 0, description.indexOf( "RC" ) );
                vote = vote.replace( "OT3rdg;", "" );
                vote = vote.replace( "  ", " " );
                
                if( vote.contains(  ")"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ")" )+1 );
                }
                
                if( Driver.testMode ) {
                    System.out.println( "vote part:" + vote );
                }
            }
            else if( description.contains( "RC" ) ) {
                // Reuses the roll-call span cut out earlier: for temp ', RC 200Y-150N, ' the vote
                // is 'RC 200Y-150N'. In this branch the vote is cut at its first semicolon, not
                // its last.
                if( temp.length() > 0 ) {
                    vote = temp.substring( temp.indexOf( "RC" ), temp.lastIndexOf( "," ) );
                }
                else {
                    vote = description.substring( description.indexOf( "RC" ) );
                    vote = vote.replace( "OT3rdg;", "" );
                    vote = vote.replace( "  ", " " );
                }
                
                if( Driver.testMode ) {
                    System.out.println( "vote part:" + vote );
                }
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.indexOf( ";" ) );
                }
            }
            
            if( text.contains(  "MA"  ) && vote.length() == 0 ) {
                vote = text.substring( text.indexOf( "MA" ) );
                vote = vote.replace( "OT3rdg;", "" );
                
                if( vote.contains(  ";"  ) ) {
                    vote = vote.substring( 0, vote.lastIndexOf( ";" ) );
                }
            }
              
            if( text.contains( "Pass" ) ) {
                if( text.contains( "Amendment" ) && text.contains( "MA" ) ) {
                    text = "Passed " + getBody() + " with Amendment: " + vote;
                }
                else {
                    text = "Passed " + getBody() + ": " + vote;
                }
            }
            if( text.contains( "Inex" ) ) {
                text = "Killed in " + getBody() + ": " + vote;
            }
            
            text = text.replace( Driver.currentSession + "with Amendment", Driver.currentSession );
        }
          
        // A '; RC)' result replaces the text with the description up to and including its first
        // ')'. Otherwise, a semicolon that is not part of '; CC)' marks a trailing part to drop at
        // the last semicolon. Any 'eff.' tail is then removed and the effective date found earlier
        // is appended.
        if( text.contains( "; RC)" ) )
        {
            text = description.substring( 0, description.indexOf( ")" ) + 1 );
        }
        else if( text.contains( ";" )  && !text.contains( "; CC)" ) ) {
                text = text.substring( 0, text.lastIndexOf( ";" ) );
                
                if( text.contains( "eff." ) ) {
                    text = text.substring( 0, text.indexOf( "eff." ) ).trim();
                }
                
                System.out.println( "ed:" + effDate );
                if( effDate.length() > 0 ) {
                    text += "; " + effDate;
                }
        }
        
        return text;
    }
    
    /**
     * True only when the description names a hearing or a session, or starts with 'Presentation'.
     * A description starting with '=' passes this first test only if it is a continued executive
     * session or a time change. Any 'Early Session' entry is excluded.
     */
    public boolean hasHearingInfo() 
    {
        if( description.startsWith( "=" ) && !description.contains( "==CONTINUED== Executive Session" )  &&
            !description.contains( "TIME CHANGE==" ) ) {
            return false;
        }

        if( description.contains( "Early Session" ) ) {
            return false;
        }
        
        if( !( description.contains( "Hearing" ) || 
               description.contains(  "Session"  ) ||
               description.startsWith(  "Presentation"  ) ) ) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Cleans the text before storing it: fixes both 'Seesion' spellings, rewrites three compact
     * date tokens in MM/dd/yyyy form, and strips bracket markers and the comma after '=='. '[%];'
     * is removed before the bare '[%]' so its semicolon goes with it. A null argument throws
     * NullPointerException.
     */
    public void setDescription(String newDescription)
    {
        newDescription = newDescription.replace( "Seesion", "Session" );
        newDescription = newDescription.replace( "020421", "02/04/2021" );
        newDescription = newDescription.replace( "021721", "02/17/2021" );
        newDescription = newDescription.replace( "021821", "02/18/2021" );
        newDescription = newDescription.replace( "seesion", "Session" );
        newDescription = newDescription.replace( "[&] ", "" );
        newDescription = newDescription.replace( "[%];", "" );
        newDescription = newDescription.replace( "[%]", "" );
        newDescription = newDescription.replace( "==,", "==" );
        newDescription = newDescription.replace( "[^]", "" ).trim();
        newDescription = newDescription.replace( "[ ^ ]", "" ).trim();
        
        this.description = newDescription;
    }

    public String getChamber()
    {
        return chamber;
    }
    
    /**
     * 'lower', or any value starting with 'H', gives 'House'. 'upper', or any value starting with
     * 'S', gives 'Senate'. The House check runs first. Any other chamber, including the empty
     * default, is returned as it is.
     */
    public String getBody()
    {
        if( chamber.equals( "lower" ) || chamber.startsWith( "H" ) ) {
            return "House";
        }
        if( chamber.equals( "upper" ) || chamber.startsWith( "S" ) ) {
            return "Senate";
        }
        return this.chamber;
    }
    
    public void setChamber(String chamber)
    {
        this.chamber = chamber;
    }
    
    public String toString()
    {
        return description;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, with a null field counting as 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( billNum == null ) ? 0 : billNum.hashCode() );
        result = prime * result + ( ( calendarDate == null ) ? 0 : calendarDate.hashCode() );
        result = prime * result + ( ( chamber == null ) ? 0 : chamber.hashCode() );
        result = prime * result + ( ( description == null ) ? 0 : description.hashCode() );
        result = prime * result + ( ( legislativeDate == null ) ? 0 : legislativeDate.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        BillAction other = (BillAction)obj;
        if( billNum == null ) {
            if( other.billNum != null ) {
                return false;
            }
        }
        else if( !billNum.equals( other.billNum ) ) {
            return false;
        }
        if( calendarDate == null ) {
            if( other.calendarDate != null ) {
                return false;
            }
        }
        else if( !calendarDate.toString().equals( other.calendarDate.toString() ) ) {
            return false;
        }
        if( chamber == null ) {
            if( other.chamber != null ) {
                return false;
            }
        }
        else if( !chamber.equals( other.chamber ) ) {
            return false;
        }
        if( description == null ) {
            if( other.description != null ) {
                return false;
            }
        }
        else if( !description.equals( other.description ) ) {
            return false;
        }
        if( legislativeDate == null ) {
            if( other.legislativeDate != null ) {
                return false;
            }
        }
        else if( !legislativeDate.toString().equals( other.legislativeDate.toString() ) ) {
            return false;
        }
        return true;
    }

    public ArrayList<String> getTypes()
    {
        return types;
    }

    public void setTypes( ArrayList<String> types )
    {
        this.types = types;
    }

    public String getBillNum()
    {
        return billNum;
    }

    public void setBillNum( String billNum )
    {
        this.billNum = billNum;
    }
    
    /**
     * A CommitteeMeeting is compared by setting the date NHOntologyClientInterface derives from
     * this action against the meeting's start time. Another BillAction orders by the difference of
     * order numbers (3 against 7 gives -4), unless this action's compareByDate is set, in which
     * case calendar dates decide. Any other object orders by hash difference.
     */
    public int compareTo( Object o )
    {
        if( o instanceof CommitteeMeeting ) {
            CommitteeMeeting other = (CommitteeMeeting)o;

            Date d = NHOntologyClientInterface.getDateFromBillAction( this );
            return d.compareTo( other.getStartTime() );
        }
        else if( o instanceof BillAction ) {
            BillAction otherAction = (BillAction)o;

            if( !compareByDate ) {
                return this.orderNumber - otherAction.orderNumber;
            }
            
            return calendarDate.compareTo(otherAction.calendarDate);
        }
        else {
            return this.hashCode() - o.hashCode();
        }
    }

    public String getState()
    {
        return state;
    }

    public void setState( String state )
    {
        this.state = state;
    }

    public String getSession()
    {
        return session;
    }

    public void setSession( String session )
    {
        this.session = session;
    }

    public Resource getActionResource()
    {
        return actionResource;
    }

    public void setActionResource( Resource actionResource )
    {
        this.actionResource = actionResource;
    }

    public Date getCalendarDate()
    {
        return calendarDate;
    }

    public void setCalendarDate( Date calendarDate )
    {
        this.calendarDate = calendarDate;
    }

    public Date getLegislativeDate()
    {
        return legislativeDate;
    }

    /**
     * Reads a date from ' for <date>' text, or from a committee report line containing '/' plus
     * the current session. For example, 'Hearing for 02/04/2021 (10:00)' narrows to 'for
     * 02/04/2021 (10:00)', then to '02/04/2021 (10:00)', then to '02/04/2021'. Returns null when
     * neither pattern applies.
     */
    public Date getDateInDescription() 
    {
        Date d = null;
        if( description.contains( " for " ) && !description.contains( "House Request for" ) && //House Request for Presence has no date
            !description.contains( "for the Arts" ) && !description.contains( "CofC hearing" )) {
        String text = description.substring( description.indexOf( " for "  ) ).trim();
        text = text.substring( text.indexOf( " " ) ).trim();
        if( text.contains( "(" ) ) {
            text = text.substring( 0, text.indexOf( "(" ) ).trim();
        }
        
        DateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy" );
        try {
            d = formatter.parse( text );
        }
        catch( Exception e ) {
            // A parse failure prints the stack trace and returns null instead of throwing.
            e.printStackTrace();
            return null;
        }
        }
        else if( description.contains( "Committee Report" ) && description.contains( "/" + Driver.currentSession ) ) 
        {
            // Starts two characters before the first '/' so the month is included. The text then
            // ends at the first ';' or '(' after that point.
            String text = description.substring( description.indexOf( "/" ) - 2).trim(); //12/09
            if( text.contains( ";" ) ) {
                text = text.substring( 0, text.indexOf(";") ).trim();
            }
            if( text.contains( "(" ) ) {
                text = text.substring( 0, text.indexOf( "(" ) ).trim();
            }
            
            DateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy" );
            try {
                d = formatter.parse( text );
            }
            catch( Exception e ) {
                e.printStackTrace();
                return null;
            }
        }

        return d;
    }

    public void setLegislativeDate( Date legislativeDate )
    {
        this.legislativeDate = legislativeDate;
    }

    public int getOrderNumber()
    {
        return orderNumber;
    }

    public void setOrderNumber( int orderNumber )
    {
        this.orderNumber = orderNumber;
    }

    public boolean isCompareByDate()
    {
        return compareByDate;
    }

    public void setCompareByDate( boolean compareByDate )
    {
        this.compareByDate = compareByDate;
    }

    public String getDescWithDate()
    {
        // Appends the calendar date as formatted by NHOntologyClientInterface.getDateText, in
        // parentheses after the description.
        return description + " (" + NHOntologyClientInterface.getDateText( calendarDate ) + ")";
    }

}
