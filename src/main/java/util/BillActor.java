/*
 * Holds one person tied to a bill (name, position, notes, an RDF resource and a representation
 * flag) and orders actors by position and then by name. getNote hides placeholder notes, and
 * toString prints every field.
 */
package util;

import org.openrdf.model.Resource;

public class BillActor implements Comparable
{
    private String name;
    private String position;
    private String note;
    private String contactInfoNote;
    private Resource billActorResource;
    private boolean isRepresentingUs; //for OR - to flag which legislators are representing us
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getPosition()
    {
        return position;
    }
    
    public void setPosition(String position)
    {
        this.position = position;
    }

    public String getNote()
    {
        // Null notes, one-character notes and the literal text 'null' all read as an empty string,
        // so callers can print the result directly.
        if( note == null || note.length() == 1 || note.equals( "null" ) ) {
            return "";
        }
        
        return note;
    }

    public void setNote( String note )
    {
        this.note = note;
    }

    public Resource getBillActorResource()
    {
        return billActorResource;
    }

    public void setBillActorResource( Resource billActorResource )
    {
        this.billActorResource = billActorResource;
    }
    
    public String toString()
    {
        return "BillActor [name=" + name + ", position=" + position + ", note=" + note + ", contactInfoNote="
                + contactInfoNote + ", billActorResource=" + billActorResource + ", isRepresentingUs="
                + isRepresentingUs + "]";
    }

    /**
     * Actors with equal, non-null positions order by name, and otherwise by position, a missing position first. Other
     * objects order by hash difference.
     */
    public int compareTo( Object obj )
    {
        if( obj instanceof BillActor ) {
            BillActor other = (BillActor) obj;
            
            if( this.position != null && other.position != null && this.position.equals( other.position )) {
                // Names decide only when positions match: two 'Member' actors named 'Ames' and
                // 'Baker' give a negative result.
                return this.name.compareTo( other.name );
            }
            if( this.position == null || other.position == null ) {
                // Null against 'Chair' gives -1, 'Chair' against null gives 1, and two nulls give
                // 0.
                return this.position == null ? ( other.position == null ? 0 : -1 ) : 1;
            }
            return this.position.compareTo( other.position );
        }
        else {
            return this.hashCode() - obj.hashCode();
        }
    }

    public String getContactInfoNote()
    {
        return contactInfoNote;
    }

    public void setContactInfoNote( String contactInfoNote )
    {
        this.contactInfoNote = contactInfoNote;
    }

    public boolean isRepresentingUs()
    {
        return isRepresentingUs;
    }

    public void setRepresentingUs( boolean isRepresentingUs )
    {
        this.isRepresentingUs = isRepresentingUs;
    }
}
